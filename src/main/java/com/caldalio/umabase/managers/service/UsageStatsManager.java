/*
 * Collects usage events from callers, queues them and hands each one, on a background thread, to
 * every stats engine that was created. init must run first: it builds the queue and the engine
 * array, initialises each engine and starts the looper thread, and with tracking enabled a track
 * call made before init fails on the null queue. Track calls only enqueue while enableTracking is
 * true, which stays false until setEnableTracking turns it on. The queue object is both the lock
 * and the wait/notify monitor shared by callers and the looper. close gives the queue a short time
 * to drain, stops and joins the thread, then closes the engines.
 */
package com.caldalio.umabase.managers.service;

import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.usagestats.AbstractUsageEvent;
import com.caldalio.umabase.usagestats.SceneEvent;
import com.caldalio.umabase.usagestats.UsageEvent;
import com.caldalio.umabase.usagestats.UsageStatsEngine;
import com.caldalio.umabase.usagestats.impl.GoogleAnalyticsUsageStatsEngine;
import com.caldalio.umabase.util.Debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class UsageStatsManager {

	/**
	 * Defaults to false, so nothing is queued until setEnableTracking(true) is called.
	 */
	private boolean enableTracking;

	/**
	 * A slot stays null when its engine could not be constructed; every loop over this array skips
	 * null slots.
	 */
	private UsageStatsEngine[] engines;

	public static final String USAGEEVENTTAG_USER_CREATED = "[SUCCESS] - User created";
	public static final String USAGEEVENTTAG_USER_PHONEVALIDATED = "[SUCCESS] - Mobile validated";
	public static final String USAGEEVENTTAG_USER_LOGOUT = "Logout";
	public static final String USAGEEVENTTAG_AUTH_LINKED = "[SUCCESS] Authorization linked";
	public static final String USAGEEVENTTAG_ADD_FAV_ADDRESS = "Request - Add fav address";
	public static final String USAGEEVENTTAG_REMOVE_FAV_ADDRESS = "Request - Remove fav address";
	public static final String USAGEEVENTTAG_ADD_CARD = "Request - Add card";
	public static final String USAGEEVENTTAG_REMOVE_CARD = "Request - Remove card";
	public static final String USAGEEVENTTAG_BOOKING_CONFIRMED = "[SUCCESS] - Booking";
	public static final String USAGEEVENTTAG_BOOKING_CANCELLED = "[CANCEL] - Booking";
	public static final String USAGEEVENTTAG_PARKINGBOOKING_CANCELLED = "[CANCEL] - Parking booking";
	public static final String USAGEEVENTTAG_UPDATE_PAYPROFILE = "Request - Update payment profile";
	public static final String USAGEEVENTTAG_IMAGE_UPLOADED = "Photo uploaded";
	public static final String USAGEEVENTTAG_IMAGE_UPLOAD_ERROR = "Error: Photo upload";
	public static final String USAGEEVENTTAG_OLD_LOCAL_FAVS_UPLOAD = "Local fav addresses migration started";
	public static final String USAGEEVENTTAG_OLD_LOCAL_FAVS_UPLOADED = "[SUCCESS] - Local fav addresses uploaded";

	public static final String USAGEEVENTTAG_ERROR = "a-[ERROR]";

	public static final String USAGEEVENTTAG_WSREQUEST_CREATEUSER = "Request - Create User";
	public static final String USAGEEVENTTAG_WSREQUEST_UPDATEUSER = "Request - Update User";
	public static final String USAGEEVENTTAG_WSREQUEST_UPDATEUSERTOKEN = "Request - Update token";
	public static final String USAGEEVENTTAG_WSREQUEST_VALIDATEMOBILENUMBER = "Request - Validate mobile";
	public static final String USAGEEVENTTAG_WSREQUEST_RESENDVALIDATIONCODEMOBILENUMBER = "Request - Resend codeValidationMobileNumber";
	public static final String USAGEEVENTTAG_WSREQUEST_USERPASSWRECOVERY = "Request - Resend password";
	public static final String USAGEEVENTTAG_WSREQUEST_USERPASSCHANGE = "Request - Change password";
	public static final String USAGEEVENTTAG_WSREQUEST_USERLOGIN = "Request - Login";
	public static final String USAGEEVENTTAG_WSREQUEST_USERLOGOUT = "Request - Logout User";
	public static final String USAGEEVENTTAG_WSREQUEST_LINK_AUTH = "Request - Link Authorization";
	public static final String USAGEEVENTTAG_WSREQUEST_GETAUTHS = "Request - Get authorizations (sync)";
	public static final String USAGEEVENTTAG_WSREQUEST_GET_BOOKINGS = "Request - Get Bookings";
	public static final String USAGEEVENTTAG_WSREQUEST_GET_ACTIVEBOOKINGS = "Request - Get Active bookings";
	public static final String USAGEEVENTTAG_WSREQUEST_GET_ACTIVEPARKINGBOOKINGS = "Request - Get active parking bookings";
	public static final String USAGEEVENTTAG_WSREQUEST_RESENDAUTHCODE = "Request - Send authorization info email";
	public static final String USAGEEVENTTAG_WSREQUEST_CONFIRMBOOKING = "Request - Confirm Booking";
	public static final String USAGEEVENTTAG_WSREQUEST_CREATEBOOKING = "Request - Create Booking";
	public static final String USAGEEVENTTAG_WSREQUEST_GETBOOKINGDETAILS = "Request - Get booking details";
	public static final String USAGEEVENTTAG_WSREQUEST_CANCELBOOKING = "Request - Cancel Booking";
	public static final String USAGEEVENTTAG_WSREQUEST_CANCELPARKINGBOOKING = "Request - Cancel Parking Booking";
	public static final String USAGEEVENTTAG_WSREQUEST_SEARCHPOIS = "Request - Get pois";
	public static final String USAGEEVENTTAG_WSREQUEST_SEARCHBBREAKVALUES = "Request - Search URL booking break values";
	public static final String USAGEEVENTTAG_WSREQUEST_TAXITRACKING = "Request - Taxi tracking";

	public static final String USAGEEVENTTAG_WSRESPONSE_META_ERROR = "Alert - Meta";
	public static final String USAGEEVENTTAG_WSRESPONSE_ERROR = "Alert - Error";

	public static final String USAGEEVENTTAG_DUPLICATEBOOKING_DETECTED = "PotentialBookingDuplicateFound";

	public static final String USAGEEVENTPARAM_WSRESPONSE_META_ERROR = "Error";
	public static final String USAGEEVENTPARAM_WSRESPONSE_ERROR = "Error";
	public static final String USAGEEVENTPARAM_WSRESPONSE_RESPONSE = "Response";
	public static final String USAGEEVENTPARAM_WSREQUEST_BOOKING_PMNAME = "Payment method alias";
	public static final String USAGEEVENTPARAM_WSREQUEST_BOOKING_PMCODE = "Payment method id";
	public static final String USAGEEVENTPARAM_WSREQUEST_BOOKING_ASAP = "Asap";
	public static final String USAGEEVENTPARAMVALUE_WSREQUEST_BOOKING_ASAP_YES = "YES";
	public static final String USAGEEVENTPARAMVALUE_WSREQUEST_BOOKING_ASAP_NO = "NO";
	public static final String USAGEEVENTPARAM_WSREQUEST_BOOKING_FLEETNAME = "Fleet";
	public static final String USAGEEVENTPARAM_ERROR_ORIGIN = "origin";
	public static final String USAGEEVENTPARAM_ERROR_DESC = "description";
	public static final String USAGEEVENTPARAM_IMAGE_UPLOAD_ERROR = "Error";
	public static final String USAGEEVENTPARAMVALUE_ERROR_DESC_4SQ_NORESULTS = "Foursquare API returned 0 results";
	public static final String USAGEEVENTPARAMVALUE_ERROR_DESC_4SQ_ERROR = "Foursquare API request failed";
	public static final String USAGEEVENTPARAMVALUE_ERROR_DESC_GOOGLE_PLACES_ERROR = "Google places lookup failed";
	public static final String USAGEEVENTPARAMVALUE_ERROR_DESC_GOOGLE_REVERSEGEO_NORESULTS = "Google reverse geocoding has 0 results";
	public static final String USAGEEVENTPARAMVALUE_ERROR_DESC_GOOGLE_REVERSEGEO_ERROR = "Google reverse geocoding failed";


	/**
	 * Guarded by synchronizing on the queue itself; also the monitor the looper waits on.
	 */
	private Queue<AbstractUsageEvent> queue;

	private Thread messageLooperQueueThread;

	private QueueLooper queueLooper;

	public void init(ControllerService controllerService) {

		queue = new LinkedList<AbstractUsageEvent>();
		// One slot, so Google Analytics is the only engine this manager can hold.
		engines = new UsageStatsEngine[1];

		int i = 0;

		// Initialize Google Analytics
		try {
			// If the constructor throws, the slot stays null and the loop below skips it.
			engines[i++] = new GoogleAnalyticsUsageStatsEngine();
		} catch (Exception e) {
			Debug.e("Error init Google Analytics", e);
		}

		// init engines
		for (i = 0; i < engines.length; ++i) {
			// Throwable is caught so that a failing engine init neither stops the other engines
			// nor stops the looper thread from starting.
			try {
				if (engines[i] != null) {
					engines[i].init(controllerService);
				}
			} catch (Throwable e) {
				Debug.e("Error init " + engines[i], e);
			}
		}

		queueLooper = new QueueLooper();
		// Resets the stop flag to false before the thread starts.
		queueLooper.recycle();
		messageLooperQueueThread = new Thread(queueLooper, "UsageStatsManager_QueueLooper");
		messageLooperQueueThread.start();
	}

	public void setEnableTracking(boolean enableTracking) {
		this.enableTracking = enableTracking;
	}

	public void trackEvent(String name) {
		if (enableTracking) {
			// With tracking disabled the event is dropped, not kept for later.
			_addEvent(new UsageEvent(name));
		}
	}

	public void trackEvent(String name, String paramKey, String paramValue) {
		if (enableTracking) {
			_addEvent(new UsageEvent(name, paramKey, paramValue));
		}
	}

	public void trackEvent(String name, String paramKey, String paramValue, String paramKey2, String paramValue2) {
		if (enableTracking) {
			// If both keys are equal, the second put overwrites the first and the event carries
			// one parameter.
			HashMap<String, String> params = new HashMap<String, String>(2);

			params.put(paramKey, paramValue);

			params.put(paramKey2, paramValue2);

			_addEvent(new UsageEvent(name, params));
		}
	}

	public void trackEvent(String name, HashMap<String, String> params) {
		if (enableTracking) {
			_addEvent(new UsageEvent(name, params));
		}
	}

	public void trackScene(String sceneName) {
		if (enableTracking) {
			_addEvent(new SceneEvent(sceneName));
		}
	}

	public void close() {
		if (queueLooper != null) {

			// Wait for queue pending commands

			boolean queueEmpty = false;
			// Five tries with a 100 ms sleep after each non-empty check bound the wait to about
			// half a second; after that, shutdown goes ahead even with events still queued.
			int trys = 5;
			do {
				// Check queue is empty
				synchronized (queue) {
					queueEmpty = (queue.size() == 0);
				}
				if (!queueEmpty) {
					Debug.i("Closing: Waiting for pending UsSt commands...");
					--trys;

					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore) {
					}
				}

			} while (!queueEmpty && trys > 0);

			Debug.d("Closing: No pending UsSt commands");

			// stop is set before the interrupt so that the looper, woken from wait, finds stop
			// true and leaves its loop; join then blocks until run returns.
			queueLooper.stop();
			if (messageLooperQueueThread != null) {
				try {
					messageLooperQueueThread.interrupt();
					messageLooperQueueThread.join();
				} catch (Exception ignore) {
				}
			}
		}

		// Finish engines
		for (int i = 0; i < engines.length; ++i) {
			if (engines[i] != null) {
				engines[i].close();
			}
		}
	}

	// //////////////// //
	// QUEUE MANAGEMENT //
	// //////////////// //

	private void _addEvent(AbstractUsageEvent event) {
		synchronized (queue) {
			// contains relies on the event's equals, so an event equal to one still waiting is not
			// queued twice; once the first is polled, an equal event can be queued again.
			if (!queue.contains(event)) {
				queue.offer(event);
			}
			// Called even when the event was a duplicate; it wakes the looper if it is waiting in
			// run.
			queue.notify();
		}
	}

	private void _updateQueue() {
		AbstractUsageEvent event = null;
		// Only the poll is done under the lock; processing happens outside it, so callers adding
		// events are not blocked while engines work.
		synchronized (queue) {
			// 1 - Get event
			if (queue.size() > 0) {
				event = queue.poll();
			}
		}

		// 2 - Process if exists
		if (event != null) {
			_processEvent(event);

			// The recursion drains the queue before returning, adding one stack frame for each
			// event taken in a row.
			_updateQueue();
		}
	}

	private void _processEvent(AbstractUsageEvent event) {

		for (int i = 0; i < engines.length; ++i) {

			if (engines[i] != null) {

				// Each engine receives the same event object, in array order.
				engines[i].processEvent(event);
			}
		}
	}

	private class QueueLooper implements Runnable {

		/**
		 * volatile so that a stop() called from the closing thread is seen by the looper thread.
		 */
		private volatile boolean stop = false;

		public QueueLooper() {
		}

		public void run() {

			while (!stop) {
				// The unlocked size check only picks a branch; the wait branch checks the size and
				// stop again under the lock before waiting.
				if (queue.size() > 0) {
					_updateQueue();

				} else {
					try {
						synchronized (queue) {
							// Re-testing under the lock stops the looper from waiting when an
							// event was added after the check above.
							if (queue.size() == 0 && !stop) {
								// wait releases the lock until the notify in _addEvent or the
								// interrupt from close; the InterruptedException is swallowed and
								// the loop re-tests stop.
								queue.wait();
							}
						}
					} catch (InterruptedException ex) {
					}
				}
			}

		}

		public void stop() {
			stop = true;
		}

		public void recycle() {
			stop = false;
		}

	}

}
