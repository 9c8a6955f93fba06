/*
 * Pairs a suggested-addresses response with its metadata, printing meta before response.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class SuggestedAddressesResponseWrapperBean {
	public SuggestedAddressesResponseBean response;
	public ResponseMetaBean meta;
	@Override
	public String toString() {
		return "SuggestedAddressesResponseWrapperBean [meta=" + meta
				+ ", response=" + response + "]";
	}
	

}
