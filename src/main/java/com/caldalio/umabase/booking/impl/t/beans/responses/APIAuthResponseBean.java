/*
 * Holds an auth token plus the array of permission strings returned with it.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class APIAuthResponseBean {
	public String token;
	public String[] permissions;
}
