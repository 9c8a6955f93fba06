/*
 * Shared base for booking map scenes: it decides whether the map camera has moved off an address,
 * and it checks a booking or pickup time, giving back error text or a string resource id. It also
 * holds a background worker that reverse-geocodes addresses. The worker and whoever posts work
 * share a one-slot BookingAddress array used as the lock. The worker takes slot 0, clears it,
 * fills the address description and hands it to the subclass through _onResolvedAddress on the
 * worker's own thread.
 */
package com.caldalio.umabase.ui.scenes;

import android.annotation.SuppressLint;

import com.caldalio.umabase.R;
import com.caldalio.umabase.managers.service.GeoCoderManager;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.ui.TakseeUIController;
import com.google.android.gms.maps.model.CameraPosition;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public abstract class AbstractBookingMapScene extends Scene {

	/**
	 * Built once per scene from a localized pattern resource; field initializers run after the
	 * Scene constructor returns.
	 */
	protected final SimpleDateFormat DF = new SimpleDateFormat(getString(R.string.bookingmap_when_dateformat));

	public AbstractBookingMapScene(TakseeUIController tuiController, int layoutResId, int extraMenuResId, int headerIconResId,
			int debugMenuResId, int globalMenuResId, boolean beginRightFromTop) {
		super(tuiController, layoutResId, extraMenuResId, headerIconResId, debugMenuResId, globalMenuResId, beginRightFromTop);
	}

	/**
	 * The default tolerance of 0.00001 degrees is roughly 1.1 m of latitude.
	 */
	protected boolean _cameraIsFarEnoughtFromCurrentAddress(CameraPosition newCameraPosition, BookingAddress currentBA) {
		return _cameraIsFarEnoughtFromCurrentAddress(newCameraPosition, currentBA.getLatitude(), currentBA.getLongitude(), 0.00001);
	}
	/**
	 * Either axis alone is enough: target latitude 40.00002 against 40.0 differs by 0.00002 >
	 * 0.00001, so true. A difference exactly equal to the tolerance counts as not far.
	 */
	protected boolean _cameraIsFarEnoughtFromCurrentAddress(CameraPosition newCameraPosition, double currentBALat, double currentBALng, double toleranceInDeg) {
		return (abs(newCameraPosition.target.latitude - currentBALat) > toleranceInDeg) || (abs(newCameraPosition.target.longitude - currentBALng) > toleranceInDeg);
	}
	/**
	 * Returns null when valid, otherwise one message. Later checks overwrite earlier ones, so a
	 * payment error replaces a missing-pickup error. Only when both pass does the app
	 * customization get the final say. If no user is loaded, the profile lookup is skipped.
	 */
	protected String validateBooking(Booking booking) {
		String err = null;
		if (booking.getPickup() == null || !booking.getPickup().hasCoords()) {
			err = getString(R.string.bookingmap_error_noPickup);
		}
		if (booking.getPaymentProfileId() <= 0) {
			// Starts a user refresh so the profile list may be current when the user retries.
			tuiController._refreshUserInBackground();
			err = getString(R.string.bookingmap_error_noPaymentProfile);
		} else {
			User u = tuiController.getCurrentUser();
			if (u != null) {
				PaymentProfile pp = u.getPaymentProfile(booking.getPaymentProfileId());
				if (pp == null) {
					tuiController._refreshUserInBackground();
					err = getString(R.string.bookingmap_error_noPaymentProfile);
				} else if (!pp.isComplete()) {
					err = pp.getSubtitle();
				}
			}
		}
		return err != null ? err : tuiController.getAppCustomization().validateBooking(getContext(), booking);
	}
	protected int validatePickupTime(long pickupTime) {
		// Zero means no time chosen and always passes; any time at or before now yields the
		// past-time resource id, else 0.
		return (pickupTime != 0 && pickupTime <= System.currentTimeMillis()) ? R.string.bookingtime_error_pastPickupTime : 0;
	}

	protected static final double abs(double d) {
		return d < 0 ? -d : d;
	}

	protected abstract void _onResolvedAddress(BookingAddress ba);
	/**
	 * Meant to run on its own thread; stop() only sets a flag, so a worker blocked in wait() exits
	 * only after a notify or interrupt on it.
	 */
	protected class AddressResolverTask implements Runnable {
		private volatile boolean stop = false;
		private BookingAddress[] queue;
		private GeoCoderManager gcm;
		public AddressResolverTask(BookingAddress[] queue) {
			this.queue = queue;
			this.gcm = tuiController.getGeoCoderManager();
		}
		public void stop() {
			stop = true;
		}

		@Override
		public void run() {
			while (!stop) {
				BookingAddress ba = null;
				// Take and clear the slot under the lock, so the same address is never handed out
				// twice.
				synchronized (queue) {
					BookingAddress iba = queue[0];
					if (iba != null) {
						ba = iba;
						queue[0] = null;
					}
				}
				if (ba != null) {
					// The lookup runs outside the lock, so posting a new address is not blocked by
					// a slow geocoder.
					_processAddress(ba);
				} else if (!stop) {
					// Slot 0 is checked again under the lock before waiting, so an address posted
					// between the two synchronized blocks is not slept past. An interrupt is
					// swallowed and the loop re-checks stop.
					try {
						synchronized (queue) {
							if (queue[0] == null) {
								queue.wait();
							}
						}
					} catch (InterruptedException ie) {
					}
				}
			}
			// clean up
			queue = null;
			gcm = null;
		}

		private void _processAddress(BookingAddress ba) {
			// The blocking reverse lookup writes its result into the same object that is then
			// passed to the subclass.
			ba.setDesc(gcm.geoCoderInverseLookup(ba.getLatitude(), ba.getLongitude()));
			_onResolvedAddress(ba);
		}

	}

}
