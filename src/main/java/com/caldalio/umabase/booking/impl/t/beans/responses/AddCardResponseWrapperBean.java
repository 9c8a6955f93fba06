/*
 * Pairs an add-card response with the shared response metadata.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class AddCardResponseWrapperBean {
	public AddCardResponseBean response;
	public ResponseMetaBean meta;
	
}
