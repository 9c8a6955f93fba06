/*
 * User-creation result: its response field holds a UserCreationResponseWrapperBean, which in turn
 * holds the user.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class UserCreationResponseBean {

	public UserCreationResponseWrapperBean response;
	public ResponseMetaBean meta;

	/**
	 * toString prints response before meta, the reverse of the other wrappers.
	 */
	@Override
	public String toString() {
		return "UserCreationResponseBean [response=" + response + ", meta="
				+ meta + "]";
	}

}
