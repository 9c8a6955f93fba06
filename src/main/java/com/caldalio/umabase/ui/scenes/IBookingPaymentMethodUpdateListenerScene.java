package com.caldalio.umabase.ui.scenes;

import com.caldalio.umabase.model.booking.Booking;

/**
 * Scenes implementing this are notified when a booking's payment method was updated.
 */
public interface IBookingPaymentMethodUpdateListenerScene {
	public void onBookingPaymentMethodUpdated(Booking booking);
}
