/*
 * Carries only metadata, with no payload field, and toString prints just that metadata.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class SimpleResponseBean {
	public ResponseMetaBean meta;

	@Override
	public String toString() {
		return "SimpleResponseBean [meta=" + meta + "]";
	}
	
	

}
