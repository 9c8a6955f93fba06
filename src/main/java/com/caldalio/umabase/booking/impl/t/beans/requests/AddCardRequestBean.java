/*
 * Public fields holding a card alias, number, security code and expiry year and month.
 */
package com.caldalio.umabase.booking.impl.t.beans.requests;

public class AddCardRequestBean {
	public String alias;
	public String cardNumber;
	public String cvc;
	public int year;
	public int month;

}
