/*
 * Pairs the call-request message response with its metadata; toString prints meta first, then the
 * nested response.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class RequestCallFromDriverResponseWrapperBean {
	public RequestCallFromDriverResponseBean response;
	public ResponseMetaBean meta;

	@Override
	public String toString() {
		return "RequestCallFromDriverResponseWrapperBean{" +
				"meta=" + meta +
				", response=" + response +
				'}';
	}
}
