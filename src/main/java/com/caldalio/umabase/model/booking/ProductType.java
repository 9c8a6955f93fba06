/*
 * Holds a product type as plain mutable data: a no-argument constructor and one getter and setter
 * per field, with nothing checked or derived. It is Serializable, and the one non-string object it
 * holds, BookingNotification, is Serializable too, so a whole instance with its notification can
 * be serialized.
 */
package com.caldalio.umabase.model.booking;

import java.io.Serializable;

/**
 * A bookable product type. Price, eta and timeBookingStart are display strings and are not parsed.
 * notification may be null.
 */
public class ProductType implements Serializable {

	/**
	 * Primitive long, so an unset id reads 0.
	 */
	private long id;
	private String name;
	private String iconUrl;
	/**
	 * Defaults to false, so a type counts as unavailable until set otherwise.
	 */
	private boolean available;
	private String description;
	private String price;
	private String eta;
	/**
	 * Held by reference: setNotification stores the given object and getNotification returns that
	 * same object, so changes to it show through.
	 */
	private BookingNotification notification;
	private String timeBookingStart;
	/**
	 * The three external booking fields are independent strings; nothing here requires them to be
	 * set together.
	 */
	private String externalBookingUrl;
	private String externalBookingLabelTitle;
	private String externalBookingLabelSubtitle;

	public ProductType() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getEta() {
		return eta;
	}

	public void setEta(String eta) {
		this.eta = eta;
	}

	public BookingNotification getNotification() {
		return notification;
	}

	public void setNotification(BookingNotification notification) {
		this.notification = notification;
	}

	public String getTimeBookingStart() {
		return timeBookingStart;
	}

	public void setTimeBookingStart(String timeBookingStart) {
		this.timeBookingStart = timeBookingStart;
	}

	public String getExternalBookingUrl() {
		return externalBookingUrl;
	}

	public void setExternalBookingUrl(String externalBookingUrl) {
		this.externalBookingUrl = externalBookingUrl;
	}

	public String getExternalBookingLabelTitle() {
		return externalBookingLabelTitle;
	}

	public void setExternalBookingLabelTitle(String externalBookingLabelTitle) {
		this.externalBookingLabelTitle = externalBookingLabelTitle;
	}

	public String getExternalBookingLabelSubtitle() {
		return externalBookingLabelSubtitle;
	}

	public void setExternalBookingLabelSubtitle(String externalBookingLabelSubtitle) {
		this.externalBookingLabelSubtitle = externalBookingLabelSubtitle;
	}

}
