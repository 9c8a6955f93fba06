/*
 * Holds a single authorization code string for a link request.
 */
package com.caldalio.umabase.booking.impl.t.beans.requests;

public class LinkAuthorizationRequestBean {
	public String codeAuthorization;

}
