/*
 * Pairs a POI list response with its metadata, printing meta before response in toString.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class POIsResponseWrapperBean {
	public POIsResponseBean response;
	public ResponseMetaBean meta;
	@Override
	public String toString() {
		return "POIsResponseWrapperBean [meta=" + meta + ", response="
				+ response + "]";
	}
	
	

}
