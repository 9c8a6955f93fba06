/*
 * Unlike the other wrappers, puts its payload in a field named profile rather than response,
 * beside the metadata.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.PaymentProfileBean;

public class EditPaymentProfileResponseWrapperBean {
	public PaymentProfileBean profile;
	public ResponseMetaBean meta;
}
