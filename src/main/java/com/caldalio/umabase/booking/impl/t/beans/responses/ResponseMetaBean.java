/*
 * Status block held by the wrapper beans: two integer codes plus error detail and error message
 * strings.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * With ignoreUnknown set, Jackson skips JSON properties that have no matching field here instead
 * of failing deserialization, and the primitive ints stay 0 when they are absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMetaBean {

	public int status;
	public int code;
	public String errorDetail;
	public String errorMessage;
	@Override
	public String toString() {
		return "Meta [status=" + status + ", code=" + code + ", errorDetail="
				+ errorDetail + ", errorMessage=" + errorMessage + "]";
	}
	
	
}
