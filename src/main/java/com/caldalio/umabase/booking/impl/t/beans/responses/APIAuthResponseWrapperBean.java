/*
 * Pairs an auth response with its response metadata; toString prints meta first, then response.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class APIAuthResponseWrapperBean {

	public APIAuthResponseBean response;
	public ResponseMetaBean meta;
	@Override
	public String toString() {
		return "APIAuthResponseWrapperBean [meta=" + meta + ", response="
				+ response + "]";
	}

}
