/*
 * Holds one UserDataBean, and UserCreationResponseBean nests this class inside its response field.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.UserDataBean;

public class UserCreationResponseWrapperBean {

	public UserDataBean user;

	/**
	 * toString leaves out the class name and prints only the bracketed user.
	 */
	@Override
	public String toString() {
		return "[user=" + user +  "]";
	}

}
