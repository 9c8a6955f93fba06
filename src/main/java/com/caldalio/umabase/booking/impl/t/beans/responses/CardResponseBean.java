/*
 * Describes a stored card with text identifiers, primitive user and record ids, and a boxed,
 * nullable status flag.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class CardResponseBean {
	public String brand;
	public String hint;
	public String alias;
	public String type;
	public String customerId;
	public String cardId;
	public long idUser;
	public Boolean status;
	public long id;
}
