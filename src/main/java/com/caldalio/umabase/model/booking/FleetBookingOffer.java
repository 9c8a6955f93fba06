/*
 * Holds one offer as plain mutable data: a no-argument constructor plus a getter and setter per
 * field, with no validation or derived values, so each field is exactly what was last set.
 */
package com.caldalio.umabase.model.booking;

/**
 * One fleet's offer for a booking. Time and price are kept as the server sends them.
 */
public class FleetBookingOffer {

	/**
	 * Primitive long, so an offer whose id was never set reads 0 rather than null.
	 */
	private long fleetId;
	private String name;
	private String priceCustomerTotal;
	private String timeServiceStart;
	private String pickupDescription;

	public FleetBookingOffer() {
	}

	public long getFleetId() {
		return fleetId;
	}

	public void setFleetId(long fleetId) {
		this.fleetId = fleetId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPriceCustomerTotal() {
		return priceCustomerTotal;
	}

	public void setPriceCustomerTotal(String priceCustomerTotal) {
		this.priceCustomerTotal = priceCustomerTotal;
	}

	public String getTimeServiceStart() {
		return timeServiceStart;
	}

	public void setTimeServiceStart(String timeServiceStart) {
		this.timeServiceStart = timeServiceStart;
	}

	public String getPickupDescription() {
		return pickupDescription;
	}

	public void setPickupDescription(String pickupDescription) {
		this.pickupDescription = pickupDescription;
	}

}
