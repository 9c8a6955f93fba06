/*
 * Adds no members: it is a PaymentMethodDescriptorBean under a request-specific type name.
 */
package com.caldalio.umabase.booking.impl.t.beans.requests;

import com.caldalio.umabase.booking.impl.t.beans.common.PaymentMethodDescriptorBean;

public class EditPaymentProfileRequestBean extends PaymentMethodDescriptorBean{
}
