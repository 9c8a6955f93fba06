package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.ETACallback;
import com.caldalio.umabase.geo.ETAResult;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingCancellationProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.TrackingTaxiCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.DisplayUtils;
import com.caldalio.umabase.ui.util.MapMarker;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.GeoUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Scene used to track taxi on the map with taxi icon.
 */
public class TaxiTrackingScene extends Scene implements LocationSource, ILocationScene, TrackingTaxiCallback, OnMapReadyCallback, IBookingUpdateListenerScene, View.OnClickListener, BookingCancellationProcessCallback, ETACallback {

	// Inputs
	private volatile Booking booking;
	private ProgressDialog progressDialog;

	//
	private volatile Marker markerPickup;
	private volatile Marker markerTaxi;
	private volatile ArrayList<Marker> markers;
	private OnLocationChangedListener locationChangedListener;
	private boolean cameraInitialized;
	private MapView mapView;
	private GoogleMap map;
	private String phoneToCall;

	// Dynamic
	private Button btnCall;
	private Button btnCancel;
	private TextView txtEtaMinutes;
	private int taxiLocationErrorCount;
	private boolean anyTaxiLocationReceivedOk;
	private double lastLat,lastLon;

	// State
	volatile boolean closed = false;
	private TrackingTaxiTask trackingTaxiTask;
	private volatile Thread trackingTaxiThread;
	private boolean _keepTrackingTaxi;

	// --------------------------------------------------------- Constructors

	/**
	 * Creates a new instance of this class
	 * @param tuiController	TakseeUIController
	 * @param booking Booking to track. Can be null
	 */
	public TaxiTrackingScene(TakseeUIController tuiController, Booking booking) {
		super(tuiController, R.layout.scn_taxitracking, R.string.taxitracking_title, -1, -1, 0, false);

		this.booking=booking;
		markers = new ArrayList<Marker>(2);
		if (booking == null) {
			// No booking; this should not happen, but just in case show error
			_showTrackingNotAvailableErrorDialog();
		} else {
			// Initialize map
			mapView = (MapView)findViewById(R.id.taxitracking_map);
			// MapView needs the host's lifecycle calls forwarded to it; without onCreate and
			// onResume here the map is never created or drawn.
			mapView.onCreate(null);
			mapView.onResume();
			try {
				// A failure here is only logged; onMapReady initializes again and shows the error
				// if that also fails.
				MapsInitializer.initialize(getContext());
			} catch (Exception ex) {
				Debug.e("Error initializing map 1", ex);
			}
			// Capture when map is ready
			mapView.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap _map) {

		// Initialize control
		this.map = _map;
		// Stays false when the map is null or initialization throws, so none of the map
		// configuration below runs in those cases.
		boolean mapOk=false;

		// If map could not be initialized, show error
		if (map == null) {
			_processMapErrorOnSceneLoadCompleted();
		} else {
			// Initialize
			try {
				// Initialize the maps API
				MapsInitializer.initialize(getContext());
				mapOk=true;
			} catch (Exception ex) {
				Debug.e("GooglePlayServicesNotAvailable", ex);
				_processMapErrorOnSceneLoadCompleted();
			}
		}

		// Initialize buttons
		btnCall = (Button) findViewById(R.id.taxitracking_btn_call);
		btnCall.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.taxitracking_btn_cancel);
		btnCancel.setOnClickListener(this);

		// Initialize texts
		txtEtaMinutes = (TextView) findViewById(R.id.taxitracking_txt_eta);

		// Configure map
		if (mapOk) {
			// Activate location layer
			tuiController.requestUILocationTracking();
			map.setMyLocationEnabled(true);
			// The map's location dot is fed by this scene, via the listener handed over in
			// activate(), not by the map's own location provider.
			map.setLocationSource(this);

			// Configure some map settings
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setRotateGesturesEnabled(true);
			uiSettings.setTiltGesturesEnabled(true);

			// Set default bottom padding, used when positioning the camera over the markers
			map.setPadding(0, 0, 0, DisplayUtils.dp2px(getContext().getResources(), 95f));

			// Starts tracking pickup and taxi once scene is laid out. IMPORTANT: do this now that we have a map reference, to avoid adding the pickup marker to a null map.
			final ViewGroup root = (ViewGroup) findViewById(R.id.taxitracking_root);
			// Captured now and may be null; it is shown only after the layout pass below.
			final Location loc = tuiController.getLastLocation();
			final ViewTreeObserver vto = root.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Global layout fires on every layout pass. Removing the listener first makes
					// this block run once, so the pickup marker is not added again.
					vto.removeGlobalOnLayoutListener(this);

					// If we have a last known location, show current position now (after scene is created). Otherwise location updates will add it later.
					if (loc != null) {
						locationChanged(loc);
					}

					// Show pickup position
					BookingAddress pickup=booking.getPickup();
					if (pickup!=null && pickup.hasCoords()) {
						// addMapMarker also fits the camera over all markers, which sets
						// cameraInitialized.
						markerPickup=addMapMarker(new MapMarker(pickup.getLatitude(), pickup.getLongitude(), BitmapDescriptorFactory.fromResource(R.drawable.ic_location_trackingpickup), 1));

						// If camera is not initialized, move it to pickup. Otherwise leave as it is
						if (!cameraInitialized) {
							_moveCamera(pickup.getLatitude(), pickup.getLongitude(), false, false);
						}
					}
					// Start taxi tracking, unless the booking is no longer alive
					if (booking.isAlive()) {
						_startTaxiTracking();
					}
				}
			});
		}

		// Process booking data
		_showDynamicBookingData();

	}

	// ------------------------------------------------------- (Booking data)

	/**
	 * Shows dynamic data from the booking (the one contained in the screen, not the one injected)
	 */
	private void _showDynamicBookingData() {

		// Update buttons
		phoneToCall = null;
		// A booking that is not alive is treated as finished: buttons off, tracking stopped for
		// good.
		if (booking.isAlive()) {
			// Configure call button depending on phone availability
			if (ValidationUtils.isNoEmpty(booking.getPhoneNumberTaxiDriver())) {
				phoneToCall = booking.getPhoneNumberTaxiDriver();
			} else if (ValidationUtils.isNoEmpty(booking.getPhoneNumberSupplier())){
				// The supplier phone only enables calling; the number actually dialled comes from
				// the app customization.
				phoneToCall = tuiController.getAppCustomization().getBookingContactPhoneNumber(booking, tuiController.getContext());
			}

			// If no phone, no call button
			if (ValidationUtils.isNoEmpty(phoneToCall)) {
				btnCall.setEnabled(true);
			} else {
				btnCall.setEnabled(false);
			}
		} else {
			// Booking must have been completed or cancelled. Disable all buttons and stop tracking
			btnCall.setEnabled(false);
			btnCancel.setEnabled(false);
			txtEtaMinutes.setText("-");

			// Stop taxi tracking for good and show error
			_stopTaxiTracking(false);
			_showTrackingNotAvailableErrorDialog();
		}
	}

	/**
	 * Shows "taxi tracking not available" error dialog
	 */
	private void _showTrackingNotAvailableErrorDialog() {
	    final AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(getContext());
	    alertBuilder.setIcon(R.drawable.ic_dialog_error);
	    alertBuilder.setMessage(getString(R.string.taxitracking_error_trackingNotAvailable));
		alertBuilder.setNegativeButton(R.string.common_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.show();
	}

	// ---------------------------------------------- (Buttons click handling)

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Cancel is acted on only while the booking is alive.
		if (id == R.id.taxitracking_btn_cancel) {
			if (booking.isAlive()) {
				tuiController.trackUsageEvent("a-BookingDetail", "action", "cancel");
				_requestCancellation();
			}
		} else if (id == R.id.taxitracking_btn_call && ValidationUtils.isNoEmpty(phoneToCall)) {
			tuiController.requestDialPhone(phoneToCall);
		}
	}

	/**
	 * Shows confirmation dialog for booking cancellation action. Depending on the selected used action it will trigger booking cancellation or nothing.
	 */
	private void _requestCancellation() {
		// Inside the anonymous Runnable below, "this" would be the Runnable, not the scene.
		final TaxiTrackingScene callback=this;
		Runnable yesCallback = new Runnable() {
            public void run() {
                // Disabled once confirmed, so the request is not sent again while it is pending.
                btnCancel.setEnabled(false);
                // Runs on the UI thread from the confirmation. It is dismissed and cleared by
                // onBookingCancelledOK or onBookingCancellationError.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();
                // The cancellation request runs off the UI thread; its result comes back through
                // this scene's callbacks.
                AsyncUtils.execute(new Runnable() {
                    public void run() {
                        tuiController.processCancelBooking(callback, getContext(), booking, null);
                    }
                });
            }
		};
		tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.bookingdetails_cancellationConfirmation, R.string.common_yesProceed, R.string.common_no, yesCallback);
	}

	// ----------------------------------------------------------- (Map events)

	private void _processMapErrorOnSceneLoadCompleted() {

        final ViewGroup root = (ViewGroup) findViewById(R.id.taxitracking_root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
                // Removed first so the error is reported once, not on every layout pass.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    // Throws when Play Services is unavailable, which shows the Play Services
                    // error dialog instead. Returning normally means services are present, so only
                    // the map error toast is shown.
                    tuiController.areGooglePlayServicesAvailable();
                    tuiController.showToast(R.string.bookingmap_errorNoMap, true, 3);
                } catch (GooglePlayServicesNotAvailableException ex) {
                    GooglePlayServicesUtil.getErrorDialog(ex.errorCode, tuiController.getActivity(), 3).show();
                }
            }
        });
	}

	// --------------------------------------------- (TakseeScene implementation)

	@Override
	public void close() {
		// Set first so that a later resumeScene sends the user back instead of resuming.
		closed=true;

		tuiController.stopUILocationTracking();	// Stop listening for location changes in UI controller

		// false makes the stop permanent, so a resume cannot restart polling.
		_stopTaxiTracking(false);				// Stop tracking taxi

		if (map != null) {
			// Detached before the reference is dropped, so the map stops calling
			// activate/deactivate on this scene.
			map.setLocationSource(null);
			map.setMyLocationEnabled(false);
			map = null;
		}
		if (mapView != null) {
			ViewGroup root = (ViewGroup) findViewById(R.id.taxitracking_root);
			// The view is removed from the hierarchy before it is destroyed.
			root.removeView(mapView);
			mapView.onLowMemory();
			mapView.onDestroy();
			mapView=null;
		}
		System.gc();
	}

	@Override
	public void pauseScene() {
        super.pauseScene();
        tuiController.stopUILocationTracking();	// Stop listening for location changes in UI controller	
        // A temporary stop keeps _keepTrackingTaxi true, so resumeScene restarts polling.
        if (_keepTrackingTaxi) {
        	_stopTaxiTracking(_keepTrackingTaxi);	// Stop tracking taxi
        }
        if (mapView != null) {
        	mapView.onPause();
        }
	}

	@Override
	public void resumeScene() {
		if (closed) {
			// The screen has actually been closed so cannot resume. Go back to previous scene
			tuiController.backToPrevState();
		} else if (mapView != null) {
	        tuiController.requestUILocationTracking();	// Start listening for location changes in UI controller
			// Restarts only if tracking was not stopped for good.
			if (_keepTrackingTaxi) {
				_startTaxiTracking();
			}
			mapView.onResume();
		}
	}
	@Override
	public void onLowMemory() {
	   if (mapView != null) {
		   mapView.onLowMemory();
	   }
	}

	// ------------------------------------------------- (LocationSource members)

	/**
	 * Called when the user location changes
	 */
	public synchronized void locationChanged(Location location) {
		// Updates are dropped until the map has called activate. Synchronization with
		// activate/deactivate keeps the listener from being cleared between the check and the
		// call.
		if (location != null && locationChangedListener != null) {
			locationChangedListener.onLocationChanged(location);
		}
	}

	/**
	 * Moves the camera to the specified coordinates
	 * @param lat Latitude
	 * @param lon Longitude
	 * @param zoom True to zoom the camera
	 * @param animate True to animate the camera change
	 */
	private void _moveCamera(double lat, double lon, boolean zoom, boolean animate) {
		if (map!=null) {
			LatLng position = new LatLng(lat, lon);
			// The first move always uses the fixed zoom, whatever the zoom flag says. Later moves
			// honour the flag.
			if (cameraInitialized) {
				CameraUpdate cameraUpdate;
				if (zoom) {
					// Zoom 16.8, with bearing and tilt reset to 0.
					CameraPosition cameraPosition=new CameraPosition(position, 16.8f, 0f, 0f);
					cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
				} else {
					cameraUpdate=CameraUpdateFactory.newLatLng(position);
				}

				// Update camera
				if (animate) {
					map.animateCamera(cameraUpdate);
				} else {
					map.moveCamera(cameraUpdate);
				}
			} else {
				cameraInitialized=true;
				CameraPosition cameraPosition=new CameraPosition(position, 16.8f, 0f, 0f);
				CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
				if (animate) {
					map.animateCamera(cameraUpdate);
				} else {
					map.moveCamera(cameraUpdate);
				}
			}
		}
	}

	@Override
	public synchronized void activate(OnLocationChangedListener onLocationChangedListener) {
		locationChangedListener = onLocationChangedListener;
	}

	@Override
	public synchronized void deactivate() {
		locationChangedListener = null;
	}

	/**
	 * Adds a map marker and adjusts the camera to show all markers.
	 * @param mapMarker Map marker
	 * @return Marker reference, or null if there is no map.
	 */
	public Marker addMapMarker(MapMarker mapMarker) {
		// Without a map nothing is added and null is returned.
		Marker m=null;
		if (map != null) {
			m=_addMapMarker(mapMarker);
			_adjustZoomToShowAllItems();
		}
		return m;
	}

	/**
	 * Adds a map marker without updating the camera
	 * @param mapMarker Map marker
	 * @return Marker reference.
	 */
	private Marker _addMapMarker(MapMarker mapMarker) {
		Marker m;
		MarkerOptions mo=new MarkerOptions().position(new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()));
		if (mapMarker.getIcon() != null) {
			// Anchored at bottom-centre, so the tip of the icon sits on the coordinate.
			mo=mo.icon(mapMarker.getIcon()).anchor(0.5f, 1.0f);
		}
		m=map.addMarker(mo);
		// The MapMarker type is kept as the marker tag.
		m.setTag(mapMarker.getType());
		// Every added marker takes part in the bounds fitting below.
		markers.add(m);
		return m;
	}
	/**
	 * Add multiple map markers at the same time without updating the camera. The camera is updated at the end after adding all the markers.
	 * @param mapMarkers Map markers.
	 */
	public void addMapMarkers(MapMarker[] mapMarkers) {
		if (map != null && mapMarkers!=null) {

			// Add all map markers (without updating the camera)
			for (int i = 0; i < mapMarkers.length; i++) {
				// Add
				_addMapMarker(mapMarkers[i]);
			}

			// Adjust zoom once all markers have been added
			_adjustZoomToShowAllItems();
		}
	}

	/**
	 * Adjust the zoom level to show all markers in the map.
	 */
	private void _adjustZoomToShowAllItems() {
		// With no markers the camera is left untouched.
		if (markers.size() > 0) {
			cameraInitialized = true;

			// Calculate map bounds
			double latMax = -90d;
			double latMin = 90d;
			double lonMax = -180d;
			double lonMin = 180d;
			double lat;
			double lon;

			for (Marker m: markers) {
				lat = m.getPosition().latitude;
				lon = m.getPosition().longitude;
				latMax = Math.max(lat, latMax);
				latMin = Math.min(lat, latMin);
				lonMax = Math.max(lon, lonMax);
				lonMin = Math.min(lon, lonMin);
			}

			// Calculate bounds
			LatLng southWest = new LatLng(latMin, lonMin);
			LatLng northEast = new LatLng(latMax, lonMax);
			LatLngBounds bounds = new LatLngBounds(southWest, northEast);
			
			// Animate to new bounds
			int padding = 30;	// offset from edges of the map in pixels
			// Width and height are 0 before layout; the padding then stays at 30 px.
			int width=mapView.getWidth();
			int height=mapView.getHeight();
			if (height>0 && width>0) {
				// For example, a 1080x1920 view gives 1080/6 = 180 px of padding.
				padding=Math.min(width, height)/6; // The bigger the view, the bigger the padding
			}
			// With a padding only, newLatLngBounds requires the map to be laid out. Markers are
			// first added from the layout listener, and taxi updates start after it.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			map.animateCamera(cu);
		}
	}

	// ---------------------------------------------------- (Taxi tracking members)
	
	/**
	 * Called when a new taxi location has been received.
	 * @param loc Taxi location
	 */
	@Override
	public void onTaxiLocation(final Location loc) {
		// Taxi locations come from the polling thread, so map work is moved to the UI thread.
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				// Results arriving after the scene has been closed are discarded.
				if (closed) {
					return;
				}
				// A fix at exactly (0,0) is treated like a missing location.
				if (loc == null || (loc.getLatitude() == 0d && loc.getLongitude() == 0d)) {
					_onTaxiLocationUpdated(true, 0d, 0d);
				} else {
					_onTaxiLocationUpdated(false, loc.getLatitude(), loc.getLongitude());
				}
			}
		});
	}

	/**
	 * Called when a new taxi location has been received
	 * @param error True if there was a problem retrieving taxi location. This is used to stop the tracking if there are too many errors (ie. tracking not enabled.)
	 * @param lat Latitude. Only used if error flag is false.
	 * @param lon Longitude. Only used if error flag is false.
	 */
	public void _onTaxiLocationUpdated(boolean error, double lat, double lon) {
		if (error) {
			// Stop as soon as we have a problem in case tracking is not enabled
			if (anyTaxiLocationReceivedOk) {
				// We have ok at least once so tracking not disabled but we might have a temporary issue
				++taxiLocationErrorCount; 
				// After at least one good fix, three consecutive failures end tracking. Any good
				// fix resets the count.
				if (taxiLocationErrorCount>=3) {
					_stopTaxiTracking(false); // Stop tracking and do not retry
					_showTrackingNotAvailableErrorDialog();
				}
			} else {
				// No ok received at all
				_stopTaxiTracking(false); // Stop tracking and do not retry
				_showTrackingNotAvailableErrorDialog();
			}
		} else {
			// Reset errors
			anyTaxiLocationReceivedOk=true;
			taxiLocationErrorCount=0;

			// Update taxi icon
			if (markerTaxi == null) {
				// Show taxi
				markerTaxi=addMapMarker(new MapMarker(lat, lon, BitmapDescriptorFactory.fromResource(R.drawable.ic_location_taxi), 3));
			} else {
				// Update taxi
				markerTaxi.setPosition(new LatLng(lat, lon));
				// Moving the taxi marker refits the camera over pickup and taxi.
				_adjustZoomToShowAllItems();
			}

			// Check if we need to update ETA. Only do when taxi has moved more than n meters
			if (lastLat==0d && lastLon==0d) {
				lastLat=lat;
				lastLon=lon;
				_requestETAUpdate(lat, lon);
			} else {
				// Later fixes request an ETA only after more than 200 m of movement since the last
				// request.
				if (GeoUtils.getDistanceM(lat,lon, lastLat,lastLon) > 200) {	// Only calculate ETA if taxi moves more than 200 meters
					lastLat=lat; 
					lastLon=lon; 
					_requestETAUpdate(lat, lon);
				} 
			}            
		}
	}

	/**
	 * Requests the taxi ETA given the current taxi position.
	 * @param taxiLat Taxi latitude
	 * @param taxiLon Taxi longitude
	 */
	private void _requestETAUpdate(double taxiLat, double taxiLon) {
		// With no pickup marker there is nothing to measure to, so no ETA is requested.
		if (markerPickup != null) {
			tuiController.requestETA(taxiLat, taxiLon, markerPickup.getPosition().latitude, markerPickup.getPosition().longitude, this);
		}
	}
	
	/**
	 * Task used to track taxi location
	 */
	public class TrackingTaxiTask implements Runnable {
		private volatile boolean stop=false;
		private TaxiTrackingScene callback;
		public TrackingTaxiTask(TaxiTrackingScene callback) {
			this.callback=callback;
		}
		public void stop() {
			stop=true;
		}
		@Override
		public void run() {
			// Polls every 10 seconds until stop() is called. The first request is sent at once.
			while (stop == false) {
				// Request taxi position
				tuiController.requestTaxiLocation(booking, callback);
				
				// Wait 10 seconds
				try {
					// An interrupt from _stopTaxiTracking ends the sleep early, and the loop then
					// sees the stop flag.
					Thread.sleep(10000);
				} catch (InterruptedException ex) {
					// Nothing to do
				}
			}
		}
	}

	/**
	 * Starts taxi tracking
	 */
	protected void _startTaxiTracking() {
		_keepTrackingTaxi=true;
		// At most one polling thread exists. A second start while one is running only sets the
		// flag.
		if (trackingTaxiThread==null) {
			trackingTaxiTask=new TrackingTaxiTask(this);
			trackingTaxiThread=new Thread(trackingTaxiTask, "TrackingTaxiTask");
			trackingTaxiThread.start();
		}
	}
	
	/**
	 * Stops taxi tracking (if tracking is not enabled, nothing happens)
	 * @param temporary Whether the stop is temporary (ie. switch between screens) or not (ie. finish taxi tracking for ever).
	 */
	private void _stopTaxiTracking(boolean temporary) {
		if (!temporary) {
			_keepTrackingTaxi=false;
		}
		if (trackingTaxiThread != null) {
			// The flag ends the loop and the interrupt cuts the sleep short. A request already in
			// flight may still deliver onTaxiLocation.
			trackingTaxiTask.stop();
			trackingTaxiTask=null;
			trackingTaxiThread.interrupt();
			trackingTaxiThread=null;
		}
	}

	// --------------------------------------------------- (Booking service callbacks members)

	@Override
	public void onBookingUpdated(final Booking updatedBooking, final String explanation) {
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				// Updates for any other booking are ignored.
				if (booking.getId() == updatedBooking.getId()) {
					booking=updatedBooking;
					
					// Play booking updated sound
					tuiController.playSound_BookingUpdated();

					// Paint booking info
					_showDynamicBookingData();
				}
			}
		});
	}

	@Override
	public void onTaxiTrackingAvailable(final Booking updatedBooking, String explanation) {
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				if (booking.getId() == updatedBooking.getId()) {
					booking=updatedBooking;
					
					// Play booking updated sound
					tuiController.playSound_BookingUpdated();
					
					// Paint booking info
					_showDynamicBookingData();
				}
			}
		});
	}
	
	@Override
	public void onBookingCancelledOK() {
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog=null;
				}
				tuiController.backToPrevState();
			}
		});
	}

	@Override
	public void onBookingCancellationError(final String mainMessage) {
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog=null;
				}
				btnCancel.setEnabled(booking.isAlive());
				tuiController.showToast(mainMessage, true, 3);
			}
		});
	}
	
	// ----------------------------------------------- (ETA callback members)
	
	/**
	 * Called from an async thread when an ETA update result is available
	 * @param result ETA result or null if there is a problem.
	 */
	@Override
	public void onETAResult(final ETAResult result) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Results arriving after tracking has stopped for good are discarded, so the "-"
				// stays.
				if (_keepTrackingTaxi) {
					if (result == null) {
						txtEtaMinutes.setText("-");
					} else {
						// Integer division. For example, 150 s gives 2 minutes, and 45 s gives 0,
						// shown as 1.
						long minutes = result.getDurationS() / 60;
						if (minutes < 1) {
							minutes = 1;
						}
						txtEtaMinutes.setText(Long.toString(minutes));
					}
				}
			}
		});
	}
}
