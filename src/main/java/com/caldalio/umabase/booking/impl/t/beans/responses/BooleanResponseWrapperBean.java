/*
 * Carries a boxed Boolean result beside the metadata, so the response can be null as well as true
 * or false.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class BooleanResponseWrapperBean {
	public Boolean response;
	public ResponseMetaBean meta;
}
