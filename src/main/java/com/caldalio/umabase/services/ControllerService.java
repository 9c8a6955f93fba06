package com.caldalio.umabase.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.caldalio.umabase.R;
import com.caldalio.umabase.customization.AppCustomization;
import com.caldalio.umabase.geo.ETACallback;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.managers.service.BookingManager;
import com.caldalio.umabase.managers.service.BookingRefresher;
import com.caldalio.umabase.managers.service.GeoCoderManager;
import com.caldalio.umabase.managers.service.IntercomManager;
import com.caldalio.umabase.managers.service.LocationManager;
import com.caldalio.umabase.managers.service.PersistenceManager;
import com.caldalio.umabase.managers.service.ScheduleListener;
import com.caldalio.umabase.managers.service.ScheduleManager;
import com.caldalio.umabase.managers.service.ServiceConfigManager;
import com.caldalio.umabase.managers.service.UsageStatsManager;
import com.caldalio.umabase.managers.service.VibratorManager;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.msg.PendingToReadTextMessage;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.model.user.Authorization;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.FavAddress;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.ProfilePaymentMethod;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.model.util.AppAvailableVersions;
import com.caldalio.umabase.model.util.BookingBreakSearchableValue;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingCancellationProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.EditBookingCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.FetchBookingsCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.PreBookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.PreCancelBookingRequestCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.RequestCallFromDriverCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.ShareBookingTextRequestCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SharedCompatibleBookingsCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SyncBookingsProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.TrackingTaxiCallback;
import com.caldalio.umabase.servicecallbacks.parking.FetchParkingBookingsCallback;
import com.caldalio.umabase.servicecallbacks.parking.ParkingBookingCancellationProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.AddCardProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.AddFavAddressProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ChangeUserPasswordProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.EditPaymentProfileCallback;
import com.caldalio.umabase.servicecallbacks.user.LinkAuthorizationProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.LoginProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RecoverPasswordProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RemoveCardProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RemoveFavAddressProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RequestSendValidationCodeProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ResendAuthCodeProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.SignUpProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.UpdateUserDataProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ValidateUserProcessCallback;
import com.caldalio.umabase.tasks.FileDownloadTask;
import com.caldalio.umabase.tasks.ScheduleTask;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ComparationUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.BookingPickupDateComparator;
import com.caldalio.umabase.util.comparators.ByAddressComparator;
import com.caldalio.umabase.util.comparators.ByDateInverseBookingComparator;
import com.caldalio.umabase.util.comparators.ParkingBookingStartDateComparator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ControllerService extends Service {

	/**
	 * onStartCommand compares the intent action against these strings and reads the listed extras;
	 * an intent with any other action, or with no action, starts initialization instead.
	 */
	public static final String ACTION_PROCESS_GCM_TEXT_MESSAGE = "gcm.tms";
	public static final String EXTRAS_GCM_TEXTMESSAGE_MSG = "msg";
	public static final String EXTRAS_GCM_TEXTMESSAGE_BOOKING = "idBooking";
    public static final String ACTION_PROCESS_GCM_BOOKING_STATE_UPDATE = "gcm.bsu";
	public static final String EXTRAS_GCM_BOOKINGSTATEUPDATE_BOOKINGID = "id";
	public static final String EXTRAS_GCM_BOOKINGSTATEUPDATE_DISPATCHSTATE = "dspState";
	public static final String EXTRAS_GCM_BOOKINGSTATEUPDATE_STATE = "state";
	public static final String EXTRAS_GCM_BOOKINGSTATEUPDATE_MSG = "msg";
    public static final String ACTION_PROCESS_GCM_BOOKING_TAXI_TRACKING_AVAILABLE = "gcm.tta";
    public static final String EXTRAS_GCM_TAXITRACKING_BOOKINGID = "id";
    public static final String ACTION_GCM_REFRESH_TOKEN = "gcm.refrid";
	
	/**
	 * Every pushed text message is posted under this one id, so a newer text notification replaces
	 * the previous one rather than adding a second.
	 */
	private static final int NOTIF_ID_MESSAGE = 1;
    private static final String WAKELOCK_KEY = "com.taksee.uma.ControllerService";
    /**
     * Cache lifetimes used by the _needsToUpdate* checks: a non-empty active list goes stale
     * sooner (20 s for car bookings, 30 s for parking) than an empty one (5 min and 1 min), and
     * the historic list after 5 min. Example: a fetch at t=0 that returns two active car bookings
     * is reused until t=20,000 ms.
     */
    private static final long HISTORIC_BOOKINGS_CACHE_TIMEOUT_MS = 1000L * 60 * 5; // 5min
	private static final long ACTIVE_BOOKINGS_NONEMPTY_CACHE_TIMEOUT_MS = 1000L * 20;	// 20segs
	private static final long ACTIVE_BOOKINGS_EMPTY_CACHE_TIMEOUT_MS = 1000L * 60 * 5; // 5mins
	private static final long ACTIVE_PARKINGBOOKINGS_NONEMPTY_CACHE_TIMEOUT_MS = 1000L * 30; // 30segs
	private static final long ACTIVE_PARKINGBOOKINGS_EMPTY_CACHE_TIMEOUT_MS = 1000L * 60;// 1min

    public static final int USERID_EMAIL = 0;
    public static final int USERID_PHONE = 1;
	
	/**
	 * Lifecycle values: _init moves NOT_INITIALIZED to INITIALIZING, _asyncInit ends with WORKING,
	 * and onDestroy sets CLOSING. The push handlers take their online path only when the status is
	 * WORKING.
	 */
	public static final int STATUS_NOT_INITIALIZED = 0;
	public static final int STATUS_INITIALIZING = 1;
	public static final int STATUS_WORKING = 2;
	public static final int STATUS_CLOSING = 3;

	/**
	 * Sent or confirmed bookings in the lastBookings list are marked done once their pickup time
	 * (or creation time when no pickup is set) is more than this long in the past; 7200 * 1000 =
	 * 7,200,000 ms fits in an int.
	 */
	private static final long BOOKING_EXPIRATION_TIME = 7200 * 1000; // 2h

	/**
	 * lastBookings is the list used when useBookingsAPIV2 is off; activeBookings and
	 * historicBookings are used when it is on. Each list is read and changed under its matching
	 * lock object below, and volatile makes a replaced list visible to other threads.
	 */
	private volatile ArrayList<Booking> lastBookings;
    private volatile ArrayList<Booking> activeBookings;
    private volatile ArrayList<Booking> historicBookings;
    private volatile ArrayList<ParkingBooking> activeParkingBookings;
	private volatile ServiceConfigManager configManager;
    private volatile VibratorManager vibratorManager;
    private volatile IntercomManager intercomManager;

    private volatile BookingManager bookingManager;
    private volatile LocationManager locationManager;
	private volatile GeoCoderManager geoCoderManager;
    private volatile UsageStatsManager usageStatsManager;
	private volatile PersistenceManager persistenceManager;
	/**
	 * uiRequestForLocationTracking records what the UI asked for; trackingLocation records whether
	 * the location manager was actually started. _updateLocationTrackingStatus reconciles the two.
	 */
	private volatile boolean uiRequestForLocationTracking;
	private volatile boolean trackingLocation;
	private volatile ControllerServiceListener serviceListener;
	/**
	 * Read without locking by the push handlers to choose between the online and offline paths.
	 */
	private volatile int serviceStatus = STATUS_NOT_INITIALIZED;
	private volatile User user;
	private volatile String userPass;
    private volatile String apiAuthToken;
	private volatile Booking currentBooking;
	private volatile ArrayList<BookingAddress> favoriteAddresses;
    /**
     * Time at which the last server fetch of each list began; zero means no fetch yet, which
     * forces a refresh on the next request.
     */
    private volatile long lastActiveBookingsRequestTS;
    private volatile long lastActiveParkingBookingsRequestTS;
	private volatile long lastHistoricBookingsRequestTS;
	/**
	 * A boxed Boolean so that null can mean the answer has not been computed yet.
	 */
	private volatile Boolean hasPhone;
    /**
     * Created and started at the end of _asyncInit and stopped in destroyService.
     */
    private volatile BookingRefresher bookingRefresher;
	/**
	 * One monitor per list, so a thread updating one cache never waits on another cache's lock.
	 */
	private final Object lastBookingsLock = new Object();
    private final Object activeBookingsLock = new Object();
    private final Object historicBookingsLock = new Object();
    private final Object activeParkingBookingsLock = new Object();
    /**
     * Created lazily by enableWakeLock and kept until its last hold is released.
     */
    private PowerManager.WakeLock wakeLock;
    private final Object lruSearchableBBreakValuesLock = new Object();
    /**
     * Maps a booking-break key to its recently used values, newest first and at most five per key;
     * guarded by lruSearchableBBreakValuesLock.
     */
    private HashMap<String, ArrayList<String>> lruSearchableBBreakValues;
    /**
     * A usage stats manager created by the offline push handlers when the service has none, with a
     * count of the handlers currently using it; _ext_closeUsageStatsManager closes it when the
     * count reaches zero.
     */
    private UsageStatsManager extUsageStatsManager;
    private int extUsageStatsUsers;

	/**
	 * Nothing is built here; managers and state are created by _asyncInit after the first start or
	 * bind.
	 */
	public void onCreate() {
		Debug.d("ControllerService.onCreate");
	}

	/**
	 * Dispatches push actions to their handlers and starts initialization for any other intent.
	 * START_STICKY asks Android to recreate the service after it is killed, and such a restart can
	 * deliver a null intent, in which case nothing is done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.d("ControllerService.onStartCommand: State:" + serviceStatus);
        if (intent != null) {
            String action = intent.getAction();
            Debug.d("ControllerService.onStartCommand: Action=" + action);
            intent.getBooleanExtra("ignorethis", false);
            Debug.d("ControllerService.onStartCommand: Bundle=" + intent.getExtras());

            // Missing extras default to id 0, state -1 and dispatch state -1; the offline handlers
            // skip the notification when the state is -1.
            if (ACTION_PROCESS_GCM_BOOKING_STATE_UPDATE.equals(action)) {
                long idBooking = intent.getLongExtra(EXTRAS_GCM_BOOKINGSTATEUPDATE_BOOKINGID, 0);
                int state = intent.getIntExtra(EXTRAS_GCM_BOOKINGSTATEUPDATE_STATE, -1);
                String msg = intent.getStringExtra(EXTRAS_GCM_BOOKINGSTATEUPDATE_MSG);
                int dispatchState = intent.getIntExtra(EXTRAS_GCM_BOOKINGSTATEUPDATE_DISPATCHSTATE, -1);
                _ext_processGCMBookingStateUpdate(this, idBooking, state, dispatchState, msg);
            } else if (ACTION_PROCESS_GCM_BOOKING_TAXI_TRACKING_AVAILABLE.equals(action)) {
                long idBooking = intent.getLongExtra(EXTRAS_GCM_TAXITRACKING_BOOKINGID, 0);
                _ext_processGCMBookingTaxiTracking(this, idBooking);
            } else if (ACTION_PROCESS_GCM_TEXT_MESSAGE.equals(action)) {
				String msg = intent.getStringExtra(EXTRAS_GCM_TEXTMESSAGE_MSG);
				long idBooking = intent.getLongExtra(EXTRAS_GCM_TEXTMESSAGE_BOOKING, 0);
				_ext_processGCMTextMessage(this, msg, idBooking);
			} else if (ACTION_GCM_REFRESH_TOKEN.equals(action)) {
				if (serviceStatus == STATUS_WORKING) {
                    _restartGCM();
                }
            } else {
                // Push actions do not start initialization: their handlers see a non-working
                // status and take the offline path instead.
                _init();
            }
		}
		return START_STICKY;
	}
	
	/**
	 * Every bind runs _init, which does nothing once the status has left NOT_INITIALIZED, and
	 * returns a new binder wrapping this instance.
	 */
	public IBinder onBind(Intent intent) {
        Debug.d("ControllerService.onBind: State:" + serviceStatus);
        _init();
		return new LocalBinder(this);
	}
	
	/**
	 * In-process binder: bound clients call getService and then use the service object directly,
	 * with no cross-process calls.
	 */
	public static class LocalBinder extends Binder implements IBinder {
		
		private final ControllerService service;
		
		public LocalBinder(ControllerService service) {
			this.service = service;
		}
		
		public ControllerService getService() {
			return service;
		}
	}
		
	/**
	 * Synchronized together with the status check so that a start and a bind arriving at once
	 * launch only one init thread; the status becomes INITIALIZING before the thread starts, so a
	 * second caller sees it and returns. After onDestroy the status is CLOSING, so no new init
	 * happens.
	 */
	private synchronized void _init() {
		if (serviceStatus == STATUS_NOT_INITIALIZED) {
			updateSeviceStatus(STATUS_INITIALIZING);
			Thread thread = new Thread(new Runnable() {
				
				public void run() {
					_asyncInit();
				}	
			}, "Service init");
			thread.start();
		}
	}

	/**
	 * Executes this inside a thread in order to not block the UI thread
	 */
	protected void _asyncInit() {
		// Builds every manager, loads persisted state and only then sets STATUS_WORKING, so code
		// that checks for WORKING can rely on the managers and lists being present.
		Debug.d("Starting controller service");
		// Gives the init thread a Looper so Android objects created during manager setup that need
		// one on the calling thread can be built here.
		Looper.prepare();
		// Creation order matters: persistence must exist before the loads below, and the intercom
		// manager must exist before its onLogin call.
		configManager = new ServiceConfigManager();
		configManager.init(this);
        ScheduleManager.preinit(this);
        vibratorManager = new VibratorManager();
        vibratorManager.init(this);
        usageStatsManager = new UsageStatsManager();
        usageStatsManager.init(this);
        usageStatsManager.setEnableTracking("true".equals(getString(R.string.usageTracking_enabled)));
		geoCoderManager = new GeoCoderManager();
		geoCoderManager.init(this);
		locationManager = new LocationManager();
		locationManager.init(this);
		persistenceManager = new PersistenceManager();
		persistenceManager.init(this);
		bookingManager = new BookingManager();
		bookingManager.init(this);

        intercomManager = new IntercomManager();
        intercomManager.init(this);

        // Each load sits in its own try, so one corrupt entry only leaves its field null; the null
        // checks that follow replace missing lists with empty ones and init goes on.
        try {
			user = persistenceManager.loadCurrentUser();
		} catch (Throwable e) {
			Debug.e("Error loading user data", e);
		}
		userPass = persistenceManager.loadCurrentUserPass();
        apiAuthToken = persistenceManager.loadCurrentUserAPIAuthToken();

        try {
			lastBookings = persistenceManager.loadLastBookings();
		} catch (Throwable e1) {
			Debug.e("Error loading last bookings", e1);
		}
		// Drops draft bookings and marks expired sent or confirmed ones done before the list is
		// first used.
		if (lastBookings == null) {
			lastBookings = new ArrayList<Booking>(0);
		} else {
			_processBookingsTimeouts(lastBookings);
		}

        try {
            activeBookings = persistenceManager.loadActiveBookings();
            // If the load returns null the sort throws, which is caught and logged; the null check
            // below then installs an empty list.
            Collections.sort(activeBookings, new BookingPickupDateComparator());
        } catch (Throwable e1) {
            Debug.e("Error loading active bookings", e1);
        }
        if (activeBookings == null) {
            activeBookings = new ArrayList<Booking>(0);
        }

        try {
            historicBookings = persistenceManager.loadHistoricBookings();
        } catch (Throwable e1) {
            Debug.e("Error loading historic bookings", e1);
        }
        if (historicBookings == null) {
            historicBookings = new ArrayList<Booking>(0);
        }

        try {
            activeParkingBookings = persistenceManager.loadActiveParkingBookings();
            if (activeParkingBookings != null && activeParkingBookings.size() > 1) {
                Collections.sort(activeParkingBookings, new ParkingBookingStartDateComparator());
            }
        } catch (Throwable e1) {
            Debug.e("Error loading active parking bookings", e1);
        }
        if (activeParkingBookings == null) {
            activeParkingBookings = new ArrayList<ParkingBooking>(0);
        }
		
		try {
			favoriteAddresses = persistenceManager.loadFavoriteAddresses();
		} catch (Throwable e1) {
			Debug.e("Error loading fav addresses", e1);
		}
		if (favoriteAddresses == null) {
			favoriteAddresses = new ArrayList<BookingAddress>(2);
		}

        try {
            lruSearchableBBreakValues = persistenceManager.loadRecentlyUsedSearchableBBreaksValues();
        } catch (Throwable e) {
            Debug.e("Error loading LRU bbreak values by url", e);
        }
        if (lruSearchableBBreakValues == null) {
            lruSearchableBBreakValues = new HashMap<String, ArrayList<String>>(2);
        }
        // The intercom session is opened only for a user with a positive server id.
        if (user != null && user.getId() > 0) {
            intercomManager.onLogin(user);
        }
        // The status flips to WORKING before the refresher and the remote refresh start, so push
        // intents arriving from now on take the online path.
        ScheduleManager.init(this);
		updateSeviceStatus(STATUS_WORKING);
        bookingRefresher = new BookingRefresher(this);
        bookingRefresher.start();

        // The remote refresh and push registration run in the background so the init thread does
        // not wait for the network; GCM registration follows the refresh.
        if (getCurrentUser() != null) {
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    _refreshRemoteUserData();
                    // GCM registration runs only when a sender id is configured and the user has a server id.
                    // It follows the refresh, which reads the server's token back into the user.
                    if (ValidationUtils.isNoEmpty(getString(R.string.custom_gcm_senderID))) {
                        if (getCurrentUser() != null && getCurrentUser().getId() != 0) {
                            _restartGCM();
                        }
                    }
                }
            });
        }
        // With the V2 bookings API, favorites stored only on the device are uploaded to the
        // server; any failure is logged and init still completes.
        try {
            if (getCurrentUser() != null && AppCustomization.get(this).useBookingsAPIV2() && favoriteAddresses.size() > 0) {
                _uploadOldFavAddressesToServer();
            }
        } catch (Throwable e) {
            Debug.e("Error migrating local favs", e);
        }
    }

    /**
     * Does nothing when no user is logged in.
     */
    private void _restartGCM() {
        User u = getCurrentUser();
        if (u != null) {
            _registerGCMInBackground(u);
        }
    }


    /**
     * Returning false means Android will not call onRebind; a later bind goes through onBind
     * again.
     */
    @Override
	public boolean onUnbind(Intent intent) {
		Debug.d("--Service: unbind");
		return false;
	}
	
	private boolean isClosing() {
		return serviceStatus == STATUS_CLOSING;
	}
	
	/**
	 * Teardown runs only if initialization was started; the status is set to CLOSING first so
	 * _updateLocationTrackingStatus refuses to start tracking and later push intents take the
	 * offline path.
	 */
	public void onDestroy() {
		Debug.d("--Service: destroy");
		if (serviceStatus != STATUS_NOT_INITIALIZED) {
			updateSeviceStatus(STATUS_CLOSING);
			
			destroyService();
		}
		super.onDestroy();
	}
	
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each manager is closed in its own try so that one failure does not stop the others from
	 * closing; the wake lock is released last.
	 */
	private void destroyService() {
        Debug.d("ControllerService.destroyService!");

        // Stops scheduled tasks before the refresher and managers they might use are closed.
        ScheduleManager.close(this);

        if (bookingRefresher != null) {
            bookingRefresher.stop();
        }

        if (locationManager != null) {
			try {
				locationManager.close();
			} catch (Exception e) {
				Debug.e("Closing Service: Error closing locationManager", e);
			}
		}
		if (bookingManager != null) {
			try {
				bookingManager.close();
			} catch (Exception e) {
				Debug.e("Closing Service: Error closing bookingManager", e);
			}
		}
		if (geoCoderManager != null) {
			try {
				geoCoderManager.close();
			} catch (Exception e) {
				Debug.e("Closing Service: Error closing geoCoderManager", e);
			}
		}
        if (usageStatsManager != null) {
            try {
                usageStatsManager.close();
            } catch (Exception e) {
                Debug.e("Closing Service: Error closing usageStatsManager", e);
            }
        }
        if (persistenceManager != null) {
			try {
				persistenceManager.close();
			} catch (Exception e) {
				Debug.e("Closing Service: Error closing persistenceManager", e);
			}
		}
        if (vibratorManager != null) {
            try {
                vibratorManager.close();
            } catch (Exception e) {
                Debug.e("Closing Service: Error closing vibratorManager", e);
            }
        }
        Debug.d("ControllerService.destroyService!");
        // Releases one hold on the shared wake lock.
        disableWakeLock();
    }
	
	/**
	 * The listener learns the old and new status on the thread that changed it, which for WORKING
	 * is the init thread.
	 */
	private void updateSeviceStatus(int newStatus) {
		int oldStatus = serviceStatus;
		this.serviceStatus = newStatus;
		if (serviceListener != null) {
			serviceListener.onServiceControllerStatusChanged(oldStatus, newStatus);
		}
	}
	
	public int getServiceStatus() {
		return serviceStatus;
	}

	/**
	 * Background means no listener or an invisible one; push handlers then post a system
	 * notification instead of calling the listener.
	 */
	public boolean isAppInBackground() {
		return serviceListener == null || !serviceListener.isVisible();
	}

	/**
	 * Clearing the listener also withdraws the UI's request for location updates, so tracking
	 * stops when no UI is attached.
	 */
	public void setServiceListener(ControllerServiceListener listener) {
		this.serviceListener = listener;
		if (listener == null) {
			_stopLocationTrackingFromUI();
		}
	}

	public ServiceConfigManager getConfigManager() {
		return configManager;
	}
	
	public GeoCoderManager getGeoCoderManager() {
		return geoCoderManager;
	}

    public UsageStatsManager getUsageStatsManager() {
        return usageStatsManager;
    }

    public IntercomManager getIntercomManager() {
        return intercomManager;
    }

    public void locationChanged(Location location, float distance) {
		if (serviceListener != null) {
			serviceListener.onLocationChanged(location, distance);
		}
	}
	
	public void _startLocationTrackingFromUI() {
		uiRequestForLocationTracking = true;
		_updateLocationTrackingStatus();
	}
	
	public void _stopLocationTrackingFromUI() {
		uiRequestForLocationTracking = false;
		_updateLocationTrackingStatus();
	}

	/**
	 * Starts tracking only when it is requested, not already running, the service is not closing
	 * and a provider is enabled; trackingLocation takes the provider result, so with both
	 * providers off it stays false and a later request tries again. Stops only when it is running
	 * and no longer requested.
	 */
	private void _updateLocationTrackingStatus() {
		if (uiRequestForLocationTracking && !trackingLocation) {
			if (!isClosing()) {
				trackingLocation = isLocationProviderEnabled();
				if (trackingLocation) {
					locationManager.startLocationTracking();
				}
			}
		} else if (!uiRequestForLocationTracking && trackingLocation) {
			trackingLocation = false;
			locationManager.stopLocationTracking();
		}
	}
	
	/**
	 * Call only after initialization has created the location manager.
	 */
	public boolean isGPSEnabled() {
		return locationManager.isGPSEnabled();
	}
	
	public boolean isNetworkLocationEnabled() {
		return locationManager.isNetworkLocationEnabled();
	}

	public boolean areMockLocationsEnabled() {
		return locationManager.areMockLocationsEnabled();
	}

	public boolean isTrackingLocation() {
		return trackingLocation;
	}
	
	/**
	 * Returns null before initialization has created the location manager.
	 */
	public Location getLastLocation() {
		return locationManager != null ? locationManager.getCurrentLocation() : null;
	}

	public boolean isLocationProviderEnabled() {
		return isGPSEnabled() || isNetworkLocationEnabled();
	}

	/**
	 * Tears the managers down without changing the service status.
	 */
	public void closeDueToACrash() {
		destroyService();
	}

    /**
     * Synchronized with a null check: a single reference-counted partial lock is shared, and each
     * acquire is matched by one release.
     */
    private synchronized void enableWakeLock() {
        try {
            // The wake lock object is created once and then reused for every acquire.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            Debug.e("Error acquiring wakelock", e);
        }
    }

    private synchronized void disableWakeLock() {
        // Does nothing if no wake lock was ever created.
        if (wakeLock != null) {
            Debug.w("ControllerService.disableWakeLock");
            try {
                wakeLock.release();
                // The field is cleared only after the last holder has released it.
                if (!wakeLock.isHeld()) {
                    wakeLock = null;
                }
            } catch (Exception e) {
                Debug.e("Error releasing wakelock", e);
            }
        }
    }

	/**
	 * Null when no user is logged in.
	 */
	public User getCurrentUser() {
		return user;
	}

	/**
	 * Replaces and persists the user, tells the intercom manager, fills in a default payment
	 * profile on a draft booking that lacks an authorization, and restarts push registration when
	 * the user or its registration id changed.
	 */
	public void updateCurrentUserData(User updatedUser) {
        User prevUser = this.user;
        this.user = updatedUser;
		persistenceManager.saveCurrentUser(this.user);
        if (intercomManager != null) {
            intercomManager.onUserUpdated(updatedUser);
        }
        // Only a booking still in BOOKING_STATE_INITIAL without an authorization gets the default
        // payment profile; bookings already sent keep theirs.
        if (this.user != null) {
            Authorization[] auths = this.user.getAuthorizations();
            CreditCard[] cards = this.user.getCards();
            Booking booking = getCurrentBooking();
            if (booking != null) {
                if (booking.getState() == Booking.BOOKING_STATE_INITIAL && booking.getAuthorization() == null) {
                    _applyDefaultPMToBooking(booking, auths, cards);
                }
            }
        }

        // Registration restarts when there was no previous user, the id changed, or the
        // registration ids differ. Example: previous user id 7 with token A and updated user id 7
        // with token B differ, so registration runs again.
        String gcm_senderId = getString(R.string.custom_gcm_senderID);
        if (updatedUser != null && updatedUser.getId() != 0 && ValidationUtils.isNoEmpty(gcm_senderId)) {
            if (prevUser == null || (prevUser.getId() != updatedUser.getId()) || !ComparationUtils.equalStrings(updatedUser.getGCMRegistrationId(), prevUser.getGCMRegistrationId())) {
                _restartGCM();
            }
        }
	}

	/**
	 * With needsHash the plain password is hashed by the app customization first; the stored value
	 * is what later requests and processUpdateUserData send.
	 */
	public void setCurrentUserPassword(String newPass, boolean needsHash) {
		this.userPass = needsHash ? AppCustomization.get(this).calculatePassHash(newPass) : newPass;
		persistenceManager.saveCurrentUserPass(userPass);
	}
	
	public String _getCurrentUserPassword() {
		return userPass;
	}

    public String getCurrentUserAPIAuthToken() {
        return apiAuthToken;
    }

    /**
     * Kept in memory and persisted, so the token survives a service restart.
     */
    public void storeCurrentUserAPIAuthToken(String authToken) {
        this.apiAuthToken = authToken;
        persistenceManager.saveCurrentUserAPIAuthToken(apiAuthToken);
    }

	/**
	 * Pattern shared by the process* methods: the manager call runs on the calling thread, a null
	 * message means success, any exception becomes a generic localized message, and errors are
	 * tracked before the error callback. Here the manager returns a two-element array: result[0]
	 * is the message and result[1] says whether the confirmation-type flag applies.
	 */
	public void processUserSignup(SignUpProcessCallback callback, Context ctx) {
		String msgResult = null;
		boolean confAuthType = false;
		try {
			String[] result = bookingManager.requestUserCreation(getCurrentUser(), ctx);
			msgResult = result[0];
			// When the flag is true the message goes to onSignupError with that flag set; a null
			// message still reports success.
			if (result[1].equals("true")) {
				confAuthType = true;
			} else {
	            User r = getCurrentUser();

	            if (r != null) {
	                Booking booking = getCurrentBooking();
	                if (booking != null) {
        			    booking.setPassengerName(r.getName());
        			    if (r.getPhone() != null) {
            			    booking.setPhoneNumberPassenger(StringUtils.noNull(r.getPhonePrefix()) + StringUtils.noNull(r.getPhone()));
        			    }
	                }
	            }
        		// A user who is not yet validated gets a validation code request, and its return
        		// value replaces the message, so a failure to send the code is reported as a
        		// signup error.
        		if (r != null && !r.isValidated()) {
        			msgResult = bookingManager.requestSendUserValidationCode(getCurrentUser(), ctx);
        		}
			}
		} catch (Exception e) {
			Debug.e("ControllerService.processUserSignup: Error processing signup", e);
			msgResult = ctx.getString(R.string.signup_error_generalErrorProcessingSignup);
		}
		if (msgResult == null) {
			trackUsageEvent("[SUCCESS] - User created");
			callback.onSignupOk(getCurrentUser());
		} else {
			_trackBookingClientError("processUserSignup: [" + msgResult + "]");
			callback.onSignupError(msgResult, confAuthType);
		}
	}
	
	/**
	 * Asks the server to send the validation code again for the current user.
	 */
	public void processResendUserValidationCode(RequestSendValidationCodeProcessCallback callback, Context ctx) {
		String msgResult = null;
		try {
			msgResult = bookingManager.requestSendUserValidationCode(getCurrentUser(), ctx);
		} catch (Exception e) {
			Debug.e("ControllerService.processResendUserValidationCode: Error processing request", e);
			msgResult = ctx.getString(R.string.signup_error_generalErrorProcessingSignup);
		}
		if (msgResult == null) {
			callback.onRequestSendValidationOk(getCurrentUser());
		} else {
			_trackBookingClientError("processResendUserValidationCode: [" + msgResult + "]");
			callback.onRequestSendValidationCodeError(msgResult);
		}
	}

    /**
     * Resends the authorization code to the given email address; no current user is needed.
     */
    public void processResendAuthCode(ResendAuthCodeProcessCallback callback, Context ctx, String email) {
        String msgResult = null;
        try {
            msgResult = bookingManager.requestResendAuthCode(email, ctx);
        } catch (Exception e) {
            Debug.e("ControllerService.processResendAuthCode: Error processing request", e);
            msgResult = ctx.getString(R.string.signup_error_generalErrorProcessingSignup);
        }
        if (msgResult == null) {
            callback.onResendAuthCodeOk();
        } else {
            _trackBookingClientError("processResendAuthCode: [" + msgResult + "]");
            callback.onResendAuthCodeError(msgResult);
        }
    }
	
	/**
	 * Sends the code the user typed; on success the usage event is tracked before
	 * onValidateUserOk.
	 */
	public void processValidateUser(ValidateUserProcessCallback callback, Context ctx, String code) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processValidateUser(getCurrentUser(), ctx, code);
		} catch (Exception e) {
			Debug.e("ControllerService.processValidateUser: Error processing request", e);
			msgResult = ctx.getString(R.string.signup_error_generalErrorProcessingUserValidation);
		}
		if (msgResult == null) {
			trackUsageEvent("[SUCCESS] - Mobile validated");
			callback.onValidateUserOk(getCurrentUser());
		} else {
			_trackBookingClientError("processValidateUser: [" + msgResult + "]");
			callback.onValidateUserError(msgResult);
		}
	}

	/**
	 * With needsHash the password is hashed before the request; on success it is stored without
	 * hashing again because it is already the hashed value.
	 */
	public void processUserLogin(LoginProcessCallback callback, Context ctx, int login_type, String uid, String passWord, String prefix, boolean needsHash) {
        if (needsHash) {
            passWord = AppCustomization.get(this).calculatePassHash(passWord);
        }
		String msgResult = null;
		// The user object is captured before the call so the comparison afterwards can tell
		// whether the login filled that object in place or replaced the current user.
		User loginUser = getCurrentUser();
		try {
			msgResult = bookingManager.processUserLogin(loginUser, ctx, login_type, uid, passWord, prefix);
		} catch (Exception e) {
			Debug.e("ControllerService.processUserLogin: Error processing request", e);
			msgResult = ctx.getString(R.string.login_error_generalErrorProcessingUserLogin);
		}
		if (msgResult == null) {
			setCurrentUserPassword(passWord, false);
			// A login that filled the current user in place is no change to updateCurrentUserData, so
			// the push registration starts here.
			if (loginUser == getCurrentUser()) {
				_restartGCM();
			}
			callback.onLoginOK(getCurrentUser());
		} else {
			_trackBookingClientError("processUserLogin: [" + msgResult + "]");
			callback.onLoginError(msgResult);
		}
	}

	/**
	 * Clears all local session data. The clearing of the registration id on the server runs in the
	 * background with a captured user object and API token.
	 */
	public void processUserLogout() {
		// Everything local is cleared at once below; only the server update and token deletion run
		// in the background, using a captured user and token because the fields are nulled right
		// away.
		if (user != null) {
			trackUsageEvent("Logout");

            final User currentUser = user;
            final String authToken = apiAuthToken;
            // The registration id is cleared on the captured object before the background update
            // sends it, so the server record loses the push token.
            currentUser.setGCMRegistrationId("");
            final Context ctx = this;

            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // The server update runs before the local instance token is deleted; an
                    // exception in either is only logged.
                    try {
                        processUpdateUserData(ctx, currentUser, authToken);
                        _unregisterGCM();
                    } catch (Exception e) {
                        Debug.e("Error deleting remote GCM token on user logout", e);
                    }
                }
            });

		}
		// Requires initialization to have run, since the delete calls below use the persistence
		// manager and the cached lists.
		user = null;
		userPass = null;
		apiAuthToken = null;
		persistenceManager.deleteCurrentUserInfo();
        intercomManager.onLogout();
        deleteLastBookings();
        deleteActiveBookings();
        deleteHistoricBookings();
        deleteActiveParkingBookings();
		deleteFavoriteAddresses();
		// A fresh draft booking is created after the user is cleared, so it carries no passenger
		// or payment profile.
		createNewBooking();
		if (serviceListener != null) {
			serviceListener.onUserLogout();
		}
	}
	
	/**
	 * Password recovery needs only the user id and does not touch the current session.
	 */
	public void processUserPasswordRecovery(RecoverPasswordProcessCallback callback, Context ctx, String userId) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processUserPasswordRecovery(ctx, userId);
		} catch (Exception e) {
			Debug.e("ControllerService.processUserPasswordRecovery: Error processing request", e);
			msgResult = ctx.getString(R.string.resetpass_error_generalErrorProcessingUserPassRecovery);
		}
		if (msgResult == null) {
			callback.onRecoverPasswordOK();
		} else {
			_trackBookingClientError("processUserPasswordRecovery: [" + msgResult + "]");
			callback.onRecoverPasswordError(msgResult);
		}
	}

	/**
	 * Both passwords are hashed with the app customization before they are sent.
	 */
	public void processChangeUserPassword(ChangeUserPasswordProcessCallback callback, Context ctx, String oldPW, String newPW) {
		String msgResult = null;
		try {
			String oldPWHashed = AppCustomization.get(ctx).calculatePassHash(oldPW);
			String newPWHashed = AppCustomization.get(ctx).calculatePassHash(newPW);
			msgResult = bookingManager.processChangeUserPassword(this, getCurrentUser(), oldPWHashed, newPWHashed);
		} catch (Exception e) {
			Debug.e("ControllerService.processChangeUserPassword: Error processing request", e);
			msgResult = ctx.getString(R.string.changepass_error_generalErrorProcessingUserPassChange);
		}
		if (msgResult == null) {
			callback.onPassChangedOk();
		} else {
			_trackBookingClientError("processChangeUserPassword: [" + msgResult + "]");
			callback.onPassChangeError(msgResult);
		}
	}

	/**
	 * A null newPassword keeps the stored hash; any other value is hashed before it is sent.
	 */
	public void processUpdateUserData(UpdateUserDataProcessCallback callback, Context ctx, String userName, String userSurname, String userEmail, String phonePrefix, String phoneNumber, String newPassword) {
		String msgResult = null;
		if (newPassword == null) {
			newPassword = _getCurrentUserPassword();
		} else {
			newPassword = AppCustomization.get(this).calculatePassHash(newPassword);
		}
		try {
			msgResult = bookingManager.processUpdateUserData(getCurrentUser(), ctx, userName, userSurname, userEmail, phonePrefix, phoneNumber, newPassword);
		} catch (Exception e) {
			Debug.e("ControllerService.processUpdateUserData: Error processing request", e);
			msgResult = ctx.getString(R.string.userprofile_error_generalErrorProcessingUserUpdate);
		}
		if (msgResult == null) {
			intercomManager.onEventUpdateUser();
			callback.onUserUpdatedOK(getCurrentUser());
		} else {
			_trackBookingClientError("processUpdateUserData: [" + msgResult + "]");
			callback.onUserUpdateError(msgResult);
		}
	}

    /**
     * Returns false on any error. Used by GCM registration and logout, where failures are only
     * logged. A null authToken sends the request with the session's token.
     */
    protected boolean processUpdateUserData(Context ctx, User user, String authToken) {
        boolean updated = false;
        try {
            updated = bookingManager.processUpdateUserData(ctx, user, _getCurrentUserPassword(), authToken);
        } catch (Exception e) {
            Debug.e("ControllerService.processUpdateUserData: Error processing request", e);
        }
        return updated;
    }

    /**
     * Runs only when a user with an email and a stored password is present; failures are tracked
     * but nothing is reported to a caller.
     */
    public void _refreshRemoteUserData() {
        User user = getCurrentUser();
        String password = _getCurrentUserPassword();

        if (user != null && user.getEmail() != null && password != null) {
            String msgResult = null;
            try {
                msgResult = bookingManager.processRefreshUserData(getCurrentUser(), this);
            } catch (Exception e) {
                Debug.e("ControllerService._refreshRemoteUserData: Error processing request", e);
                msgResult = getString(R.string.login_error_generalErrorProcessingUserLogin);
            }
            if (msgResult != null) {
                _trackBookingClientError("refreshRemoteUserData: [" + msgResult + "]");
            }
        }
    }


	/**
	 * After a successful link, a current booking without an authorization gets the default payment
	 * profile.
	 */
	public void processLinkAuthorization(LinkAuthorizationProcessCallback callback, Context ctx, String authCode) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processLinkAuthorization(getCurrentUser(), ctx, authCode);
		} catch (Exception e) {
			Debug.e("ControllerService.processLinkAuthorization: Error processing request", e);
			msgResult = ctx.getString(R.string.addauth_error_generalErrorProcessingLinkAuthorization);
		}
		if (msgResult == null) {
			trackUsageEvent("[SUCCESS] Authorization linked");
			// The finally makes sure onLinkAuthorizationOk is called even if applying the default
			// payment profile throws.
			try {
				Booking booking = getCurrentBooking();
				if (booking != null && booking.getAuthorization() == null) {
                    User r = getCurrentUser();
					if (r != null) {
						_applyDefaultPMToBooking(booking, r.getAuthorizations(), r.getCards());
					}
				}
			} finally {
				callback.onLinkAuthorizationOk(getCurrentUser());
			}
		} else {
			_trackBookingClientError("processLinkAuthorization: [" + msgResult + "]");
			callback.onLinkAuthorizationError(msgResult);
		}
	}

	/**
	 * The manager fills the cards map with the created card; the first entry, if any, is passed to
	 * the intercom manager.
	 */
	public void processAddCard(AddCardProcessCallback callback, Context ctx, String cardNumber, int expMonth, int expYear, int cvv, String holderName, PaymentProfile profile) {
		String msgResult = null;
		HashMap<Long, CreditCard> cards = new HashMap<Long, CreditCard>(1);
		try {
			msgResult = bookingManager.processAddCard(getCurrentUser(), ctx, cardNumber, expMonth, expYear, cvv, holderName, profile, cards);
		} catch (Exception e) {
			Debug.e("ControllerService.processAddCard: Error processing request", e);
			msgResult = ctx.getString(R.string.tbooking_error_errorAddingCardInServer);
		}
		if (msgResult == null) {
			trackUsageEvent("Request - Add card");
            if (intercomManager != null && cards != null && cards.size() > 0) {
                intercomManager.onCardAdded(getCurrentUser(), cards.values().iterator().next());
            }
			callback.onAddCardOk();
		} else {
			_trackBookingClientError("processAddCard: [" + msgResult + "]");
			callback.onAddCardError(msgResult);
		}
	}

	/**
	 * Uses the service itself as the context for the request and for the error text.
	 */
	public void processEditPaymentProfile(EditPaymentProfileCallback callback, PaymentProfile profile, ProfilePaymentMethod profilePM) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processEditPaymentProfile(getCurrentUser(), this, profile, profilePM);
		} catch (Exception e) {
			Debug.e("ControllerService.processEditPaymentProfile: Error processing request", e);
			msgResult = getString(R.string.tbooking_error_errorUpdatingPaymentProfile);
		}
		if (msgResult == null) {
			trackUsageEvent("Request - Update payment profile");
			callback.onPayProfileUpdatedOk();
		} else {
			_trackBookingClientError("processEditPaymentProfile: [" + msgResult + "]");
			callback.onPayProfileUpdateError(msgResult);
		}
	}
	
	public void processRemoveCard(RemoveCardProcessCallback callback, Context ctx, CreditCard card) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processRemoveCard(getCurrentUser(), ctx, card);
		} catch (Exception e) {
			Debug.e("ControllerService.processRemoveCard: Error processing request", e);
			msgResult = ctx.getString(R.string.tbooking_error_errorRemovingCard);
		}
		if (msgResult == null) {
			trackUsageEvent("Request - Remove card");
			callback.onRemoveCardOk();
		} else {
			_trackBookingClientError("processRemoveCard: [" + msgResult + "]");
			callback.onRemoveCardError(msgResult);
		}
	}
	
	/**
	 * The callback may be null; the request and the error tracking still happen.
	 */
	public void processRemoveFavAddress(RemoveFavAddressProcessCallback callback, Context ctx, FavAddress favAddress) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processRemoveFavAddress(getCurrentUser(), ctx, favAddress);
		} catch (Exception e) {
			Debug.e("ControllerService.processRemoveFavAddress: Error processing request", e);
			msgResult = ctx.getString(R.string.tbooking_error_errorRemovingFavAddress);
		}
		if (msgResult == null) {
			trackUsageEvent("Request - Remove fav address");
			if (callback != null) {
				callback.onRemoveFavAddressOk();
			}
		} else {
			_trackBookingClientError("processRemoveFavAddress: [" + msgResult + "]");
			if (callback != null) {
				callback.onRemoveFavAddressError(msgResult);
			}
		}
	}
	
	/**
	 * Also called by _uploadOldFavAddressesToServer with a callback that only counts successful
	 * uploads.
	 */
	public void processAddFavAddress(AddFavAddressProcessCallback callback, Context ctx, FavAddress favAddress) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processAddFavAddress(getCurrentUser(), ctx, favAddress);
		} catch (Exception e) {
			Debug.e("ControllerService.processAddFavAddress: Error processing request", e);
			msgResult = ctx.getString(R.string.tbooking_error_genericError);
		}
		if (msgResult == null) {
			trackUsageEvent("Request - Add fav address");
			if (callback != null) {
				callback.onFavAddedOK();
			}
		} else {
			_trackBookingClientError("processAddFavAddress: [" + msgResult + "]");
			if (callback != null) {
				callback.onFavAddError(msgResult);
			}
		}
	}

	/**
	 * The manager writes the share text into the builder, which is passed to the callback only on
	 * success.
	 */
	public void processGetBookingShareText(ShareBookingTextRequestCallback callback, Context ctx, Booking booking) {
		String msgResult = null;
		StringBuilder result = new StringBuilder(256);
		try {
			msgResult = bookingManager.processGetBookingShareText(getCurrentUser(), ctx, booking, result);
		} catch (Exception e) {
			Debug.e("ControllerService.processGetBookingShareText: Error processing request", e);
			msgResult = ctx.getString(R.string.tbooking_error_genericError);
		}
		if (msgResult == null) {
			if (callback != null) {
				callback.onShareBookingTextOK(booking, result.toString());
			}
		} else {
			_trackBookingClientError("processGetBookingShareText: [" + msgResult + "]");
			if (callback != null) {
				callback.onShareBookingTextError(booking, msgResult);
			}
		}
	}

    /**
     * Works like processGetBookingShareText: the manager fills the builder, and its text goes to
     * onPreCancelBookingOK.
     */
    public void processPreCancelBooking(PreCancelBookingRequestCallback callback, Context ctx, Booking booking) {
        String msgResult = null;
        StringBuilder result = new StringBuilder(256);
        try {
            msgResult = bookingManager.processPreCancelBooking(getCurrentUser(), ctx, booking, result);
        } catch (Exception e) {
            Debug.e("ControllerService.processPreCancelBooking: Error processing request", e);
            msgResult = ctx.getString(R.string.tbooking_error_genericError);
        }
        if (msgResult == null) {
            if (callback != null) {
                callback.onPreCancelBookingOK(booking, result.toString());
            }
        } else {
            _trackBookingClientError("processPreCancelBooking: [" + msgResult + "]");
            if (callback != null) {
                callback.onPreCancelBookingError(booking, msgResult);
            }
        }
    }

    /**
     * The context comes before the callback here, unlike in the other process* methods.
     */
    public void processRequestCallFromDriver(Context ctx, RequestCallFromDriverCallback callback, Booking booking) {
        String msgResult = null;
        StringBuilder result = new StringBuilder(256);
        try {
            msgResult = bookingManager.processRequestCallFromDriver(getCurrentUser(), ctx, booking, result);
        } catch (Exception e) {
            Debug.e("ControllerService.processRequestCallFromDriver: Error processing request", e);
            msgResult = ctx.getString(R.string.tbooking_error_genericError);
        }
        if (msgResult == null) {
            if (callback != null) {
                callback.onRequestCallFromDriverOk(result.toString());
            }
        } else {
            _trackBookingClientError("processRequestCallFromDriver: [" + msgResult + "]");
            if (callback != null) {
                callback.onRequestCallFromDriverError(msgResult);
            }
        }
    }

	/**
	 * Sets the booking's payment profile to the first of the user's profiles with cab booking
	 * enabled. The listener is told whenever the user has at least one profile, even if none
	 * matched.
	 */
	private void _applyDefaultPMToBooking(Booking booking, Authorization[] auths, CreditCard[] cards) {
		User r = getCurrentUser();
		if (r != null) {
			PaymentProfile[] profiles = r.getPaymentProfiles();
			if (profiles != null && profiles.length > 0) {
				boolean applied = false;
				for (int i=0; !applied && i<profiles.length; i++) {
					PaymentProfile profile = profiles[i];
					if (profile.isEnableCabBooking()) {
						booking.setPaymentProfileId(profile.getId());
						applied = true;
					}
				}
				if (serviceListener != null) {
					serviceListener.onBookingPaymentMethodUpdated(booking);
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private CreditCard _findFirstAvailableCard(CreditCard[] cards) {
		CreditCard card = null;
		if (cards != null && cards.length > 0) {
			for (CreditCard c : cards) {
				if (c != null) {
					card = c;
					break;
				}
			}
		}
		return card;
	}
	
	private Authorization _findFirstAvailableAuth(Authorization[] auths) {
		Authorization auth = null;
		if (auths != null && auths.length > 0) {
			long ts = System.currentTimeMillis();
			for (int i=0; i<auths.length; i++) {
				Authorization a = auths[i];
				if (a.isValid(ts)) {
					auth = a;
					break;
				}
			}
		}
		return auth;
	}
	
	/**
	 * Replaces the current booking with a new draft built from the user's details.
	 */
	public Booking createNewBooking() {
		Booking defBooking = _createNewDefaultBooking(false);
		setCurrentBooking(defBooking);
		return defBooking;
	}
	
	/**
	 * Returns false and leaves the current booking unchanged when a swap is requested but the
	 * booking to repeat has no destination.
	 */
	public boolean createNewBooking(Booking repeatBooking, boolean swapAddresses) {
		Booking b = _createNewRepeatedBooking(repeatBooking, swapAddresses);
		if (b != null) {
			setCurrentBooking(b);
		}
		return b != null;
	}
	
	public Booking getCurrentBooking() {
		return currentBooking;
	}

	private void setCurrentBooking(Booking booking) {
		this.currentBooking = booking;
	}
	
	/**
	 * Applies the expiry rules to the stored list under its lock on every call and returns a copy,
	 * so callers can change the result without affecting the cache.
	 */
	public ArrayList<Booking> getLastBookings() {
		synchronized(lastBookingsLock) {
			_processBookingsTimeouts(lastBookings);
			return new ArrayList<Booking>(lastBookings);
		}
	}

	/**
	 * Either starts a background fetch and reports with true once the cache is updated, or reports
	 * the cached copy at once with false. The timestamp is set when the fetch begins. A failed
	 * fetch returns null, which clears the cache and reports an empty list.
	 */
	public void getActiveBookings(final FetchBookingsCallback fetchBookingsCallback, boolean forceUpdate) {
		if (forceUpdate || _needsToUpdateActiveBookingsCache()) {
			AsyncUtils.execute(new Runnable() {

				@Override
				public void run() {
					lastActiveBookingsRequestTS = System.currentTimeMillis();
					ArrayList<Booking> bookings = _getActiveBookigsFromServer(ControllerService.this);
					_updateActiveBookingsCache(bookings);
					if (fetchBookingsCallback != null) {
						fetchBookingsCallback.onListBookings(getCachedActiveBookings(), true);
					}
				}
			});
		} else if (fetchBookingsCallback != null) {
			fetchBookingsCallback.onListBookings(getCachedActiveBookings(), false);
		}
	}

    public void getActiveParkingBookings(final FetchParkingBookingsCallback fetchParkingBookingsCallback, boolean forceUpdate) {
        if (forceUpdate || _needsToUpdateActiveParkingBookingsCache()) {
            AsyncUtils.execute(new Runnable() {

                @Override
                public void run() {
                    lastActiveParkingBookingsRequestTS = System.currentTimeMillis();
                    ArrayList<ParkingBooking> bookings = _getActiveParkingBookigsFromServer(ControllerService.this);
                    _updateActiveParkingBookingsCache(bookings);
                    if (fetchParkingBookingsCallback != null) {
                        fetchParkingBookingsCallback.onListParkingBookings(getCachedActiveParkingBookings(), true);
                    }
                }
            });
        } else if (fetchParkingBookingsCallback != null) {
			fetchParkingBookingsCallback.onListParkingBookings(getCachedActiveParkingBookings(), false);
        }
    }


	/**
	 * A null list clears the cache in place; otherwise the given list itself becomes the cache and
	 * is sorted by pickup date. The argument, null included, is then passed to persistence outside
	 * the lock.
	 */
	private void _updateActiveBookingsCache(ArrayList<Booking> bookings) {
		if (bookings == null) {
			synchronized (activeBookingsLock) {
				if (activeBookings != null) {
					activeBookings.clear();
				}
			}
		} else {
			synchronized (activeBookingsLock) {
				this.activeBookings = bookings;
				if (activeBookings != null && activeBookings.size() > 1) {
					Collections.sort(activeBookings, new BookingPickupDateComparator());
				}
			}
		}
		try {
			persistenceManager.saveActiveBookings(bookings);
		} catch (Exception e) {
			Debug.e("Error saving active bookings", e);
		}
	}

    private void _updateActiveParkingBookingsCache(ArrayList<ParkingBooking> bookings) {
        if (bookings == null) {
            synchronized (activeParkingBookingsLock) {
                if (activeParkingBookings != null) {
                    activeParkingBookings.clear();
                }
            }
        } else {
            synchronized (activeParkingBookingsLock) {
                this.activeParkingBookings = bookings;
                if (activeParkingBookings != null && activeParkingBookings.size() > 1) {
                    Collections.sort(activeParkingBookings, new ParkingBookingStartDateComparator());
                }
            }
        }
        try {
            persistenceManager.saveActiveParkingBookings(bookings);
        } catch (Exception e) {
            Debug.e("Error saving active parking bookings", e);
        }
    }

	/**
	 * Same as the active cache update, except that historic bookings are not sorted here.
	 */
	private void _updateHistoricBookingsCache(ArrayList<Booking> bookings) {
		if (bookings == null) {
			synchronized (historicBookingsLock) {
				if (historicBookings != null) {
					historicBookings.clear();
				}
			}
		} else {
			synchronized (historicBookingsLock) {
				this.historicBookings = bookings;
			}
		}
		try {
            persistenceManager.saveHistoricBookings(bookings);
		} catch (Exception e) {
			Debug.e("Error saving historic bookings", e);
		}
	}
	
	/**
	 * Example: the last fetch began at T with three active bookings; at T+25,000 ms T+20,000 <
	 * now, so a refresh is due, while with an empty list the threshold would be T+300,000 ms.
	 */
	private boolean _needsToUpdateActiveBookingsCache() {
		boolean needsRefresh = false;
		if (lastActiveBookingsRequestTS <= 0) {
			needsRefresh = true;
		} else {
			boolean hasActiveBookings = false;
			synchronized (activeBookingsLock) {
				hasActiveBookings = (activeBookings.size() > 0);
			}
			if (hasActiveBookings) {
				needsRefresh = (lastActiveBookingsRequestTS + ACTIVE_BOOKINGS_NONEMPTY_CACHE_TIMEOUT_MS < System.currentTimeMillis());
			} else {
				needsRefresh = (lastActiveBookingsRequestTS + ACTIVE_BOOKINGS_EMPTY_CACHE_TIMEOUT_MS < System.currentTimeMillis());
			}
		}
		return needsRefresh;
	}

	private boolean _needsToUpdateActiveParkingBookingsCache() {
		boolean needsRefresh = false;
		if (lastActiveParkingBookingsRequestTS <= 0) {
			needsRefresh = true;
		} else {
			boolean hasActiveBookings = false;
			synchronized (activeParkingBookingsLock) {
				hasActiveBookings = (activeParkingBookings.size() > 0);
			}
			if (hasActiveBookings) {
				needsRefresh = (lastActiveParkingBookingsRequestTS + ACTIVE_PARKINGBOOKINGS_NONEMPTY_CACHE_TIMEOUT_MS < System.currentTimeMillis());
			} else {
				needsRefresh = (lastActiveParkingBookingsRequestTS + ACTIVE_PARKINGBOOKINGS_EMPTY_CACHE_TIMEOUT_MS < System.currentTimeMillis());
			}
		}
		return needsRefresh;
	}
	
	/**
	 * Due when there was never a fetch or the last one began more than five minutes ago.
	 */
	private boolean _needsToUpdateHistoricBookingsCache() {
		return (lastHistoricBookingsRequestTS <= 0) || (lastHistoricBookingsRequestTS + HISTORIC_BOOKINGS_CACHE_TIMEOUT_MS < System.currentTimeMillis());
	}
	
	/**
	 * Returns a copy taken under the lock; null only if the list field itself is null.
	 */
	public ArrayList<Booking> getCachedActiveBookings() {
		ArrayList<Booking> result = null;
		synchronized (activeBookingsLock) {
			result = activeBookings != null ? new ArrayList<Booking>(activeBookings) : null;
		}
		return result;
	}

    public ArrayList<ParkingBooking> getCachedActiveParkingBookings() {
        ArrayList<ParkingBooking> result = null;
        synchronized (activeParkingBookingsLock) {
			result = activeParkingBookings != null ? new ArrayList<ParkingBooking>(activeParkingBookings) : null;
        }
        return result;
    }

    /**
     * Returns a copy; the historic list must already exist.
     */
    public ArrayList<Booking> getCachedHistoricBookings() {
		synchronized (historicBookingsLock) {
			return new ArrayList<Booking>(historicBookings);
		}
	}
	
	/**
	 * Clears through the cache update, which also persists the cleared state.
	 */
	private void deleteActiveBookings() {
        _updateActiveBookingsCache(null);
	}

    private void deleteActiveParkingBookings() {
        _updateActiveParkingBookingsCache(null);
    }

	/**
	 * Goes through _setHistoricBookings, which clears the list in place and saves an empty list.
	 */
	private void deleteHistoricBookings() {
        _setHistoricBookings(null);
	}
	
	/**
	 * fetchBookingsCallback must be non-null here, because both branches call it.
	 */
	public void getHistoryBookings(final FetchBookingsCallback fetchBookingsCallback, boolean forceUpdate) {
		if (forceUpdate || _needsToUpdateHistoricBookingsCache()) {
			AsyncUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					lastHistoricBookingsRequestTS = System.currentTimeMillis();
					ArrayList<Booking> bookings = _getHistoricBookigsFromServer(ControllerService.this);
					_updateHistoricBookingsCache(bookings);
					fetchBookingsCallback.onListBookings(getCachedHistoricBookings(), true);
				}
			});
		} else {
			fetchBookingsCallback.onListBookings(getCachedHistoricBookings(), false);
		}
	}

    /**
     * Searches by id in the active list with the V2 API, otherwise in lastBookings; returns null
     * when no booking has that id.
     */
    public Booking findActiveBooking(long id) {
        Booking b = null;
        if (AppCustomization.get(this).useBookingsAPIV2()) {
            synchronized (activeBookingsLock) {
                if (activeBookings != null) {
                    for (Iterator<Booking> it=activeBookings.iterator(); b == null && it.hasNext(); ) {
                        b = it.next();
                        if (b.getId() != id) {
                            b = null;
                        }
                    }
                }
            }
        } else {
            synchronized(lastBookingsLock) {
                if (lastBookings != null) {
                    for (Iterator<Booking> it=lastBookings.iterator(); b == null && it.hasNext(); ) {
                        b = it.next();
                        if (b.getId() != id) {
                            b = null;
                        }
                    }
                }
            }
        }
        return b;
    }

	/**
	 * Clears the list in place so the lock and any references to the list stay valid, then saves
	 * it.
	 */
	private void deleteLastBookings() {
		synchronized(lastBookingsLock) {
			lastBookings.clear();
			try {
				persistenceManager.saveLastBookings(lastBookings);
			} catch (Exception e) {
				Debug.e("Error deleting last bookings", e);
			}
		}
	}
	
	/**
	 * Removal uses Booking.equals; the list is saved whether or not an element was removed.
	 */
	public void removeBookingFromHistory(Booking booking) {
		synchronized (lastBookingsLock) {
			lastBookings.remove(booking);
			try {
				persistenceManager.saveLastBookings(lastBookings);
			} catch (Exception e) {
				Debug.e("Error saving last bookings", e);
			}
		}
	}

	/**
	 * The caller must hold lastBookingsLock or own the list. Drafts are removed. Sent or confirmed
	 * bookings use the pickup time, or the creation time when pickupTS is 0. Example: a confirmed
	 * booking with pickup at P is marked done at any time after P + 7,200,000 ms.
	 */
	private void _processBookingsTimeouts(ArrayList<Booking> bookings) {
		for (Iterator<Booking> it=bookings.iterator(); it.hasNext(); ) {
			Booking b = it.next();
			if (b.getState() == Booking.BOOKING_STATE_SENT || b.getState() == Booking.BOOKING_STATE_CONFIRMED) {
				long pickupTS = b.getPickupTS() > 0 ? b.getPickupTS() : b.getCreationTS();
				if (pickupTS + BOOKING_EXPIRATION_TIME < System.currentTimeMillis()) {
					b.setState(Booking.BOOKING_STATE_DONE);
				}
			} else if (b.getState() == Booking.BOOKING_STATE_INITIAL) {
				it.remove();
			}
		}
	}

	/**
	 * Fills in the first payment profile with cab booking enabled, plus the user's name and phone
	 * (prefix followed by number), then _applyDefaultPMToBooking repeats the profile choice and
	 * informs the listener.
	 */
	private Booking _createNewDefaultBooking(boolean businessBooking) {
		Booking booking = new Booking();
		booking.setCreationTS(System.currentTimeMillis());
		booking.setBusinessBooking(businessBooking);
		boolean defAddSet = false;
		booking.setState(Booking.BOOKING_STATE_INITIAL);
		
		User r = getCurrentUser();
		if (r != null) {
			PaymentProfile[] profiles = r.getPaymentProfiles();
			if (profiles != null && profiles.length > 0) {
				for (int i=0; !defAddSet && i<profiles.length; i++) {
					PaymentProfile profile = profiles[i];
					if (profile.isEnableCabBooking()) {
						booking.setPaymentProfileId(profile.getId());
						defAddSet = true;
					}
				}
			}
			booking.setPassengerName(r.getName());
			if (r.getPhone() != null) {
				booking.setPhoneNumberPassenger(StringUtils.noNull(r.getPhonePrefix()) + StringUtils.noNull(r.getPhone()));
			}
			_applyDefaultPMToBooking(booking, r.getAuthorizations(), r.getCards());
		}
		return booking;
	}

	/**
	 * Decides the payment method that will be assigned in the current booking
	 * @param booking the current booking
	 * @return the payment method that will be selected by default
	 */
	private int _getDefaultPMForNewBooking(Booking booking) {
		int pm = 11;
		AppCustomization customization = AppCustomization.get(this);
		if (!customization.allowsPM(11, booking, getCurrentUser())) {
			pm = 0;
		}
		return pm;
	}

	/**
	 * Returns null when the addresses must be swapped but there is no destination to become the
	 * new pickup. The copy takes comments, addresses (swapped on request) and passenger details,
	 * falling back to the user's name and phone when those are null.
	 */
	private Booking _createNewRepeatedBooking(Booking repeatBooking, boolean swapAddresses) {
		if (swapAddresses) {
			if (repeatBooking.getDestination() == null) {
				return null;
			}
		}
		// The intercom event is sent before the new booking is built.
		intercomManager.onEventRepeatBooking(repeatBooking);
		User r = getCurrentUser();
		Booking booking = new Booking();
		booking.setCreationTS(System.currentTimeMillis());
		if (r != null) {
			PaymentProfile[] profiles = r.getPaymentProfiles();
			if (profiles != null && profiles.length > 0) {
				boolean defAddSet = false;
				for (int i=0; !defAddSet && i<profiles.length; i++) {
					PaymentProfile profile = profiles[i];
					if (profile.isEnableCabBooking()) {
						booking.setPaymentProfileId(profile.getId());
						defAddSet = true;
					}
				}
			}
		}
		booking.setState(Booking.BOOKING_STATE_INITIAL);

		booking.setComments(repeatBooking.getComments());
		if (swapAddresses) {
			booking.setPickup(repeatBooking.getDestination());
			booking.setDestination(repeatBooking.getPickup());
		} else {
			booking.setPickup(repeatBooking.getPickup());
			booking.setDestination(repeatBooking.getDestination());
		}
		booking.setPassengerName(repeatBooking.getPassengerName());
		booking.setPhoneNumberPassenger(repeatBooking.getPhoneNumberPassenger());
		
		if (r != null) {
			if (booking.getPassengerName() == null) {
				booking.setPassengerName(r.getName());
			}
			if (booking.getPhoneNumberPassenger() == null && r.getPhone() != null) {
				booking.setPhoneNumberPassenger(StringUtils.noNull(r.getPhonePrefix()) + StringUtils.noNull(r.getPhone()));
			}
		}
		return booking;
	}

	private Authorization _currentUserHasAuth(Authorization auth) {
		Authorization userAuth = null;
		User user = getCurrentUser();
		if (user != null) {
			Authorization[] userAuths = user.getAuthorizations();
			if (userAuths != null && userAuths.length > 0) {
				for (int i=0; userAuth == null && i<userAuths.length; i++) {
					userAuth = userAuths[i];
					if (userAuth.getId() != auth.getId()) {
						userAuth = null;
					}
				}
			}
		}
		return userAuth;

	}
	
	/**
	 * The duplicate check runs before the server call; when a likely duplicate is found the server
	 * is not contacted and onBookingDuplicateDetected gets the existing booking. isNewBooking is
	 * true when there was no current booking and is passed to the error callback.
	 */
	public void processPreBooking(PreBookingProcessCallback callback, Context ctx, boolean checkForDuplicates) {
		String msgResult = null;
        Booking duplicatedBooking = null;
		boolean isNewBooking = false;
		try {
			User user = getCurrentUser();
			if (user == null) {
				msgResult = ctx.getString(R.string.prebooking_error_nouser);
			} else {
				Booking booking = getCurrentBooking();
				isNewBooking = (booking == null);
                // The duplicate search runs only when requested and when there is a booking to
                // compare.
                if (checkForDuplicates && (booking != null)) {
                    duplicatedBooking = _searchPotentialDuplicatedActiveBooking(booking);
                }
                if (duplicatedBooking == null) {
                    msgResult = bookingManager.processPreBooking(booking, user, ctx);
                }
			}
		} catch (Exception e) {
			Debug.e("ControllerService.processPreBooking: Error processing request", e);
			msgResult = ctx.getString(R.string.prebooking_error_generalErrorProcessingPreBooking);
		}
        if (duplicatedBooking != null) {
            trackUsageEvent("PotentialBookingDuplicateFound");

            callback.onBookingDuplicateDetected(duplicatedBooking);
        } else if (msgResult == null) {
			// On success the booking is marked shared or not according to the app customization.
			if (currentBooking != null) {
				currentBooking.setShared(AppCustomization.get(this).enableSharedBookings());
			}
			callback.onPreBookingOk();
		} else {
			_trackBookingClientError("processPreBooking: [" + msgResult + "]");
			callback.onPreBookingError(msgResult, false, false, isNewBooking);
		}
	}

    /**
     * Compares against active bookings with the V2 API, otherwise against lastBookings, looks only
     * at bookings that are still alive and returns the first match or null.
     */
    private Booking _searchPotentialDuplicatedActiveBooking(Booking booking) {
        Booking duplicated = null;
        ArrayList<Booking> active = null;
        if (AppCustomization.get(this).useBookingsAPIV2()) {
            active = getCachedActiveBookings();
        } else {
            active = getLastBookings();
        }
        if (active != null && active.size() > 0) {
            for (Iterator<Booking> it=active.iterator(); duplicated == null && it.hasNext();) {
                Booking b = it.next();
                if (b.isAlive()) {
                    if (_isPotentialDuplicate(booking, b)) {
                        duplicated = b;
                    }
                }
            }
        }
        return duplicated;
    }

    /**
     * Example: pickups at 10:00 and 10:14 differ by 840,000 ms, within 900,000, so the addresses
     * are compared; matching pickups with a missing destination on either side count as a
     * duplicate, otherwise the destinations must match too.
     */
    private boolean _isPotentialDuplicate(Booking a, Booking b) {
        // Pickup TS
        long diff = Math.abs(a.getCalculatedPickupTS() - b.getCalculatedPickupTS());
        if (diff > 1000 * 60 * 15) {
            return false;
        }
        if (a.getPickup() == null || b.getPickup() == null) {
            return false;
        }
        if (!areEquivalentAddresses(a.getPickup(), b.getPickup())) {
            return false;
        }

        if (a.getDestination() == null || b.getDestination() == null) {
            return true;
        }
        return areEquivalentAddresses(a.getDestination(), b.getDestination());
    }

    /**
     * Both addresses need coordinates; if either lacks them the addresses are never treated as
     * equivalent.
     */
    private boolean areEquivalentAddresses(BookingAddress addr1, BookingAddress addr2) {
        return (addr1.hasCoords() && addr2.hasCoords() &&
                _isEquivCoord(addr1.getLatitude(), addr2.getLatitude()) &&
                _isEquivCoord(addr1.getLongitude(), addr2.getLongitude()));
    }

    /**
     * Coordinates match when they differ by less than 0.003; example: 40.4168 and 40.4190 differ
     * by 0.0022 and match.
     */
    private boolean _isEquivCoord(double a, double b) {
        return Math.abs(a - b) < 0.003;
    }

    /**
     * Needs a logged-in user and a current booking. On success with the V2 API the booking moves
     * into the active list and stops being current; otherwise it goes to the front of lastBookings
     * and stays current.
     */
    public void processBooking(BookingProcessCallback callback, Context ctx) {
		String msgResult = null;
		try {
			User user = getCurrentUser();
			if (user == null) {
				msgResult = ctx.getString(R.string.prebooking_error_nouser);
			} else {
				Booking selB = getCurrentBooking();
				if (selB == null) {
					msgResult = getString(R.string.bookingconfirm_error_noBookingToProcess);
				} else {
					msgResult = bookingManager.processBooking(selB, user, ctx);
					// updates the new creationTS (in order to put it in the bookings list with the correct displacement)
					if (msgResult == null) {
						getCurrentBooking().setCreationTS(System.currentTimeMillis());
					}
				}
			}
		} catch (Exception e) {
			Debug.e("ControllerService.processBooking: Error processing request", e);
			msgResult = ctx.getString(R.string.prebooking_error_generalErrorProcessingPreBooking);
		}
		if (msgResult == null) {
			trackUsageEvent("[SUCCESS] - Booking");
            if (AppCustomization.get(ctx).useBookingsAPIV2()) {
                _addToActiveBookings(this.currentBooking);
                setCurrentBooking(null);
            } else {
                _addToLastBookings(this.currentBooking);
            }
			callback.onBookingOK();
		} else {
			_trackBookingClientError("processBooking: [" + msgResult + "]");
			callback.onBookingError(msgResult);
		}
	}

	/**
	 * The callback is called only for a non-null result; errors are tracked but no error callback
	 * exists.
	 */
	public void requestSharedCompatibleBookings(SharedCompatibleBookingsCallback callback, Booking sharingBooking) {
		String msgResult = null;
		ArrayList<Booking> result = null;
		try {
			result = bookingManager.requestSharedCompatibleBookings(sharingBooking, getCurrentUser(), this);
		} catch (Exception e) {
			Debug.e("ControllerService.requestSharedCompatibleBookings: Error processing request", e);
			msgResult = getString(R.string.prebooking_error_generalErrorFetchingCompatibleSharedBookings);
		}
		if (msgResult == null) {
			if (result != null) {
				callback.onSharedBookingsFound(result);
			}
		} else {
			_trackBookingClientError("requestSharedCompatibleBookings: [" + msgResult + "]");
		}
	}
	
	/**
	 * On success with the V2 API the same booking object moves from the active list to the
	 * historic list; otherwise lastBookings, which still holds the booking, is saved again.
	 * Cancellation errors are not tracked.
	 */
	public void processCancelBooking(BookingCancellationProcessCallback callback, Context ctx, Booking booking, String cancelOption) {
		String msgResult = null;
		try {
			User user = getCurrentUser();
			if (user == null) {
				msgResult = ctx.getString(R.string.prebooking_error_nouser);
			} else {
				msgResult = bookingManager.processCancelBooking(booking, user, cancelOption, ctx);
			}
		} catch (Exception e) {
			Debug.e("ControllerService.processCancelBooking: Error processing request", e);
			msgResult = ctx.getString(R.string.cancelbooking_error_generalErrorProcessingCancelBooking);
		}
		if (msgResult == null) {
			trackUsageEvent("[CANCEL] - Booking");
            if (AppCustomization.get(ctx).useBookingsAPIV2()) {
                _removeActiveBooking(booking);
                _insertUpdateHistoricBooking(booking);
            } else {
                synchronized(lastBookingsLock) {
                    try {
                        persistenceManager.saveLastBookings(lastBookings);
                    } catch (Exception e) {
                        Debug.e("Error saving last bookings", e);
                    }
                }
            }
			callback.onBookingCancelledOK();
		} else {
			callback.onBookingCancellationError(msgResult);
		}
	}

    /**
     * On success the parking booking is removed from the active parking cache before the callback.
     */
    public void processCancelParkingBooking(ParkingBookingCancellationProcessCallback callback, Context ctx, ParkingBooking booking, String cancelOption) {
        String msgResult = null;
        try {
            msgResult = bookingManager.processCancelParkingBooking(booking, cancelOption, ctx);
        } catch (Exception e) {
            Debug.e("ControllerService.processCancelParkingBooking: Error processing request", e);
            msgResult = ctx.getString(R.string.cancelbooking_error_generalErrorProcessingCancelBooking);
        }
        if (msgResult == null) {
            trackUsageEvent("[CANCEL] - Parking booking");
            _removeActiveParkingBooking(booking);
            callback.onParkingBookingCancellationOk(booking);
        } else {
            callback.onParkingBookingCancellationError(booking, msgResult);
        }
    }

	/**
	 * After a successful edit the active list is saved in either API mode; save errors are
	 * ignored.
	 */
	public void processBookingEdition(EditBookingCallback callback, Booking booking) {
		String msgResult = null;
		try {
			msgResult = bookingManager.processBookingEdition(booking, getCurrentUser(), this);
		} catch (Exception e) {
			Debug.e("ControllerService.processBookingEdition: Error processing request", e);
			msgResult = getString(R.string.editbooking_error_generalErrorProcessingEditBooking);
		}
		if (msgResult == null) {
            try {
                persistenceManager.saveActiveBookings(activeBookings);
            } catch (Exception e) {
                //donothing
            }
			callback.onBookingEditionOk(booking);
		} else {
			callback.onBookingEditionError(msgResult);
		}
	}

	/**
	 * Fetches with the historic flag set, as _getHistoricBookigsFromServer does, and merges the
	 * result into lastBookings. If the exception carries a message it becomes the error text;
	 * otherwise a generic one is used.
	 */
	public void processSyncBookings(SyncBookingsProcessCallback callback, Context ctx) {
		String msgResult = null;
		ArrayList<Booking> serverBookings = null;
		try {
			User user = getCurrentUser();
			if (user == null) {
				msgResult = ctx.getString(R.string.prebooking_error_nouser);
			} else {
				serverBookings = bookingManager.getLastBookings(ctx, user, true);
			}
		} catch (Exception e) {
			Debug.e("ControllerService.processSyncBookings: Error processing request", e);
			msgResult = e.getMessage();
			if (msgResult == null) {
				msgResult = ctx.getString(R.string.syncbookings_error_generalErrorProcessingFetchingBookings);
			}
		}
		if (msgResult == null) {
			msgResult = _syncBookings(serverBookings, user, ctx);
		}
		if (msgResult == null) {
			callback.onSyncBookingsOK();
		} else {
			callback.onSyncBookingsError(msgResult);
		}
	}

    /**
     * Active and historic syncs share _processSyncBookings; the flag picks the list and the server
     * query.
     */
    public void processSyncActiveBookings(SyncBookingsProcessCallback callback, Context ctx) {
       _processSyncBookings(callback, ctx, true);
    }

    public void processSyncHistoricBookings(SyncBookingsProcessCallback callback, Context ctx) {
        _processSyncBookings(callback, ctx, false);
    }

    private void _processSyncBookings(SyncBookingsProcessCallback callback, Context ctx, boolean activeBookings) {
        String msgResult = null;
        ArrayList<Booking> serverBookings = null;
        try {
            User user = getCurrentUser();
            if (user == null) {
                msgResult = ctx.getString(R.string.prebooking_error_nouser);
            } else {
                // The server flag is the inverse: syncing active bookings asks with false and
                // syncing historic ones with true, matching the fetch helpers below.
                serverBookings = bookingManager.getLastBookings(ctx, user, !activeBookings);
            }
        } catch (Exception e) {
            Debug.e("ControllerService.processSyncBookings: Error processing request", e);
            msgResult = e.getMessage();
            if (msgResult == null) {
                msgResult = ctx.getString(R.string.syncbookings_error_generalErrorProcessingFetchingBookings);
            }
        }
        if (msgResult == null) {
            msgResult = _syncBookings(serverBookings, user, ctx, activeBookings);
        }
        if (msgResult == null) {
            callback.onSyncBookingsOK();
        } else {
            callback.onSyncBookingsError(msgResult);
        }
    }

    /**
     * Returns null on any error, which the cache update treats as an empty result.
     */
    private ArrayList<Booking> _getActiveBookigsFromServer(Context ctx) {
        ArrayList<Booking> result = null;
        try {
            result = bookingManager.getLastBookings(ctx, getCurrentUser(), false);
        } catch (Exception e) {
            Debug.e("Error fetching active bookins from server", e);
        }
        return result;
    }

	private ArrayList<Booking> _getHistoricBookigsFromServer(Context ctx) {
        ArrayList<Booking> result = null;
		try {
			result = bookingManager.getLastBookings(ctx, getCurrentUser(), true);
		} catch (Exception e) {
			Debug.e("Error fetching historic bookins from server", e);
		}
		return result;
	}

    private ArrayList<ParkingBooking> _getActiveParkingBookigsFromServer(Context ctx) {
        ArrayList<ParkingBooking> result = null;
        try {
            result = bookingManager.getActiveParkingBookings(ctx, getCurrentUser());
        } catch (Exception e) {
            Debug.e("Error fetching active parking bookins from server", e);
        }
        return result;
    }

	/**
	 * Bookings without an id are kept as they are. Local bookings found on the server are merged
	 * and kept. Server bookings unknown locally are fetched in full. Local ones missing from the
	 * server are removed. Example: local {draft, 5, 8} and server {5, 9} give [draft, merged 5,
	 * full 9], and 8 is dropped.
	 */
	private String _syncBookings(ArrayList<Booking> serverBookings, User user, Context ctx) {
		String errorMsg = null;
		// getLastBookings returns a copy, so the removals below only shape this working list.
		ArrayList<Booking> lastBookings = getLastBookings();
		ArrayList<Booking> fullBookings = new ArrayList<Booking>(16);
		if (lastBookings == null) {
			lastBookings = new ArrayList<Booking>(0);
		}
		// if no bookings from server, then all will be deleted
		if (serverBookings == null || serverBookings.size() == 0) {
			deleteLastBookings();
		} else {
			// When the server returns no bookings, fullBookings stays empty, so even local
			// bookings without an id are cleared.
			HashMap<Long, Booking> bookingsWithId = new HashMap<Long, Booking>(lastBookings.size());
			// we pass old bookings without id directly to the full list, because they will not be processed and we want to keep them inside the app
			for (Iterator<Booking> it=lastBookings.iterator(); it.hasNext(); ) {
				Booking b = it.next();
				if (b.getId() > 0) {
					bookingsWithId.put(b.getId(), b);
				} else {
					it.remove();
					fullBookings.add(b);
				}
			}
			for (Booking remoteBooking : serverBookings) {
				Long id = remoteBooking.getId();
				if (bookingsWithId.containsKey(id)) {
					Booking localBooking = bookingsWithId.get(id);
					_mergeBooking(remoteBooking, localBooking);
					fullBookings.add(localBooking);

					bookingsWithId.remove(id);
				} else {
					// Each unknown booking needs its own detail request; one that fails or returns
					// null is logged and tracked and the sync goes on without it.
					if (remoteBooking.getId() != 0) {
						try {
							Booking newCompleteBooking = _fetchCompleteBookingFromServer(remoteBooking, ctx, user);
							if (newCompleteBooking != null) {
								fullBookings.add(newCompleteBooking);
							} else {
								Debug.e("Error fetching complete data for (null) booking " + id);
								trackErrorEvent("Error fetching complete data for booking " + id + " (null)", "Booking Sync");
							}
						} catch (Exception e) {
							Debug.e("Error fetching complete data for booking " + id, e);
							String msg = "Error fetching complete data for booking " + id;
							trackErrorEvent(msg, "Booking Sync");
						}
					}
                }
            }
			if (bookingsWithId.size() > 0) {
				_removeBookingsFromHistory(bookingsWithId.values());
			}
        }
		// Replaces the stored list with the rebuilt one, sorted and saved.
		_setLastBookings(fullBookings);
		return errorMsg;
	}

    /**
     * Same merge as the legacy sync but for the active or historic cache; server bookings unknown
     * locally are added as the list call returned them, with no detail request.
     */
    private String _syncBookings(ArrayList<Booking> serverBookings, User user, Context ctx, boolean activeBookings) {
        String errorMsg = null;
        ArrayList<Booking> lastBookings = activeBookings ? getCachedActiveBookings() : getCachedHistoricBookings();
        ArrayList<Booking> fullBookings = new ArrayList<Booking>(16);
        if (lastBookings == null) {
            lastBookings = new ArrayList<Booking>(0);
        }
        // if no bookings from server, then all will be deleted
        if (serverBookings == null || serverBookings.size() == 0) {
            if (activeBookings) {
                deleteActiveBookings();
            } else {
                deleteHistoricBookings();
            }
        } else {
            HashMap<Long, Booking> bookingsWithId = new HashMap<Long, Booking>(lastBookings.size());
            // we pass old bookings without id directly to the full list, because they will not be processed and we want to keep them inside the app
            for (Iterator<Booking> it=lastBookings.iterator(); it.hasNext(); ) {
                Booking b = it.next();
                if (b.getId() > 0) {
                    bookingsWithId.put(b.getId(), b);
                } else {
                    it.remove();
                    fullBookings.add(b);
                }
            }
            for (Booking remoteBooking : serverBookings) {
                Long id = remoteBooking.getId();
                if (bookingsWithId.containsKey(id)) {
                    Booking localBooking = bookingsWithId.get(id);
                    _mergeBooking(remoteBooking, localBooking);
                    fullBookings.add(localBooking);

                    bookingsWithId.remove(id);
                } else {
                    fullBookings.add(remoteBooking);
                }
            }
            if (bookingsWithId.size() > 0) {
                if (activeBookings) {
                    _removeActiveBookings(bookingsWithId.values());
                } else {
                    _removeHistoricBookings(bookingsWithId.values());
                }
            }
        }
        if (activeBookings) {
            _setActiveBookings(fullBookings);
        } else {
            _setHistoricBookings(fullBookings);
        }
        return errorMsg;
    }

	/**
	 * Debug use: collects the ids of the given bookings.
	 * @param bookings the bookings to inspect
	 * @return the booking ids, or null if there are no bookings
	 */
	private ArrayList<Long> _getDebugBookingIds(ArrayList<Booking> bookings) {
		ArrayList<Long> ids = null;
		if (bookings != null && bookings.size() > 0) {
			ids = new ArrayList<Long>(bookings.size());
			for (Booking b : bookings) {
				ids.add(b.getId());
			}
		}
		return ids;
	}

	/**
	 * The last argument asks for historic details when the booking is no longer alive.
	 */
	private Booking _fetchCompleteBookingFromServer(Booking remoteBooking, Context ctx, User u) throws Exception {
        return bookingManager.getBookingDetails(ctx, u, remoteBooking, remoteBooking.getId(), true, !remoteBooking.isAlive());
	}

	/**
	 * Copies server-owned fields onto the local object, so anything holding that object sees the
	 * update; pickup, destination, passenger and comments are left as they were, and the sync time
	 * is stamped.
	 */
	private Booking _mergeBooking(Booking remoteBooking, Booking localBooking) {
        localBooking.setState(remoteBooking.getState());
		localBooking.setDispatchStatus(remoteBooking.getDispatchStatus());
		localBooking.setExternalFleetId(remoteBooking.getExternalFleetId());
		localBooking.setExternalBookingId(remoteBooking.getExternalBookingId());
		localBooking.setPhoneNumberSupplier(remoteBooking.getPhoneNumberSupplier());
        localBooking.setPhoneNumberTaxiDriver(remoteBooking.getPhoneNumberTaxiDriver());
        localBooking.setPickupTimezoneName(remoteBooking.getPickupTimezoneName());
		localBooking.setAssignedCarDesc(remoteBooking.getAssignedCarDesc());
		localBooking.setServerPickupTS(remoteBooking.getServerPickupTS());
        localBooking.setPriceStr(remoteBooking.getPriceStr());
        localBooking.setPaymentMethodDescription(remoteBooking.getPaymentMethodDescription());
        localBooking.setFormattedPickupTime(remoteBooking.getFormattedPickupTime());
        localBooking.setPickupDescription(remoteBooking.getPickupDescription());
		localBooking.setStatusText(remoteBooking.getStatusText());
        localBooking.setProductTypes(remoteBooking.getProductTypes());
        localBooking.setSelectedProductTypeId(remoteBooking.getSelectedProductTypeId());
        localBooking.setPaymentProfileId(remoteBooking.getPaymentProfileId());
        localBooking.setPaymentMethodIconURL(remoteBooking.getPaymentMethodIconURL());
        localBooking.setLastSyncTS(System.currentTimeMillis());

		return localBooking;
	}

	/**
	 * New bookings go to the front with no sort, so the newest stays first.
	 */
	private void _addToLastBookings(Booking booking) {
		synchronized(lastBookingsLock) {
			lastBookings.add(0, booking);
			try {
				persistenceManager.saveLastBookings(lastBookings);
			} catch (Exception e) {
				Debug.e("Error saving last bookings", e);
			}
		}
	}

    /**
     * The booking is inserted and the list re-sorted by pickup date before saving.
     */
    private void _addToActiveBookings(Booking booking) {
        synchronized(activeBookingsLock) {
            activeBookings.add(0, booking);
            Collections.sort(activeBookings, new BookingPickupDateComparator());
            try {
                persistenceManager.saveActiveBookings(activeBookings);
            } catch (Exception e) {
                Debug.e("Error saving active bookings", e);
            }
        }
    }

	private void _removeActiveBooking(Booking booking) {
		synchronized(activeBookingsLock) {
			activeBookings.remove(booking);
			try {
				persistenceManager.saveActiveBookings(activeBookings);
			} catch (Exception e) {
				Debug.e("Error saving active bookings", e);
			}
		}
	}

    private void _removeActiveParkingBooking(ParkingBooking booking) {
        synchronized(activeParkingBookingsLock) {
            activeParkingBookings.remove(booking);
            try {
                persistenceManager.saveActiveParkingBookings(activeParkingBookings);
            } catch (Exception e) {
                Debug.e("Error saving active parking bookings", e);
            }
        }
    }

    /**
     * Used by the online push handlers for bookings fetched from the server; appends, sorts by
     * pickup date and saves.
     */
    private void insertActiveBooking(Booking booking) {
        synchronized(activeBookingsLock) {
            activeBookings.add(booking);
            Collections.sort(activeBookings, new BookingPickupDateComparator());
            try {
                persistenceManager.saveActiveBookings(activeBookings);
            } catch (Exception e) {
                Debug.e("Error saving active bookings", e);
            }
        }
    }

    /**
     * Replaces an equal booking (by Booking.equals) or appends it, then sorts with
     * ByDateInverseBookingComparator and saves; a null list is created first.
     */
    private void _insertUpdateHistoricBooking(Booking booking) {
        synchronized(historicBookingsLock) {
            if (historicBookings == null) {
                historicBookings = new ArrayList<Booking>(1);
            }
            int idx = historicBookings.indexOf(booking);
            if (idx >= 0) {
                historicBookings.set(idx, booking);
            } else {
                historicBookings.add(booking);
            }
            Collections.sort(historicBookings, new ByDateInverseBookingComparator());
            try {
                persistenceManager.saveHistoricBookings(historicBookings);
            } catch (Exception e) {
                Debug.e("Error saving historic bookings", e);
            }
        }
    }


    /**
     * Legacy counterpart of insertActiveBooking, used when a push names a booking not in
     * lastBookings.
     */
    private void insertBooking(Booking booking) {
		synchronized(lastBookingsLock) {
			lastBookings.add(booking);
			Collections.sort(lastBookings, new ByDateInverseBookingComparator());
			try {
				persistenceManager.saveLastBookings(lastBookings);
			} catch (Exception e) {
				Debug.e("Error saving last bookings", e);
			}
		}
	}
	
	/**
	 * Clears in place so the list object and its lock stay the same; the argument itself is sorted
	 * before it is copied in.
	 */
	private void _setLastBookings(ArrayList<Booking> bookings) {
		synchronized(lastBookingsLock) {
			lastBookings.clear();
			if (bookings != null && bookings.size() > 0) {
				Collections.sort(bookings, new ByDateInverseBookingComparator());
				lastBookings.addAll(bookings);
			}
			try {
				persistenceManager.saveLastBookings(lastBookings);
			} catch (Exception e) {
				Debug.e("Error saving last bookings", e);
			}
		}
	}

    /**
     * Same in-place replacement for the active cache, sorted by pickup date after the copy.
     */
    private void _setActiveBookings(ArrayList<Booking> bookings) {
        synchronized(activeBookingsLock) {
            activeBookings.clear();
            if (bookings != null && bookings.size() > 0) {
                activeBookings.addAll(bookings);
                Collections.sort(activeBookings, new BookingPickupDateComparator());
            }
            try {
                persistenceManager.saveActiveBookings(activeBookings);
            } catch (Exception e) {
                Debug.e("Error saving active bookings", e);
            }
        }
    }

    /**
     * Used with null to clear the historic cache; the saved list is then empty.
     */
    private void _setHistoricBookings(ArrayList<Booking> bookings) {
        synchronized(historicBookingsLock) {
            historicBookings.clear();
            if (bookings != null && bookings.size() > 0) {
                Collections.sort(bookings, new ByDateInverseBookingComparator());
                historicBookings.addAll(bookings);
            }
            try {
                persistenceManager.saveHistoricBookings(historicBookings);
            } catch (Exception e) {
                Debug.e("Error saving historic bookings", e);
            }
        }
    }

    /**
     * Each removal uses Booking.equals, and the list is saved once after all removals.
     */
    private void _removeBookingsFromHistory(Collection<Booking> bookings) {
		if (bookings != null && bookings.size() > 0) {
			synchronized(lastBookingsLock) {
				for (Iterator<Booking> it=bookings.iterator(); it.hasNext(); ) {
					lastBookings.remove(it.next());
				}
				try {
					persistenceManager.saveLastBookings(lastBookings);
				} catch (Exception e) {
					Debug.e("Error saving last bookings", e);
				}
			}
		}
	}

    private void _removeActiveBookings(Collection<Booking> bookings) {
        if (bookings != null && bookings.size() > 0) {
            synchronized(activeBookingsLock) {
                for (Iterator<Booking> it=bookings.iterator(); it.hasNext(); ) {
                    activeBookings.remove(it.next());
                }
                try {
                    persistenceManager.saveActiveBookings(activeBookings);
                } catch (Exception e) {
                    Debug.e("Error saving active bookings", e);
                }
            }
        }
    }

    private void _removeHistoricBookings(Collection<Booking> bookings) {
        if (bookings != null && bookings.size() > 0) {
            synchronized(historicBookingsLock) {
                for (Iterator<Booking> it=bookings.iterator(); it.hasNext(); ) {
                    historicBookings.remove(it.next());
                }
                try {
                    persistenceManager.saveHistoricBookings(historicBookings);
                } catch (Exception e) {
                    Debug.e("Error saving historic bookings", e);
                }
            }
        }
    }

    /**
     * Fetches the booking's details, merges them into the given object, writes it back into a copy
     * of its cache at the same index and stores that copy. If the booking is in no cache, only the
     * merged object and the listener are updated. A failed fetch throws before anything changes.
     */
    public void syncBooking(Booking currentBooking) throws Exception {
        Booking remoteBooking = bookingManager.getBookingDetails(this, getCurrentUser(), currentBooking, currentBooking.getId(), true, !currentBooking.isAlive());
        _mergeBooking(remoteBooking, currentBooking);
        // Liveness is read after the merge, so a booking that just finished is looked up in the
        // historic cache.
        if (currentBooking.isAlive()) {
            ArrayList<Booking> activeBookings = getCachedActiveBookings();
            if (activeBookings != null && activeBookings.size() > 0) {
                int idx = activeBookings.indexOf(currentBooking);
                if (idx >= 0) {
                    activeBookings.set(idx, currentBooking);
                    _updateActiveBookingsCache(activeBookings);
                }
            }
        } else {
            ArrayList<Booking> historicBookings = getCachedHistoricBookings();
            if (historicBookings != null && historicBookings.size() > 0) {
                int idx = historicBookings.indexOf(currentBooking);
                if (idx >= 0) {
                    historicBookings.set(idx, currentBooking);
                    _setHistoricBookings(historicBookings);
                }
            }
        }
        // The listener gets the booking with a null message text.
        if (serviceListener != null) {
            serviceListener.onBookingUpdated(currentBooking, null);
        }
    }

    public GeoCoderResultEntry[] searchBookingClientPOIs(Context ctx, double lat, double lon, String query, boolean isOrigin, long bookingId) throws Exception {
		return bookingManager.searchPOIs(ctx, lat, lon, query, isOrigin, bookingId);
	}

    public void trackUsageScene(String name) {
        usageStatsManager.trackScene(name);
    }

    public void trackUsageEvent(String category, String action, String label) {
        usageStatsManager.trackEvent(category, action, label);
    }

    public void trackUsageEvent(String cat, String action, String desc, String origValue, String origin) {
        usageStatsManager.trackEvent(cat, action, desc, origValue, origin);
    }

    /**
     * Every error event goes to a fixed category, with the description and origin as labeled
     * values.
     */
    public void trackErrorEvent(String desc, String origin) {
        usageStatsManager.trackEvent("a-[ERROR]", "description", desc, "origin", origin);
    }

    public void trackUsageEvent(String msg) {
        usageStatsManager.trackEvent(msg);
    }

    private void _trackBookingClientError(String msg) {
		trackUsageEvent("Alert - Error", "Error", msg);
	}

    /**
     * One download task is scheduled per URL, named after it; if a task with that name already
     * exists, nothing happens and the listener is not registered.
     */
    public static void scheduleFileDownload(final String remoteURL, final RemoteFileDownloadedCallback listener, Context ctx) {
        String taskName = "fileDwld:" + remoteURL;
        ScheduleTask task = ScheduleManager.getTask(taskName);
        if (task == null) {
            try {
                task = new ScheduleTask(taskName, FileDownloadTask.class.getName(), 0, System.currentTimeMillis() + 60, 1000L * 120, null, ctx);
                task.setParams(FileDownloadTask.buildParams(remoteURL));
            } catch (Exception e) {
                Debug.e("Cannot schedule the file download task", e);
            }
            if (task != null) {
                ScheduleManager.addTask(task, ctx);
                if (listener != null) {
                    final ScheduleTask targetTask = task;
                    ScheduleManager.addTaskListener(new ScheduleListener() {
                        @Override
                        public void taskStarted(ScheduleTask task) {
                        }

                        @Override
                        public void taskEnded(ScheduleTask task) {
                            // The listener fires only for the task created here and only when its
                            // last result is null, which is how success is reported.
                            if (task == targetTask && task.getLastResult() == null) {
                                listener.onFileDownloadedOK(remoteURL);
                            }
                        }
                    });
                }
            }
        }
    }

	/**
	 * Computed once and then returned from the cached value.
	 */
	public boolean hasPhone() {
		if (hasPhone == null) {
			hasPhone = _hasPhone();
		}
		return hasPhone;
	}	
	
	private Boolean _hasPhone() {
		return Boolean.TRUE;
	}

	public RemoteFilesCache getRemoteFilesCache() {
		return RemoteFilesCache.getInstance(this);
	}

    /**
     * A null query returns every favorite; the result is always a new list, empty when nothing
     * matches.
     */
    public synchronized ArrayList<BookingAddress> getFavoriteAddress(String query) {
		synchronized(favoriteAddresses) {
			final ArrayList<BookingAddress> result = new ArrayList<BookingAddress>(favoriteAddresses.size());
			if (favoriteAddresses.size() > 0) {

				for (BookingAddress addr : favoriteAddresses) {
					if (query == null || addr.matchQuery(query)) {
						result.add(addr);
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Removes only the first favorite whose alias equals the given one, and saves only if
	 * something was removed; the alias must not be null.
	 */
	public synchronized void removeFavoriteAddress(String alias) {
		synchronized (favoriteAddresses) {
			boolean deleted = false;
			for (Iterator<BookingAddress> it=favoriteAddresses.iterator(); !deleted && it.hasNext(); ) {
				BookingAddress f = it.next();
				if (alias.equals(f.getAlias())) {
					it.remove();
					deleted = true;
				}
			}
			if (deleted) {
				try {
					persistenceManager.saveFavoriteAddresses(favoriteAddresses);
				} catch (Exception e) {
					Debug.e("Error saving fav addresses", e);
				}
			}
		}
	}
	
	/**
	 * Returns the stored instance equal to the given address, or null; a null address returns
	 * null.
	 */
	public BookingAddress isFavoriteAddress(BookingAddress address) {
		BookingAddress favAddr = null;
		if (address != null && favoriteAddresses != null) {
			synchronized(favoriteAddresses) {
				for (Iterator<BookingAddress> it=favoriteAddresses.iterator(); favAddr == null && it.hasNext(); ) {
					BookingAddress fa = it.next();
					if (address.equals(fa)) {
						favAddr = fa;
					}
				}
			}
		}
		return favAddr;
	}
	
	/**
	 * Compares trimmed aliases ignoring case, so "Home " matches "home"; notIncludeFav is matched
	 * by identity so an address checked against itself is not a clash.
	 */
	@SuppressLint("DefaultLocale") public boolean existsFavoriteAddress(String text, BookingAddress notIncludeFav) {
		synchronized (favoriteAddresses) {
			boolean exists = false;
			for (Iterator<BookingAddress> it=favoriteAddresses.iterator(); !exists && it.hasNext(); ) {
				BookingAddress favAdd = it.next();
				if (favAdd.getAlias() != null) {
					exists = favAdd.getAlias().trim().toUpperCase().equals(text.trim().toUpperCase());
					if (exists && notIncludeFav != null && favAdd == notIncludeFav) {
						exists = false;
					}
				}
			}
			return exists;
		}
	}

	/**
	 * Adds only an address with an alias, a description and coordinates whose alias no other
	 * favorite uses; a rejected address is dropped silently. existsFavoriteAddress takes the same
	 * monitor again, which Java allows on the same thread.
	 */
	public void addNewFavoriteAddress(BookingAddress newAddress) {
		synchronized (favoriteAddresses) {
			try {
				if (ValidationUtils.isNoEmpty(newAddress.getAlias()) && ValidationUtils.isNoEmpty(newAddress.getDesc())
						&& newAddress.hasCoords() && !existsFavoriteAddress(newAddress.getAlias(), newAddress)) {
					favoriteAddresses.add(newAddress);
					persistenceManager.saveFavoriteAddresses(favoriteAddresses);
				}
			} catch (Exception e) {
				Debug.e("Error adding new fav address", e);
			}
		}
	}

	public void saveFavoriteAddresses() {
		synchronized (favoriteAddresses) {
			try {
				persistenceManager.saveFavoriteAddresses(favoriteAddresses);
			} catch (Exception e) {
				Debug.e("Error saving fav address", e);
			}
		}
	}

	public void deleteFavoriteAddresses() {
		synchronized (favoriteAddresses) {
			favoriteAddresses.clear();
			try {
				persistenceManager.saveFavoriteAddresses(favoriteAddresses);
			} catch (Exception e) {
				Debug.e("Error deleting fav address", e);
			}
		}
	}

	/**
	 * Uploads a snapshot of the local favorites one by one through processAddFavAddress, which
	 * returns only after its callback has run; favorites that failed stay on the device.
	 */
	private void _uploadOldFavAddressesToServer() {
		usageStatsManager.trackEvent("Local fav addresses migration started");
		Iterator<BookingAddress> it = null;
		synchronized (favoriteAddresses) {
			it = new ArrayList<BookingAddress>(favoriteAddresses).iterator();
		}
		// A one-element array, because the anonymous callback can only change state that a final
		// variable points to.
		final int[] uploadedAddresses = {0};
		final ArrayList<BookingAddress> uploaded = new ArrayList<BookingAddress>();
		while (it.hasNext()) {
			final BookingAddress address = it.next();
			FavAddress newAddress = new FavAddress();
			newAddress.setAddress(address.getDesc());
			newAddress.setAlias(address.getAlias());
			newAddress.setLon(address.getLongitude());
			newAddress.setLat(address.getLatitude());
			AddFavAddressProcessCallback callback = new AddFavAddressProcessCallback() {
				@Override
				public void onFavAddedOK() {
					uploadedAddresses[0]++;
					uploaded.add(address);
				}

				@Override
				public void onFavAddError(String errorMsg) {
                    //DO_NOTHING
				}
			};
			processAddFavAddress(callback, this, newAddress);
		}
		// Only the favorites whose upload succeeded are removed locally.
		if (uploadedAddresses[0] > 0) {
			usageStatsManager.trackEvent("[SUCCESS] - Local fav addresses uploaded");
			synchronized (favoriteAddresses) {
				favoriteAddresses.removeAll(uploaded);
				saveFavoriteAddresses();
			}
		}
	}

	/**
	 * Reads the server-side favorites held by the user. An empty query returns the whole array;
	 * otherwise only matches are returned. Null when there is no user, no favorites or no match.
	 */
	public FavAddress[] getFavAddress(String query) {
        User u = getCurrentUser();
        if (u != null) {
            FavAddress[] addresses = u.getFavAddresses();
            if (addresses != null) {
                if (StringUtils.isEmpty(query)) {
                    return addresses;
                } else {
                    ArrayList<FavAddress> filteredFavs = new ArrayList<FavAddress>(3);
                    for (FavAddress a : addresses) {
                        if (a.match(query)) {
                            filteredFavs.add(a);
                        }
                    }
                    if (filteredFavs.size() > 0) {
                        return filteredFavs.toArray(new FavAddress[filteredFavs.size()]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same alias rule as existsFavoriteAddress, but the entry to ignore is the favorite behind the
     * given geocoder result, compared by identity.
     */
    public boolean existsFavAddress(String text, GeoCoderResultEntry ignore) {
        boolean exists = false;

        FavAddress[] favs = getFavAddress(null);
        if (favs != null && favs.length > 0) {
            for (int i=0; !exists && i<favs.length; i++) {
                FavAddress f = favs[i];
                if (f.getAlias() != null) {
                    exists = f.getAlias().trim().toUpperCase().equals(text.trim().toUpperCase());
                    if (exists && ignore != null && f == ignore.getFavAddress()) {
                        exists = false;
                    }
                }
            }
        }
        return exists;
    }

	/**
	 * Gathers addresses from active bookings first, then historic ones, up to 32 when searching
	 * and 6 otherwise; the set removes duplicates by equals, and the result is sorted, or null
	 * when empty.
	 */
	public ArrayList<BookingAddress> getRecentlyUsedAddresses(String query) {
		HashSet<BookingAddress> addresses = new HashSet<BookingAddress>();
		boolean isQuery = ValidationUtils.isNoEmpty(query);
		if (!isQuery) {
			query = null;
		}
		int max = isQuery ? 32: 6;
        _getAddressesFromBookings(query, getCachedActiveBookings(), addresses, max);
        _getAddressesFromBookings(query, getCachedHistoricBookings(), addresses, max);
		ArrayList<BookingAddress> addressesList = addresses != null && addresses.size() > 0 ? new ArrayList<BookingAddress>(addresses) : null;
		if (addressesList != null && addressesList.size() > 1) {
			Collections.sort(addressesList, new ByAddressComparator());
		}
		return addressesList;
	}

	/**
	 * The cap is checked before each pickup and each destination. Example with max 6: when the
	 * pickup makes the set reach 6, that booking's destination is skipped and the loop ends.
	 */
	private void _getAddressesFromBookings(String query, ArrayList<Booking> bookings, HashSet<BookingAddress> addresses, int max) {
        if (bookings != null && bookings.size() > 0) {
            for (Iterator<Booking> it=bookings.iterator(); addresses.size() < max && it.hasNext(); ) {
                Booking b = it.next();
                if (b.getPickup() != null) {
                    if (query == null) {
                        addresses.add(b.getPickup());
                    } else if (b.getPickup().matchQuery(query)) {
                        addresses.add(b.getPickup());
                    }
                }
                if (b.getDestination() != null && addresses.size() < max) {
                    if (query == null) {
                        addresses.add(b.getDestination());
                    } else if (b.getDestination().matchQuery(query)) {
                        addresses.add(b.getDestination());
                    }
                }
            }
        }
    }

	/**
	 * Reports false before initialization has created the persistence manager.
	 */
	public boolean isFirstAppUse() {
		return persistenceManager == null ? false : persistenceManager.isFirstAppUse();
	}
	
	public void setFirstAppUse(boolean value) {
		persistenceManager.setFirstAppUse(value);
	}

	/**
	 * Before initialization an empty list is returned instead of the stored messages.
	 */
	public ArrayList<PendingToReadTextMessage> getUnreadMessages() {
		return persistenceManager != null ? persistenceManager.loadPendingToReadTextMessages() : new ArrayList<PendingToReadTextMessage>(0);
	}

	/**
	 * Passing null clears the stored pending messages.
	 */
	public void resetUnreadMessages() {
		persistenceManager.savePendingToReadTextMessages(null);
	}

    /**
     * The callback is always called, with null when the request fails.
     */
    public void requestTaxiLocation(Booking currentBooking, TrackingTaxiCallback callback) {
        Location l = null;
        try {
            l = bookingManager.requestTaxiLocation(currentBooking, this);
        } catch (Exception e) {
            Debug.e("ControllerService.requestTaxiLocation: Error requesting assigned cab location", e);
        }
        callback.onTaxiLocation(l);
    }

    /**
     * Needs a live booking with a positive external fleet id and a non-empty external booking id.
     */
    public boolean isTaxiTrackingAvailable(Booking booking) {
        return (booking != null && booking.isAlive()
                && booking.getExternalFleetId() > 0 && ValidationUtils.isNoEmpty(booking.getExternalBookingId()));
    }

	public void requestETA(double latPickup, double lonPickup, double latDestination, double lonDestination, ETACallback callback) {
		getGeoCoderManager().addETARequest(latPickup, lonPickup, latDestination, lonDestination, callback);
	}

	/**
	 * Falls back to "es" when the configured code is empty.
	 */
	public String getFleetLangCode() {
		String code = getString(R.string.custom_fleet_lang);
		return code == null || code.length() == 0 ? "es" : code;
	}

    /**
     * When Play Services is unavailable, the listener gets the result code and whether the user
     * can fix it.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resCode != ConnectionResult.SUCCESS) {
            boolean recover = apiAvailability.isUserResolvableError(resCode);
            if (serviceListener != null) {
                serviceListener.onPlayServicesError(resCode, recover);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs in the background. The registration id is updated on the user object only when the
     * token changed, and the server is told using the session token. The user is persisted only if
     * the server accepted the update and that user is still current, so a logout in between is not
     * undone. Intercom gets the token either way.
     */
    private void _registerGCMInBackground(final User user) {
        if (user != null) {
            final Context ctx = this;

            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String prevGCMId = user.getGCMRegistrationId();
                        String senderId = ctx.getString(R.string.custom_gcm_senderID);
                        if (ValidationUtils.isNoEmpty(senderId) && checkPlayServices()) {
                            InstanceID instanceID = InstanceID.getInstance(ctx);
                            String newGCMId = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                            if (!ComparationUtils.equalStrings(prevGCMId, newGCMId)) {
                                user.setGCMRegistrationId(newGCMId);

                                boolean remoteOK = processUpdateUserData(ctx, user, null);

                                if (remoteOK && getCurrentUser() == user) {
                                    persistenceManager.saveCurrentUser(user);
                                }
                            }

                            if (intercomManager != null) {
                                intercomManager.onGCMRegistration(getApplication(), newGCMId);
                            }
                        }
                    } catch (Exception e) {
                        Debug.e("Error registering for GCM", e);
                    }
                }
            });
        }
    }

    /**
     * Deletes this app instance's token for the sender; errors are only logged.
     */
    private void _unregisterGCM() {
        String senderId = getString(R.string.custom_gcm_senderID);
        if (ValidationUtils.isNoEmpty(senderId)) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                Debug.e("Error unregistering GCM", e);
            }
        }
    }

    /**
     * The online path needs a working service with its persistence manager; otherwise the offline
     * path builds its own managers. The V2 variants work on the active and historic lists, the
     * others on lastBookings.
     */
    private void _ext_processGCMBookingStateUpdate(ControllerService ctx, long bookingId, int state, int dspstatus, String msg) {
        if (serviceStatus == STATUS_WORKING && persistenceManager != null) {
            if (AppCustomization.get(ctx).useBookingsAPIV2()) {
                _ext_processGCMBookingStateUpdateOnline2(ctx, bookingId, state, dspstatus, msg);
            } else {
                _ext_processGCMBookingStateUpdateOnline(ctx, bookingId, state, dspstatus, msg);
            }
        } else {
            if (AppCustomization.get(ctx).useBookingsAPIV2()) {
                _ext_processGCMBookingStateUpdateOffline2(ctx, bookingId, state, dspstatus, msg);
            } else {
                _ext_processGCMBookingStateUpdateOffline(ctx, bookingId, state, dspstatus, msg);
            }
        }
    }

    /**
     * Same online or offline choice as for state updates.
     */
    private void _ext_processGCMTextMessage(ControllerService ctx, String msg, final long idBooking) {
		if (serviceStatus == STATUS_WORKING && persistenceManager != null) {
			_ext_processGCMTextMessageOnline(ctx, msg, idBooking);
		} else {
			_ext_processGCMTextMessageOffline(ctx, msg, idBooking);
		}
	}

	/**
	 * In the background the message is stored as pending for 1000 * 60 * 5 = 300,000 ms and shown
	 * as a notification; in the foreground the phone vibrates and the listener receives the text.
	 * Empty messages are ignored.
	 */
	private void _ext_processGCMTextMessageOnline(final ControllerService controllerService, final String msg, final long idBooking) {
		if (ValidationUtils.isNoEmpty(msg)) {
			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {

					if (isAppInBackground()) {
						_ext_insert_TextMessagePendingToRead(persistenceManager, msg, 1000 * 60 * 5 /*5min*/);
						String title = getString(R.string.notifications_gcmTextMessage_title);
						_ext_notifyExternalTextMessage(controllerService, title, msg);
					} else {
						vibratorManager.playNotificationPattern();
						serviceListener.onTextMessageReceived(msg);
					}
				}
			});
		}
	}

	/**
	 * Uses its own persistence manager because the service's may not exist; the wake lock keeps
	 * the device awake while the message is stored and notified.
	 */
	private void _ext_processGCMTextMessageOffline(final ControllerService controllerService, final String msg, final long idBooking) {
		if (ValidationUtils.isNoEmpty(msg)) {
			AsyncUtils.execute(new Runnable() {

				@Override
				public void run() {

					enableWakeLock();

					try {
						PersistenceManager pm = new PersistenceManager();
						pm.init(controllerService);
						_ext_insert_TextMessagePendingToRead(pm, msg, 1000 * 60 * 5 /*5min*/);
						pm.close();

						String title = getString(R.string.notifications_gcmTextMessage_title);
						_ext_notifyExternalTextMessage(controllerService, title, msg);
					} finally {
						disableWakeLock();
					}

					// A service started only for this push stops itself once done.
					if (serviceStatus != STATUS_WORKING) {
						stopSelf();
					}
				}
			});
		}
	}


	/**
	 * Loads, appends and saves the whole pending list; each entry keeps its creation time and
	 * validity.
	 */
	private void _ext_insert_TextMessagePendingToRead(PersistenceManager pm, String msg, long validitMS) {
		ArrayList<PendingToReadTextMessage> tosave = pm.loadPendingToReadTextMessages();
		tosave.add(new PendingToReadTextMessage(System.currentTimeMillis(), msg, validitMS));
		pm.savePendingToReadTextMessages(tosave);
	}

	private void _ext_notifyExternalTextMessage(final Context context, String title, String msg) {
		// prepare intent which is triggered if the notification is selected
		long when = System.currentTimeMillis();
        final AppCustomization appCustomization = AppCustomization.get(context);
		Intent intent = new Intent(context, appCustomization.getMainActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 is shared by all text notifications, and FLAG_UPDATE_CURRENT updates the
		// existing pending intent instead of creating another.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		builder.setWhen(when);
		builder.setContentIntent(pIntent);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		builder.setSmallIcon(R.drawable.ic_stat_notif);
		// A failure to decode the large icon is ignored and the notification is posted without it.
		try {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		} catch (Exception e) {

		}
        Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.notify(NOTIF_ID_MESSAGE, notification);
		}
	}

    /**
     * Finds the pushed booking in lastBookings. An unknown booking is fetched in full and
     * inserted; a known one is refreshed from the server. If a booking results, the list is saved
     * and the user is told by notification or through the listener.
     */
    private void _ext_processGCMBookingStateUpdateOnline(final ControllerService controllerService, final long bookingId, final int state, final int dspstatus, final String msg) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                Booking b = null;
                if (lastBookings != null) {
                    synchronized(lastBookingsLock) {
                        for (Iterator<Booking> it = lastBookings.iterator(); b == null && it.hasNext(); ) {
                            b = it.next();
                            if (b.getId() != bookingId) {
                                b = null;
                            }
                        }
                    }
                } else {
                    lastBookings = new ArrayList<Booking>(0);
                }
                if (b == null) {
                    Debug.w("Received state update for a non local booking");
                    try {
                        b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), null, bookingId, true, false);
                        if (b != null) {
                            controllerService.insertBooking(b);
                        }
                    } catch (Exception e) {
                        Debug.e("Received state update for a non local booking, but cannot download de server booking", e);
                    }
                } else {
                    try {
                        b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), b, bookingId, false, false);
                    } catch (Exception e) {
                        Debug.e("Received state update for local booking, but cannot refresh it from the server", e);
                    }
                }

                // The pushed message wins when present; otherwise the text comes from the
                // booking's new state.
                if (b != null) {
                    synchronized(lastBookingsLock) {
                        try {
                            persistenceManager.saveLastBookings(lastBookings);
                        } catch (Exception e) {
                            Debug.e("Error saving updated booking", e);
                        }
                    }

                    if (isAppInBackground()) {
                        String title = getString(R.string.notifications_bookingStateUpdated_title);
                        String text = ValidationUtils.isEmpty(msg) ? __getBookingStateNotificationText(b, controllerService) : msg;
                        _ext_notifyExternalBookingUpdated(controllerService, title, text, b.getId());
                    } else {
                        String text = ValidationUtils.isEmpty(msg) ? __getBookingStateNotificationText(b, controllerService) : msg;
                        vibratorManager.playNotificationPattern();
                        serviceListener.onBookingUpdated(b, text);
                    }
                } else {
                    Debug.i("ControllerService._ext_processGCMBookingStateUpdate: Booking not found");
                }
            }
        });
    }

    /**
     * Liveness comes from the pushed state and, after a fetch, from the fetched booking, so the
     * server has the last word. A live booking is fetched or refreshed and kept in the active
     * list. A finished one is refreshed as historic, moved from active to historic, or looked up
     * and updated in the historic list. Example: a cancel push for active booking 42 moves it to
     * the historic list and notifies.
     */
    private void _ext_processGCMBookingStateUpdateOnline2(final ControllerService controllerService, final long bookingId, final int state, final int dspstatus, final String msg) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                boolean isStillAlive = Booking.isAlive(state);
                Booking b = null;
                if (activeBookings != null) {
                    synchronized(activeBookingsLock) {
                        for (Iterator<Booking> it = activeBookings.iterator(); b == null && it.hasNext(); ) {
                            b = it.next();
                            if (b.getId() != bookingId) {
                                b = null;
                            }
                        }
                    }
                } else {
                    activeBookings = new ArrayList<Booking>(0);
                }
                // A live booking not in the active list is fetched in full and inserted; a known
                // one is refreshed in place.
                if (isStillAlive) {
                    if (b == null) {
                        Debug.w("Received state update for a non local booking");
                        try {
                            b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), null, bookingId, true, false);
                            if (b != null) {
                                controllerService.insertActiveBooking(b);
                            }
                        } catch (Exception e) {
                            Debug.e("Received state update for a non local booking, but cannot download de server booking", e);
                        }
                    } else {
                        try {
                            b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), b, bookingId, false, false);
                        } catch (Exception e) {
                            Debug.e("Received state update for local booking, but cannot refresh it from the server", e);
                        }
                    }
                    if (b != null) {
                        isStillAlive = Booking.isAlive(b.getState());
                    }
                }

                // When the state is live but no booking could be found or fetched, both branches
                // are skipped and only "not found" is logged.
                if (b != null && isStillAlive) {
                    synchronized (activeBookingsLock) {
                        try {
                            persistenceManager.saveActiveBookings(activeBookings);
                        } catch (Exception e) {
                            Debug.e("Error saving updated booking", e);
                        }
                    }
                } else if (!isStillAlive) {
                    if (b != null) {
                        try {
                            // A failed historic refresh leaves the active object as it was, and it
                            // is still moved to the historic list.
                            b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), b, bookingId, false, !isStillAlive);
                        } catch (Exception e) {
                            Debug.e("Received state update for local booking, but cannot refresh it from the server", e);
                        }
                        _removeActiveBooking(b);
                        _insertUpdateHistoricBooking(b);
                    } else {
                        // A finished booking that was not active is looked up in the historic
                        // list; if refreshing it fails, the stored historic copy is used.
                        Booking hb = null;
                        if (historicBookings != null) {
                            synchronized(historicBookingsLock) {
                                for (Iterator<Booking> it = historicBookings.iterator(); hb == null && it.hasNext(); ) {
                                    hb = it.next();
                                    if (hb.getId() != bookingId) {
                                        hb = null;
                                    }
                                }
                            }
                        }
                        if (hb == null) {
                            Debug.w("Received state update for a non local historic booking");
                            try {
                                b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), null, bookingId, true, true);
                            } catch (Exception e) {
                                Debug.e("Received state update for a non local hist booking, but cannot download de server booking", e);
                            }
                        } else {
                            try {
                                b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), hb, bookingId, false, true);
                            } catch (Exception e) {
                                Debug.e("Received state update for local booking, but cannot refresh it from the server", e);
                                b = hb;
                            }
                        }
                        if (b != null) {
                            _insertUpdateHistoricBooking(b);
                        }
                    }
                } else {
                    Debug.i("ControllerService._ext_processGCMBookingStateUpdate: Booking not found");
                }
                if (b != null) {
                    if (isAppInBackground()) {
                        String title = getString(R.string.notifications_bookingStateUpdated_title);
                        String text = ValidationUtils.isEmpty(msg) ? __getBookingStateNotificationText(b, controllerService) : msg;
                        _ext_notifyExternalBookingUpdated(controllerService, title, text, b.getId());
                    } else {
                        String text = ValidationUtils.isEmpty(msg) ? __getBookingStateNotificationText(b, controllerService) : msg;
                        vibratorManager.playNotificationPattern();
                        serviceListener.onBookingUpdated(b, text);
                    }
                }
            }
        });
    }

    /**
     * Offline legacy path: loads the session into the service fields and reads lastBookings from
     * storage. It fetches or refreshes the booking with its own booking manager, saves the list
     * and notifies only when the state extra was present. A wake lock is held throughout and the
     * service stops itself afterwards if it is not working.
     */
    private void _ext_processGCMBookingStateUpdateOffline(final ControllerService controllerService, final long bookingId, final int state, final int dspstatus, final String msg) {
        AsyncUtils.execute(new Runnable() {

            @Override
            public void run() {

                enableWakeLock();
                try {
                    PersistenceManager pm = new PersistenceManager();
                    pm.init(controllerService);
                    _ext_basicInitControllerService(controllerService, pm);

                    ArrayList<Booking> bookings = null;
                    try {
                        bookings = pm.loadLastBookings();
                    } catch (Throwable e2) {
                        Debug.e("Error loading bookings", e2);
                    }
                    User u = null;
                    try {
                        u = pm.loadCurrentUser();
                    } catch (Throwable e) {
                        Debug.e("Error loading currentUser", e);
                    }
                    Booking b = null;
                    if (bookings != null && bookings.size() > 0) {
                        for (Iterator<Booking> it = bookings.iterator(); b == null && it.hasNext(); ) {
                            b = it.next();
                            if (b.getId() != bookingId) {
                                b = null;
                            }
                        }
                    }
                    // The usage stats manager is counted in and out around the network calls, so a
                    // manager created for this push is closed when the last handler finishes.
                    controllerService._ext_initUsageStatsManager();
                    if (b == null) {
                        Debug.w("Received state update for a non local booking (offline)");
                        try {
                            BookingManager bm = new BookingManager();
                            bm.init(controllerService);
                            b = bm.getBookingDetails(controllerService, u, null, bookingId, true, false);
                            bm.close();
                            if (b != null) {
                                if (bookings == null) {
                                    bookings = new ArrayList<Booking>(1);
                                }
                                bookings.add(b);
                                Collections.sort(bookings, new ByDateInverseBookingComparator());
                                pm.saveLastBookings(bookings);
                            }
                        } catch (Exception e) {
                            Debug.e("Received state update for a non local booking (offline), but cannot download de server booking", e);
                        }
                    } else {
                        try {
                            BookingManager bm = new BookingManager();
                            bm.init(controllerService);
                            b = bm.getBookingDetails(controllerService, u, b, bookingId, false, false);
                            bm.close();
                        } catch (Exception e) {
                            Debug.e("Received state update for a local booking (offline), but cannot refresh its data from the server", e);
                        }
                    }
                    controllerService._ext_closeUsageStatsManager();
                    if (b != null) {
                        try {
                            pm.saveLastBookings(bookings);
                        } catch (Exception e) {
                            Debug.e("Error saving updated booking", e);
                        }
                        // A state of -1 means the push had no state extra, and no notification is
                        // posted.
                        if (state != -1) {
                            String title = getString(R.string.notifications_bookingStateUpdated_title);
                            String text = ValidationUtils.isEmpty(msg) ? __getBookingStateNotificationText(b, controllerService) : msg;
                            _ext_notifyExternalBookingUpdated(controllerService, title, text, b.getId());
                        }
                    } else {
                        Debug.i("ControllerService._ext_processGCMBookingStateUpdate: Booking not found");
                    }
                    pm.close();

                } finally {
                    disableWakeLock();
                }

                if (serviceStatus != STATUS_WORKING) {
                    stopSelf();
                }
            }
        });
    }

    /**
     * Offline V2 path: same live/finished logic as the online V2 handler, but on lists loaded from
     * and saved to its own persistence manager, with a separate booking manager for each server
     * call.
     */
    private void _ext_processGCMBookingStateUpdateOffline2(final ControllerService controllerService, final long bookingId, final int state, final int dspstatus, final String msg) {
        AsyncUtils.execute(new Runnable() {

            @Override
            public void run() {
                Booking b = null;

                enableWakeLock();

                try {
                    PersistenceManager pm = new PersistenceManager();
                    pm.init(controllerService);
                    _ext_basicInitControllerService(controllerService, pm);

                    ArrayList<Booking> activeList = null;
                    try {
                        activeList = pm.loadActiveBookings();
                    } catch (Throwable e) {
                        Debug.e("Error loading bookings", e);
                    }
                    if (activeList == null) {
                        activeList = new ArrayList<Booking>(1);
                    }
                    User u = null;
                    try {
                        u = pm.loadCurrentUser();
                    } catch (Throwable e) {
                        Debug.e("Error loading currentUser", e);
                    }
                    // Liveness starts from the pushed state and is recomputed from the fetched
                    // booking below.
                    boolean isStillAlive = Booking.isAlive(state);

                    for (Iterator<Booking> it = activeList.iterator(); b == null && it.hasNext(); ) {
                        b = it.next();
                        if (b.getId() != bookingId) {
                            b = null;
                        }
                    }
                    controllerService._ext_initUsageStatsManager();

                    if (isStillAlive) {
                        if (b == null) {
                            Debug.w("Received state update for a non local booking");
                            try {
                                BookingManager bm = new BookingManager();
                                bm.init(controllerService);
                                b = bm.getBookingDetails(controllerService, u, null, bookingId, true, false);
                                bm.close();
                                if (b != null) {
                                    activeList.add(b);
                                    // Active bookings added here are sorted with
                                    // ByDateInverseBookingComparator, while the in-memory cache
                                    // uses BookingPickupDateComparator.
                                    Collections.sort(activeList, new ByDateInverseBookingComparator());
                                    pm.saveActiveBookings(activeList);
                                }
                            } catch (Exception e) {
                                Debug.e("Received state update for a non local booking (offline), but cannot download de server booking", e);
                            }
                        } else {
                            try {
                                BookingManager bm = new BookingManager();
                                bm.init(controllerService);
                                b = bm.getBookingDetails(controllerService, u, b, bookingId, false, false);
                                bm.close();
                            } catch (Exception e) {
                                Debug.e("Received state update for a local booking (offline), but cannot refresh its data from the server", e);
                            }
                        }
                        if (b != null) {
                            isStillAlive = Booking.isAlive(b.getState());
                        }
                    }

                    if (b != null && isStillAlive) {
                        try {
                            pm.saveActiveBookings(activeList);
                        } catch (Exception e) {
                            Debug.e("Error saving updated booking", e);
                        }
                    } else if (!isStillAlive) {
                        if (b != null) {
                            try {
                                BookingManager bm = new BookingManager();
                                bm.init(controllerService);
                                b = bm.getBookingDetails(controllerService, u, b, bookingId, false, !isStillAlive);
                                bm.close();
                            } catch (Exception e) {
                                Debug.e("Received state update for a local booking (offline), but cannot refresh its data from the server", e);
                            }
                            // The finished booking is removed from the stored active list, which
                            // is saved before the booking goes into the historic list.
                            activeList.remove(b);
                            try {
                                pm.saveActiveBookings(activeList);
                            } catch (Exception e) {
                                Debug.e("Error saving active bookings", e);
                            }
                            __ext_insertUpdateHistoricBooking(pm, b);
                        } else {
                            try {
                                // A finished booking that was not active is looked up in the
                                // stored historic list and refreshed, or fetched in full if it is
                                // absent.
                                ArrayList<Booking> bookings = pm.loadHistoricBookings();
                                Booking hb = null;
                                if (bookings != null) {
                                    for (Iterator<Booking> it = bookings.iterator(); hb == null && it.hasNext();) {
                                        hb = it.next();
                                        if (hb.getId() != bookingId) {
                                            hb = null;
                                        }
                                    }
                                }
                                b = hb;
                                BookingManager bm = new BookingManager();
                                bm.init(controllerService);
                                if (hb == null) {
                                    Debug.w("Received state update for a non local historic booking");
                                    try {
                                        b = bm.getBookingDetails(controllerService, u, null, bookingId, true, true);
                                    } catch (Exception e) {
                                        Debug.e("Received state update for a non local hist booking, but cannot download de server booking", e);
                                    }
                                } else {
                                    try {
                                        b = bm.getBookingDetails(controllerService, u, hb, bookingId, false, true);
                                    } catch (Exception e) {
                                        Debug.e("Received state update for local booking, but cannot refresh it from the server", e);
                                    }
                                }
                                bm.close();
                            } catch (Throwable e) {
                                // Any failure while loading or refreshing the historic booking
                                // drops it, so no historic update or notification follows.
                                b = null;
                                Debug.e("Error refreshing hist booking in bg", e);
                            }
                            if (b != null) {
                                __ext_insertUpdateHistoricBooking(pm, b);
                            }
                        }
                    } else {
                        Debug.i("ControllerService._ext_processGCMBookingStateUpdate: Booking not found");
                    }
                    controllerService._ext_closeUsageStatsManager();
                    if (b != null && state != -1) {
                        String title = getString(R.string.notifications_bookingStateUpdated_title);
                        String text = ValidationUtils.isEmpty(msg) ? __getBookingStateNotificationText(b, controllerService) : msg;
                        _ext_notifyExternalBookingUpdated(controllerService, title, text, b.getId());
                    }
                    pm.close();

                } finally {
                    disableWakeLock();
                }

                if (serviceStatus != STATUS_WORKING) {
                    stopSelf();
                }
            }
        });
    }

    /**
     * Storage-only counterpart of _insertUpdateHistoricBooking: replaces an equal booking or
     * appends it, sorts and saves; every failure is logged.
     */
    private void __ext_insertUpdateHistoricBooking(PersistenceManager pm, Booking b) {
        try {
            ArrayList<Booking> historicList = pm.loadHistoricBookings();

            if (historicList == null) {
                historicList = new ArrayList<Booking>(1);
            }
            int idx = historicList.indexOf(b);
            if (idx >= 0) {
                historicList.set(idx, b);
            } else {
                historicList.add(b);
            }
            Collections.sort(historicList, new ByDateInverseBookingComparator());
            try {
                pm.saveHistoricBookings(historicList);
            } catch (Exception e) {
                Debug.e("Error saving historic bookings", e);
            }
        } catch (Throwable e) {
            Debug.e("Error updating hist bookings", e);
        }
    }

    /**
     * Creates a manager only when the service has none and marks it external; only the external
     * manager is counted. When init created the manager, nothing is counted and closing does
     * nothing. Example: two overlapping handlers bring the count to 2, the first close to 1, and
     * the second close to 0, which closes the manager.
     */
    protected synchronized void _ext_initUsageStatsManager() {
        if (usageStatsManager == null) {
            usageStatsManager = new UsageStatsManager();
            usageStatsManager.init(this);
            extUsageStatsManager = usageStatsManager;
        }
        if (extUsageStatsManager != null) {
            extUsageStatsUsers++;
        }
    }

    protected synchronized void _ext_closeUsageStatsManager() {
        // Closes and forgets the external manager when the last user leaves; the service field is
        // cleared only if it still points to that manager.
        if (extUsageStatsManager != null && --extUsageStatsUsers == 0) {
            extUsageStatsManager.close();
            if (usageStatsManager == extUsageStatsManager) {
                usageStatsManager = null;
            }
            extUsageStatsManager = null;
        }
    }

    /**
     * Same online or offline and V2 or legacy choice as for state updates.
     */
    private void _ext_processGCMBookingTaxiTracking(ControllerService ctx, final long bookingId) {
        if (serviceStatus == STATUS_WORKING && persistenceManager != null) {
            if (AppCustomization.get(ctx).useBookingsAPIV2()) {
                _ext_processGCMBookingTaxiTrackingOnline2(ctx, bookingId);
            } else {
                _ext_processGCMBookingTaxiTrackingOnline(ctx, bookingId);
            }
        } else {
            if (AppCustomization.get(ctx).useBookingsAPIV2()) {
                _ext_processGCMBookingTaxiTrackingOffline2(ctx, bookingId);
            } else {
                _ext_processGCMBookingTaxiTrackingOffline(ctx, bookingId);
            }
        }
    }

    /**
     * Offline legacy path for a taxi-tracking push: finds or fetches the booking in the stored
     * lastBookings, saves the list and posts the tracking notification whenever a booking is found
     * or fetched.
     */
    private void _ext_processGCMBookingTaxiTrackingOffline(final ControllerService controllerService, final long bookingId) {
        AsyncUtils.execute(new Runnable() {

            @Override
            public void run() {

                enableWakeLock();

                try {
                    PersistenceManager pm = new PersistenceManager();
                    pm.init(controllerService);
                    _ext_basicInitControllerService(controllerService, pm);

                    ArrayList<Booking> bookings = null;
                    try {
                        bookings = pm.loadLastBookings();
                    } catch (Throwable e2) {
                        Debug.e("Error loading bookings", e2);
                    }
                    User u =null;
                    try {
                        u = pm.loadCurrentUser();
                    } catch (Throwable e) {
                        Debug.e("Error loading currentUser", e);
                    }
                    Booking b = null;
                    if (bookings != null && bookings.size() > 0) {
                        for (Iterator<Booking> it=bookings.iterator(); b == null && it.hasNext(); ) {
                            b = it.next();
                            if (b.getId() != bookingId) {
                                b = null;
                            }
                        }
                    }
                    controllerService._ext_initUsageStatsManager();
                    if (b == null) {
                        Debug.w("Received tracking available for a non local booking (offline)");
                        try {
                            BookingManager bm = new BookingManager();
                            bm.init(controllerService);
                            b = bm.getBookingDetails(controllerService, u, null, bookingId, true, false);
                            bm.close();
                            if (b != null) {
                                if (bookings == null) {
                                    bookings = new ArrayList<Booking>(1);
                                }
                                bookings.add(b);
                                Collections.sort(bookings, new ByDateInverseBookingComparator());
                                pm.saveLastBookings(bookings);
                            }
                        } catch (Exception e) {
                            Debug.e("Received tracking available for a non local booking (offline), but cannot download de server booking", e);
                        }
                    } else {
                        try {
                            BookingManager bm = new BookingManager();
                            bm.init(controllerService);
                            b = bm.getBookingDetails(controllerService, u, b, bookingId, false, false);
                            bm.close();
                        } catch (Exception e) {
                            Debug.e("Received tracking available for a local booking (offline), but cannot refresh its data from the server", e);
                        }
                    }
                    controllerService._ext_closeUsageStatsManager();
                    if (b != null) {
                        try {
                            pm.saveLastBookings(bookings);
                        } catch (Exception e) {
                            Debug.e("Error saving tracking available booking", e);
                        }

                        // The message string is formatted with the booking id.
                        String msg = getString(R.string.notifications_taxiTrackingAvailable_msg, b.getId());
                        String title = getString(R.string.notifications_taxiTrackingAvailable_title);

                        _ext_notifyExternalTaxiTrackingAvailable(controllerService, title, msg, b.getId());
                    } else {
                        Debug.i("ControllerService._ext_processGCMBookingTaxiTrackingOffline: Booking not found");
                    }
                    pm.close();

                } finally {
                    disableWakeLock();
                }

                if (serviceStatus != STATUS_WORKING) {
                    stopSelf();
                }
            }
        });
    }

    /**
     * Offline V2 path for a taxi-tracking push, working on the stored active list; unlike the
     * legacy offline path, any Throwable is caught and logged.
     */
    private void _ext_processGCMBookingTaxiTrackingOffline2(final ControllerService controllerService, final long bookingId) {
        AsyncUtils.execute(new Runnable() {

            @Override
            public void run() {

                enableWakeLock();

                try {
                    PersistenceManager pm = new PersistenceManager();
                    pm.init(controllerService);
                    _ext_basicInitControllerService(controllerService, pm);

                    ArrayList<Booking> activeBookings = null;
                    try {
                        activeBookings = pm.loadActiveBookings();
                    } catch (Throwable e2) {
                        Debug.e("Error loading bookings", e2);
                    }
                    User u = null;
                    try {
                        u = pm.loadCurrentUser();
                    } catch (Throwable e) {
                        Debug.e("Error loading currentUser", e);
                    }
                    Booking b = null;
                    if (activeBookings != null && activeBookings.size() > 0) {
                        for (Iterator<Booking> it=activeBookings.iterator(); b == null && it.hasNext(); ) {
                            b = it.next();
                            if (b.getId() != bookingId) {
                                b = null;
                            }
                        }
                    }
                    controllerService._ext_initUsageStatsManager();
                    if (b == null) {
                        Debug.w("Received tracking available for a non local booking (offline)");
                        try {
                            BookingManager bm = new BookingManager();
                            bm.init(controllerService);
                            b = bm.getBookingDetails(controllerService, u, null, bookingId, true, false);
                            bm.close();
                            if (b != null) {
                                if (activeBookings == null) {
                                    activeBookings = new ArrayList<Booking>(1);
                                }
                                activeBookings.add(b);
                                Collections.sort(activeBookings, new ByDateInverseBookingComparator());
                                pm.saveActiveBookings(activeBookings);
                            }
                        } catch (Exception e) {
                            Debug.e("Received tracking available for a non local booking (offline), but cannot download de server booking", e);
                        }
                    } else {
                        try {
                            BookingManager bm = new BookingManager();
                            bm.init(controllerService);
                            b = bm.getBookingDetails(controllerService, u, b, bookingId, false, false);
                            bm.close();
                        } catch (Exception e) {
                            Debug.e("Received tracking available for a local booking (offline), but cannot refresh its data from the server", e);
                        }
                    }
                    controllerService._ext_closeUsageStatsManager();
                    if (b != null) {
                        try {
                            pm.saveActiveBookings(activeBookings);
                        } catch (Exception e) {
                            Debug.e("Error saving tracking available booking", e);
                        }

                        String msg = getString(R.string.notifications_taxiTrackingAvailable_msg, b.getId());
                        String title = getString(R.string.notifications_taxiTrackingAvailable_title);

                        _ext_notifyExternalTaxiTrackingAvailable(controllerService, title, msg, b.getId());
                    } else {
                        Debug.i("ControllerService._ext_processGCMBookingTaxiTrackingOffline: Booking not found");
                    }
                    pm.close();

                } catch (Throwable e) {
                    // The finally below still releases the wake lock, and the service stops itself
                    // if it is not working.
                    Debug.e("Error _ext_processGCMBookingTaxiTrackingOffline2", e);
                } finally {
                    disableWakeLock();
                }
                if (serviceStatus != STATUS_WORKING) {
                    stopSelf();
                }
            }
        });
    }

    /**
     * The service's user, password and token fields are loaded from pm, because _asyncInit did
     * not fill them on this path. The persistence field is set to pm unless init provides one.
     */
    private void _ext_basicInitControllerService(final ControllerService controllerService, PersistenceManager pm) {
        if (controllerService.serviceStatus == STATUS_NOT_INITIALIZED || controllerService.persistenceManager == null) {
            controllerService.persistenceManager = pm;
        }
        // A failed user load keeps whatever user the service already held.
        try {
            controllerService.user = pm.loadCurrentUser();
        } catch (Throwable e) {
        }
        controllerService.userPass = pm.loadCurrentUserPass();
        controllerService.apiAuthToken = pm.loadCurrentUserAPIAuthToken();
    }

    /**
     * Online legacy path for a taxi-tracking push: finds or fetches the booking in lastBookings
     * and refreshes it. The user is told only if isTaxiTrackingAvailable confirms the fetched data
     * allows tracking.
     */
    private void _ext_processGCMBookingTaxiTrackingOnline(final ControllerService controllerService, final long bookingId) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                Booking b = null;
                if (lastBookings != null) {
                    synchronized(lastBookingsLock) {
                        for (Iterator<Booking> it=lastBookings.iterator(); b == null && it.hasNext(); ) {
                            b = it.next();
                            if (b.getId() != bookingId) {
                                b = null;
                            }
                        }
                    }
                } else {
                    lastBookings = new ArrayList<Booking>(0);
                }
                if (b == null) {
                    Debug.w("Received track avail for a non local booking");
                    try {
                        b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), null, bookingId, true, false);
                        if (b != null) {
                            controllerService.insertBooking(b);
                        }
                    } catch (Exception e) {
                        Debug.e("Received track avail for a non local booking, but cannot download de server booking", e);
                    }
                } else {
                    try {
                        b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), b, bookingId, false, false);
                    } catch (Exception e) {
                        Debug.e("Received track avail for local booking, but cannot refresh it from the server", e);
                    }
                }

                // Without a booking or without tracking data, nothing is saved and only a log line
                // is written.
                if (b != null && controllerService.isTaxiTrackingAvailable(b)) {
                    synchronized(lastBookingsLock) {
                        try {
                            persistenceManager.saveLastBookings(lastBookings);
                        } catch (Exception e) {
                            Debug.e("Error saving updated booking", e);
                        }
                    }

                    String msg = getString(R.string.notifications_taxiTrackingAvailable_msg, b.getId());
                    if (isAppInBackground()) {
                        String title = getString(R.string.notifications_taxiTrackingAvailable_title);
                        _ext_notifyExternalTaxiTrackingAvailable(controllerService, title, msg, b.getId());
                    } else {
                        vibratorManager.playNotificationPattern();
                        serviceListener.onTaxiTrackingAvailable(b, msg);
                    }
                } else {
                    Debug.i("ControllerService._ext_processGCMBookingTaxiTrackingOnline: Booking not found or tracking not available");
                }
            }
        });
    }

    /**
     * V2 counterpart of the online tracking handler, working on the active list and inserting
     * unknown bookings with insertActiveBooking.
     */
    private void _ext_processGCMBookingTaxiTrackingOnline2(final ControllerService controllerService, final long bookingId) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                Booking b = null;
                if (activeBookings != null) {
                    synchronized(activeBookingsLock) {
                        for (Iterator<Booking> it=activeBookings.iterator(); b == null && it.hasNext(); ) {
                            b = it.next();
                            if (b.getId() != bookingId) {
                                b = null;
                            }
                        }
                    }
                } else {
                    activeBookings = new ArrayList<Booking>(0);
                }
                if (b == null) {
                    Debug.w("Received track avail for a non local booking");
                    try {
                        b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), null, bookingId, true, false);
                        if (b != null) {
                            controllerService.insertActiveBooking(b);
                        }
                    } catch (Exception e) {
                        Debug.e("Received track avail for a non local booking, but cannot download de server booking", e);
                    }
                } else {
                    try {
                        b = bookingManager.getBookingDetails(controllerService, getCurrentUser(), b, bookingId, false, false);
                    } catch (Exception e) {
                        Debug.e("Received track avail for local booking, but cannot refresh it from the server", e);
                    }
                }

                if (b != null && controllerService.isTaxiTrackingAvailable(b)) {
                    synchronized(activeBookingsLock) {
                        try {
                            persistenceManager.saveActiveBookings(activeBookings);
                        } catch (Exception e) {
                            Debug.e("Error saving updated booking", e);
                        }
                    }
                    String msg = getString(R.string.notifications_taxiTrackingAvailable_msg, b.getId());
                    if (isAppInBackground()) {
                        String title = getString(R.string.notifications_taxiTrackingAvailable_title);
                        _ext_notifyExternalTaxiTrackingAvailable(controllerService, title, msg, b.getId());
                    } else {
                        vibratorManager.playNotificationPattern();
                        serviceListener.onTaxiTrackingAvailable(b, msg);
                    }
                } else {
                    Debug.i("ControllerService._ext_processGCMBookingTaxiTrackingOnline: Booking not found or tracking not available");
                }
            }
        });
    }

    // Notifications builder for state changes

    public static String __getBookingStateNotificationText(Booking b, Context ctx) {
        // Maps the four handled states to their labels; any other state falls back to the generic
        // title text.
        String stateLabel;
        switch (b.getState()) {
            case Booking.BOOKING_STATE_SENT:
                stateLabel = ctx.getString(R.string.notifications_bookingStateUpdated_sent);
                break;
            case Booking.BOOKING_STATE_CONFIRMED:
                stateLabel = ctx.getString(R.string.notifications_bookingStateUpdated_confirmed);
                break;
            case Booking.BOOKING_STATE_DONE:
                stateLabel = ctx.getString(R.string.notifications_bookingStateUpdated_done);
                break;
            case Booking.BOOKING_STATE_CANCELLED:
                stateLabel = ctx.getString(R.string.notifications_bookingStateUpdated_cancelled);
                break;
            default:
                stateLabel = ctx.getString(R.string.notifications_bookingStateUpdated_title);
                break;
        }
        return stateLabel;
    }

    /**
     * Opens the main activity with the booking id in the "bookingupdated" extra;
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent for the same request
     * code.
     */
    private static void _ext_notifyExternalBookingUpdated(final Context context, String title, String msg, long idBooking) {
        // prepare intent which is triggered if the notification is selected
        long when = System.currentTimeMillis();
        final AppCustomization appCustomization = AppCustomization.get(context);
        Intent intent = new Intent(context, appCustomization.getMainActivityClass());
        intent.putExtra("bookingupdated", idBooking);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // the booking id is used as request code and notification id
        int requestId = (int)idBooking;
        // The cast keeps only the low 32 bits of the id. Example: booking 42 uses 42, so a later
        // update for the same booking replaces its notification.
        PendingIntent pIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setWhen(when);
        builder.setContentIntent(pIntent);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.ic_stat_notif);
        try {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        } catch (Exception e) {

        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(requestId, notification);
        }
    }

    /**
     * Opens the main activity with the booking id in the "taxiTrackingAvail" extra.
     */
    protected void _ext_notifyExternalTaxiTrackingAvailable(final Context context, String title, String msg, long idBooking) {
        // prepare intent which is triggered if the notification is selected
        long when = System.currentTimeMillis();
        final AppCustomization appCustomization = AppCustomization.get(context);
        Intent intent = new Intent(context, appCustomization.getMainActivityClass());
        intent.putExtra("taxiTrackingAvail", idBooking);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // derived from the booking id so it does not clash with the state update notification
        int requestId = (int)(idBooking * 2);
        // Example: booking 42 gets request code and notification id 84; the product is computed in
        // long and then cast to int.
        PendingIntent pIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setWhen(when);
        builder.setContentIntent(pIntent);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.ic_stat_notif);
        try {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        } catch (Exception e) {

        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(requestId, notification);
        }
    }

    /**
     * Both methods pass straight through to the persistence manager, which must already exist.
     */
    public ArrayList<String> getBookingBreaksLastValues() {
        return persistenceManager.getBookingBreaksLastValues();
    }

    public void addToBookingBreakLastValues(ArrayList<String> values) {
        persistenceManager.addToBookingBreakLastValues(values);
    }

    /**
     * Syncs every cached booking that reports it needs a refresh; syncBooking itself updates the
     * cache and the listener, and the current cache is saved once more afterwards if any booking
     * needed refreshing. A failed refresh is logged and the loop goes on.
     */
    public void checkForBookingRefresh() {
        Collection<Booking> filteredBookings = null;
        boolean useBookingsV2 = AppCustomization.get(this).useBookingsAPIV2();
        // Iterates a copy, so the cache updates made by syncBooking do not disturb the loop.
        if (useBookingsV2) {
            filteredBookings = getCachedActiveBookings();
        } else {
            filteredBookings = getLastBookings();
        }
        if (filteredBookings != null) {
            boolean shouldSave = false;
            for (Booking b :filteredBookings) {
                if (b != null && b.needsToBeRefreshed()) {
                    shouldSave = true;
                    try {
                        syncBooking(b);
                    } catch (Exception e) {
                        Debug.e("Error refreshing booking " + b.getId(), e);
                    }
                }
            }
            if (shouldSave) {
                try {
                    if (useBookingsV2) {
                        persistenceManager.saveActiveBookings(getCachedActiveBookings());
                    } else {
                        persistenceManager.saveLastBookings(getLastBookings());
                    }
                } catch (Exception e) {
                    Debug.e("Error saving current bookings");
                }
            }
        }
    }

    public BookingBreakSearchableValue[] searchBookingBreakValues(BookingBreak bb, String query, boolean isOrigin) throws Exception {
        return bookingManager.searchBookingBreakValues(this, bb, query, isOrigin);
    }

    /**
     * Returns a clone or a filtered copy, never the stored list; null when the key is null, has no
     * entry or its list is empty.
     */
    public ArrayList<String> getRecentlyUsedSearchableBBreaksValues(String query, String bbreakKey) {
        ArrayList<String> values = null;
        if (bbreakKey != null) {
            synchronized (lruSearchableBBreakValuesLock) {
                ArrayList<String> orig = lruSearchableBBreakValues.get(bbreakKey);
                if (orig != null && orig.size() > 0) {
                    if (StringUtils.isEmpty(query)) {
                        values = (ArrayList<String>) orig.clone();
                    } else {
                        values = _filterRecentlyUsedSearchableBBreaksValues(orig, query);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Case-insensitive substring match; example: query "air" keeps "Airport T1".
     */
    private ArrayList<String> _filterRecentlyUsedSearchableBBreaksValues(ArrayList<String> values, String query) {
        ArrayList<String> filtered = new ArrayList<String>(values.size());
        Iterator<String> origIT = values.iterator();
        String upperQuery = query.toUpperCase();
        while (origIT.hasNext()) {
            String s = origIT.next();
            if (s.toUpperCase().indexOf(upperQuery) >= 0) {
                filtered.add(s);
            }
        }
        return filtered;
    }

    /**
     * Keeps up to five values per key, newest first; a value already present stays where it is.
     * Example: [e, d, c, b, a] plus f gives [f, e, d, c, b].
     */
    public void addRecentlyUsedSearchableBBreaksValue(String bbreakKey, String bbreakValue) {
        if (!StringUtils.isEmpty(bbreakKey) && !StringUtils.isEmpty(bbreakValue)) {
            synchronized (lruSearchableBBreakValuesLock) {
                ArrayList<String> values = lruSearchableBBreakValues.get(bbreakKey);
                if (values == null) {
                    values = new ArrayList<String>(2);
                    lruSearchableBBreakValues.put(bbreakKey, values);
                }
                if (!values.contains(bbreakValue)) {
                    values.add(0, bbreakValue);
                    if (values.size() > 5) {
                        values.remove(values.size() - 1);
                    }
                    _saveRecentlyUsedSearchableBBreaksValues();
                }
            }
        }
    }

    /**
     * Removing the last value also removes the key, so later lookups return null rather than an
     * empty list.
     */
    public void removeRecentlyUsedSearchableBBreaksValue(String bbreakKey, String bbreakValue) {
        if (!StringUtils.isEmpty(bbreakKey) && !StringUtils.isEmpty(bbreakValue)) {
            synchronized (lruSearchableBBreakValuesLock) {
                ArrayList<String> values = lruSearchableBBreakValues.get(bbreakKey);
                if (values != null) {
                    int idx = values.indexOf(bbreakValue);
                    if (idx >= 0) {
                        values.remove(idx);
                        if (values.size() == 0) {
                            lruSearchableBBreakValues.remove(bbreakKey);
                        }
                        _saveRecentlyUsedSearchableBBreaksValues();
                    }
                }
            }
        }
    }

    /**
     * Saves the whole map while holding its lock; errors are only logged.
     */
    private void _saveRecentlyUsedSearchableBBreaksValues() {
        synchronized (lruSearchableBBreakValuesLock) {
            try {
                persistenceManager.saveRecentlyUsedSearchableBBreaksValues(lruSearchableBBreakValues);
            } catch (Exception e) {
                Debug.e("Error saving LRU URL bbreak values", e);
            }
        }
    }

    /**
     * The listener is told only when the installed versionCode is lower than the server's current
     * version code; any error is logged as a warning.
     */
    public void checkForAppUpdates() {
        try {
            AppAvailableVersions versions = bookingManager.getAvailableAppVersions(this);
            if (versions != null) {
                if (serviceListener != null) {
                    int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                    if (currentVersion < versions.getCurrentVersionCode()) {
                        serviceListener.onAppUpdateAvailable(versions, currentVersion);
                    }
                }
            }
        } catch (Throwable e) {
            Debug.w("Error checking for app updates", e);
        }
    }

    /**
     * Sets the given booking only when there is no current booking, so an existing draft is never
     * replaced.
     */
    public void _restoreCurrentBooking(Booking booking) {
        if (currentBooking == null) {
            setCurrentBooking(booking);
        }
    }

}
