package com.caldalio.umabase.model.booking;

import java.io.Serializable;

/**
 * Banner message of a product type. color is kept as the server sends it ("#RRGGBB" style).
 */
public class BookingNotification implements Serializable {

	private String message;
	private String color;

	public BookingNotification() {
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

}
