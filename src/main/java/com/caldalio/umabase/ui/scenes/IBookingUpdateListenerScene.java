package com.caldalio.umabase.ui.scenes;

import com.caldalio.umabase.model.booking.Booking;

/**
 * Scenes implementing this are notified of booking updates and taxi-tracking availability.
 */
public interface IBookingUpdateListenerScene {
	/**
	 * Called when the booking has been updated.
	 */
	public void onBookingUpdated(Booking booking, String message);
	
	/**
	 * Called when taxi tracking becomes available for the booking.
	 */
	public void onTaxiTrackingAvailable(Booking bk, String taxiMessage);
}
