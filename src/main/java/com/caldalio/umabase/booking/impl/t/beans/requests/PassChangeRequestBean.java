/*
 * Holds the old and new password strings for a password change.
 */
package com.caldalio.umabase.booking.impl.t.beans.requests;

public class PassChangeRequestBean {
	public String oldPassword;
	public String newPassword;
}
