/*
 * Holds one message string; toString wraps it in single quotes, so a null message prints as
 * 'null'.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class RequestCallFromDriverResponseBean {
	public String message;

	@Override
	public String toString() {
		return "RequestCallFromDriverResponseBean{" +
				"message='" + message + '\'' +
				'}';
	}
}
