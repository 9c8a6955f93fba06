/*
 * Pairs the authorizations response with the shared metadata.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class UserAuthorizationsResponseWrapperBean {

	public UserAuthorizationsResponseBean response;
	public ResponseMetaBean meta;

}
