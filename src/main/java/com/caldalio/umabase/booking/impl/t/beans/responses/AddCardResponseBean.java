/*
 * Wraps the single card result of an add-card call.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class AddCardResponseBean {
	public CardResponseBean card;
}
