/*
 * Runs a taxi booking screen in which the centre of a map chooses the pickup or destination
 * address. When the camera moves at a zoom above 13, the centre point goes into a one-slot array
 * and a background AddressResolverTask thread is notified; resolved addresses are handled in
 * _onResolvedAddress, which fills the text fields and the Booking. Users can also search a typed
 * address with the geocoder inside a box around the last location, and choose payment method and
 * pickup time in dialogs. They then send a prebooking, whose outcome arrives through the
 * PreBookingProcessCallback methods and is handled on the UI thread. The resolver thread only
 * exists once onMapReady got a usable map, and close stops it together with location tracking and
 * the map.
 */
package com.caldalio.umabase.ui.scenes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.caldalio.umabase.R;
import com.caldalio.umabase.customization.AppCustomization;
import com.caldalio.umabase.geo.GeoCoderResult;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.servicecallbacks.carbookings.PreBookingProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.GeoCoderResultsAdapter;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.SceneAnimationUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The scene is itself the listener for every view and dialog button it wires up, so onClick,
 * onFocusChange and onEditorAction dispatch on the view id.
 */
public class BasicBookingMapScene extends AbstractBookingMapScene implements LocationSource, ILocationScene,
	GoogleMap.OnCameraChangeListener, View.OnClickListener, OnMapReadyCallback, View.OnFocusChangeListener,
	PreBookingProcessCallback, TextView.OnEditorActionListener {

	/**
	 * Half-width of the geocoder search box in degrees, applied to both latitude and longitude: a
	 * last location at latitude 40.00 gives a south-west corner at 39.94 and a north-east corner
	 * at 40.06.
	 */
	private static final double ADDRESS_SEARCH_MARGIN_DEGREES = 0.06;

	/**
	 * Set by close; resumeScene reads it and navigates back instead of restarting a map that has
	 * been destroyed.
	 */
	volatile boolean closed = false;

	/** util vars */
	private BookingAddress[] addressToProcess;
	/**
	 * Runnable polled by addressResolverThread; it shares the addressToProcess slot with
	 * onCameraChange and is stopped through _stopAddressResolver.
	 */
	private AddressResolverTask addressResolverTask;
	private Thread addressResolverThread;
	private AlertDialog dialogPM;
	private AlertDialog dialogWhen;
	private ProgressDialog progressDialog;
	/**
	 * Becomes true when the user picks a location, either from search or by switching to a field
	 * that has a stored address; from then on GPS updates no longer recentre the camera. Nothing
	 * here sets it back to false.
	 */
	private boolean userEnteredLocation;
	/**
	 * False until the first camera move, which always zooms to 16.8 whatever the trigger.
	 */
	private boolean cameraInitialized;
	/**
	 * Guards _processBooking against double submission; it stays true from sending until a
	 * callback or the user clears it.
	 */
	private boolean processingPrebooking = false;

	/** booking data */
	private Booking booking;
	/**
	 * Address under the map centre for the field being edited. Resolved results are matched to it
	 * by identity, so replacing this object discards results that are still in flight.
	 */
	private BookingAddress currentAddress;
	/**
	 * Selects which field, pickup or destination, camera-driven resolution and the map marker
	 * apply to.
	 */
	private boolean currentAddressIsPickup;

	/** map views */
	private MapView mapView;
	/**
	 * Listener handed in by the map through activate and removed in deactivate; all three accesses
	 * are synchronized so locationChanged never sees it change mid-call.
	 */
	private OnLocationChangedListener locationChangedListener;
	private GoogleMap map;
	private ImageView imgMapMarker;

	/** ui views */
	private ViewGroup panelOptions;
	private ViewGroup panelDest;
	private TextView txtPaymenMethod;
	private TextView txtWhen;
	private EditText etPickup;
	private EditText etDest;
	private Button btnPreBooking;

	/**
	 * When the controller has no current booking, no views are wired and no map is requested, so
	 * mapView stays null and onMapReady never runs; the lifecycle methods check mapView for null
	 * for that reason.
	 */
	public BasicBookingMapScene(TakseeUIController imp) {
		super(imp, R.layout.scn_basic_bookingmap, 0, R.drawable.minilogo, 1, 0, false);

		/** init */
		addressToProcess = new BookingAddress[1];
		booking = imp.getCurrentBooking();

		if (booking != null) {

			/** init map */
			mapView = (MapView) findViewById(R.id.bookingmap_map);
			// A MapView only draws once the host forwards lifecycle calls to it, so onCreate and
			// onResume are called here by hand; there is no saved state, so null is passed.
			mapView.onCreate(null);
			mapView.onResume();

			try {
				// Initialisation is needed before CameraUpdateFactory can be used; a failure is
				// only logged, and onMapReady tries again.
				MapsInitializer.initialize(getContext());
			} catch (Exception e) {
				Debug.e("Error initializing map 1", e);
			}

			findViewById(R.id.bookingmap_panel_pickup).setOnClickListener(this);
			findViewById(R.id.bookingmap_img_pickup_icon).setOnClickListener(this);
			findViewById(R.id.bookingmap_img_dest_icon).setOnClickListener(this);

			findViewById(R.id.bookingmap_img_pickup_search).setOnClickListener(this);
			findViewById(R.id.bookingmap_img_dest_search).setOnClickListener(this);

			panelDest = (ViewGroup) findViewById(R.id.bookingmap_panel_dest);
			panelDest.setOnClickListener(this);

			panelOptions = (ViewGroup) findViewById(R.id.bookingmap_panel_options);

			txtWhen = (TextView) findViewById(R.id.bookingmap_txt_when);
			txtWhen.setOnClickListener(this);

			txtPaymenMethod = (TextView) findViewById(R.id.bookingmap_txt_pm);
			txtPaymenMethod.setOnClickListener(this);

			btnPreBooking = (Button) findViewById(R.id.bookingmap_btn_next);
			btnPreBooking.setOnClickListener(this);

			etPickup = (EditText) findViewById(R.id.bookingmap_et_pickup);
			etPickup.setOnFocusChangeListener(this);
			etPickup.setOnEditorActionListener(this);

			etDest = (EditText) findViewById(R.id.bookingmap_et_dest);
			etDest.setOnFocusChangeListener(this);
			etDest.setOnEditorActionListener(this);

			// Fixed overlay drawn over the map centre; its image shows whether the pickup or the
			// destination is being chosen.
			imgMapMarker = (ImageView) findViewById(R.id.bookingmap_img_mapMarker);

			/** show map */
			mapView.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap arg0) {
		// Every path through this method leaves mapReady set; only when it is true are location
		// tracking, the map's location source and the resolver thread set up.
		map = arg0;

		boolean mapReady;
		// With no map the user can neither enter addresses nor book, so the inputs are disabled
		// and the error is shown after layout.
		if (map == null) {

			/** a null map means the map could not be loaded */

			/** disable address entry and booking */
			etPickup.setEnabled(false);
			etDest.setEnabled(false);
			btnPreBooking.setEnabled(false);

			_processMapErrorOnSceneLoadCompleted();

			mapReady = false;
		} else {

			try {
				MapsInitializer.initialize(getContext());

				map.setOnCameraChangeListener(this);

				mapReady = true;
			} catch (Exception e) {

				Debug.e("GooglePlayServicesNotAvailable", e);

				_processMapErrorOnSceneLoadCompleted();

				mapReady = false;
			}
		}

		if (mapReady) {

			// Tracking is requested before the map takes this scene as its location source, so
			// updates reach locationChanged and the map's blue dot.
			tuiController.requestUILocationTracking();

			map.setMyLocationEnabled(true);

			/** make the map "our" location source */
			map.setLocationSource(this);

			/** disable the default my location button and zoom controls */
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setZoomControlsEnabled(false);

			/** initialize loc */
			final Location loc = tuiController.getLastLocation();

			// The first camera move waits for the root's first layout pass, so the map has a size
			// when it animates. The listener removes itself and runs once, using the location
			// captured when the map became ready.
			final ViewGroup root = (ViewGroup) findViewById(R.id.bookingmap_root);

			final ViewTreeObserver vto = root.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					vto.removeGlobalOnLayoutListener(this);

					if (loc != null) {
						locationChanged(loc);
					}

				}
			});

			/** setup variables */
			currentAddressIsPickup = true;

			/** create thread to process visible addresses */
			addressResolverTask = new AddressResolverTask(addressToProcess);
			// The thread shares addressToProcess with onCameraChange, which fills the slot and
			// notifies on it.
			addressResolverThread = new Thread(addressResolverTask, "Address resolver");
			addressResolverThread.start();
		}
	}

	/**
	 * Shows an error when the map could not be loaded, once the scene has been laid out.
	 */
	private void _processMapErrorOnSceneLoadCompleted() {

		// Deferred until layout so the toast or dialog appears over a fully built scene; the
		// listener removes itself after the first pass.
		final ViewGroup root = (ViewGroup) findViewById(R.id.bookingmap_root);

		final ViewTreeObserver vto = root.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				try {
					/** called to detect missing google play services through its exception */
					tuiController.areGooglePlayServicesAvailable();
					// Only reached when the availability check did not throw, that is when Play
					// Services are present but the map still failed; otherwise the Play Services
					// error dialog is shown instead.
					tuiController.showToast(R.string.bookingmap_errorNoMap, true, 3);
				} catch (GooglePlayServicesNotAvailableException e) {
					GooglePlayServicesUtil.getErrorDialog(e.errorCode, tuiController.getActivity(), 3).show();
				}
			}
		});
	}

	@Override
	public void close() {
		// Set first so a resumeScene that comes in later goes back instead of touching the map
		// being torn down.
		closed = true;

		/** stop address resolvers */
		_stopAddressResolver();

		/** no need to track user location anymore */
		tuiController.stopUILocationTracking();

		/**
		 * Free up some resources
		 */
		if (map != null) {
			// The location source is detached before the reference is dropped, so the map stops
			// calling activate and deactivate on this closed scene.
			map.setLocationSource(null);
			map.setMyLocationEnabled(false);
			map = null;
		}
		if (mapView != null) {
			ViewGroup parent = (ViewGroup) findViewById(R.id.bookingmap_root);
			// The view is taken out of the layout before its low-memory and destroy callbacks, and
			// the field is cleared so the lifecycle methods skip it from then on.
			parent.removeView(mapView);
			mapView.onLowMemory();
			mapView.onDestroy();
			mapView = null;
		}

		System.gc();
	}

	@Override
	public void pauseScene() {
		super.pauseScene();

		// Location updates stop while the scene is hidden; resumeScene requests them again.
		tuiController.stopUILocationTracking();

		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void resumeScene() {

		// A closed scene has no map left to resume, so the controller moves back to the previous
		// state.
		if (!closed) {
			if (mapView != null) {

				tuiController.requestUILocationTracking();

				mapView.onResume();
			}
		} else {
			tuiController.backToPrevState();
		}
	}

	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	/**
	 * Forwards the fix to the map's blue dot and, until the user chooses a location, keeps the
	 * camera on the user by panning.
	 */
	public synchronized void locationChanged(Location location) {
		if (location != null) {
			if (locationChangedListener != null) {
				locationChangedListener.onLocationChanged(location);
			}

			if (!userEnteredLocation) {
				_moveCamera(location.getLatitude(), location.getLongitude(), false);
			}
		}
	}

	/**
	 * The first call always zooms to 16.8. Later, user-triggered moves reset the zoom to 16.8,
	 * while location updates only pan and keep whatever zoom the user set. Every path animates, so
	 * the map must already exist.
	 */
	private void _moveCamera(double latDegrees, double lonDegrees, boolean userTriggered) {

		LatLng myLatLng = new LatLng(latDegrees, lonDegrees);

		if (cameraInitialized) {
			CameraUpdate cu;
			if (userTriggered) {
				cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(myLatLng, 16.8f, 0, 0));
			} else {
				cu = CameraUpdateFactory.newLatLng(myLatLng);
			}
			map.animateCamera(cu);
		} else {
			cameraInitialized = true;
			CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(myLatLng, 16.8f, 0, 0));
			map.animateCamera(cu);
		}
	}

	private void _stopAddressResolver() {

		if (addressResolverTask != null) {

			// The task is told to stop and its thread is interrupted in case it is blocked; any
			// error from interrupt is ignored because the scene is closing anyway.
			addressResolverTask.stop();

			try {
				addressResolverThread.interrupt();
			} catch (Exception x) {
				// Don't care
			}
		}
	}

	@Override
	public synchronized void activate(OnLocationChangedListener locationChangedListener) {
		this.locationChangedListener = locationChangedListener;
	}

	@Override
	public synchronized void deactivate() {
		locationChangedListener = null;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		if (position != null) {

			/** only resolve addresses when zoomed in enough */
			if (!(position.zoom > 13f)) {
				return;
			}

			// A new point is queued when there is no current address, when it has no description
			// yet, or when the camera is far enough from it; a fresh address with a null
			// description replaces it and becomes the target for resolution.
			if (currentAddress == null || ValidationUtils.isEmpty(currentAddress.getDesc())
				|| _cameraIsFarEnoughtFromCurrentAddress(position, currentAddress)) {

				currentAddress = new BookingAddress(null, position.target.latitude, position.target.longitude);
				// The single slot only keeps the newest point, so fast panning overwrites earlier
				// points that were not yet taken. The write and notify happen under the array's
				// lock, which the resolver uses too.
				synchronized (addressToProcess) {
					addressToProcess[0] = currentAddress;
					addressToProcess.notify();
				}
			}
		}
	}

	@Override
	protected void _onResolvedAddress(final BookingAddress resolvedAddress) {
		// Identity is checked both before posting and again on the UI thread, because a later
		// camera move, search or field switch may have replaced currentAddress in between; stale
		// results are dropped.
		if (resolvedAddress == currentAddress) {
			tuiController.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (currentAddress != null) {
						if (currentAddress == resolvedAddress) {

							/** check that is was properly resolved */
							if (currentAddress.getDesc() != null) {

								if (currentAddressIsPickup) {

									etPickup.setText(currentAddress.getDesc());
									booking.setPickup(currentAddress);

									// The first resolved pickup reveals the destination panel;
									// only after that animation ends do the options panel and the
									// booking button appear. Later pickups just animate the
									// updated field.
									if (panelDest.getVisibility() != View.VISIBLE) {

										panelDest.setVisibility(View.VISIBLE);

										SceneAnimationUtils.animateNewViewAvailable(panelDest, new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation paramAnimation) {
											}

											@Override
											public void onAnimationRepeat(Animation paramAnimation) {
											}

											@Override
											public void onAnimationEnd(Animation paramAnimation) {
												panelOptions.setVisibility(View.VISIBLE);
												SceneAnimationUtils.animateNewViewAvailable(panelOptions, null);
												btnPreBooking.setVisibility(View.VISIBLE);
												SceneAnimationUtils.animateNewViewAvailable(btnPreBooking, null);
											}
										});
									} else {
										SceneAnimationUtils.animateContentUpdated(etPickup);
									}
								} else {

									etDest.setText(currentAddress.getDesc());
									booking.setDestination(currentAddress);
									SceneAnimationUtils.animateContentUpdated(etDest);
								}
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bookingmap_btn_next) {
			_processBooking(true);
		} else if (id == R.id.bookingmap_txt_pm) {
			_openPaymentMethodSelector();
		} else if (id == R.id.bookingmap_txt_when) {
			_openBookingTimeSelector();
		} else if (id == R.id.bookingtime_btn_now) {

			_timeShortcutSelected(0);
		} else if (id == R.id.bookingtime_btn_30m) {

			_timeShortcutSelected(30);
		} else if (id == R.id.bookingtime_btn_60m) {

			_timeShortcutSelected(60);
		} else if (id == R.id.bookingpm_account) {
			_updatePM(50);
		} else if (id == R.id.bookingpm_amex) {
			_updatePM(14);
		} else if (id == R.id.bookingpm_cash) {
			_updatePM(11);
		} else if (id == R.id.bookingpm_diners) {
			_updatePM(15);
		} else if (id == R.id.bookingpm_mastercard) {
			_updatePM(12);
		} else if (id == R.id.bookingpm_visa) {
			_updatePM(13);
		} else if (id == R.id.bookingpm_voucher) {
			_updatePM(60);
		} else if (id == R.id.bookingmap_panel_pickup) {
			_switchAddress(true);
		} else if (id == R.id.bookingmap_panel_dest) {
			_switchAddress(false);
		} else if (id == R.id.bookingmap_img_pickup_icon) {
			_switchAddress(true);
		} else if (id == R.id.bookingmap_img_dest_icon) {
			_switchAddress(false);
		} else if (id == R.id.bookingmap_img_pickup_search) {
			_searchAddress(true);
		} else if (id == R.id.bookingmap_img_dest_search) {
			_searchAddress(false);
		}
	}

	/**
	 * Geocodes the typed text of one field off the UI thread and passes the result to
	 * onGeoCoderResult, which runs on the UI thread.
	 */
	private void _searchAddress(final boolean pickup) {
		tuiController.trackUsageScene("a-AddressSelection");
		tuiController.hideSWKeyboard();

		/** make sure correct address is selected before query */
		_switchAddress(pickup);

		final String query = _getSearchEditText(pickup).getText().toString();
		if (ValidationUtils.isEmpty(query)) {
			tuiController.showToast(R.string.bookingmap_error_noPlaceQuery, true, 2);
		} else {
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_searching));
			progressDialog.show();

			/** build a bounding box around last location */
			final Location loc = tuiController.getLastLocation();
			// Without a last location both corners are null and the lookup gets no bounds.
			final GeoPoint boundsSW = loc == null ? null
				: GeoPoint.buildFromDegrees(
				loc.getLatitude() - ADDRESS_SEARCH_MARGIN_DEGREES,
				loc.getLongitude() - ADDRESS_SEARCH_MARGIN_DEGREES);
			final GeoPoint boundsNE = loc == null ? null
				: GeoPoint.buildFromDegrees(
				loc.getLatitude() + ADDRESS_SEARCH_MARGIN_DEGREES,
				loc.getLongitude() + ADDRESS_SEARCH_MARGIN_DEGREES);

			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {
					onGeoCoderResult(tuiController.getGeoCoderManager().geoCoderLookup(query, boundsSW, boundsNE, false), pickup);
				}
			});
		}
	}

	/**
	 * The flag is set before any check, and each early exit clears it again. On the send path it
	 * stays set until one of the prebooking callbacks runs or the user confirms a duplicate.
	 */
	private void _processBooking(final boolean searchPotentialDuplicates) {

		/** ignore repeated taps while a prebooking is being processed */
		if (!processingPrebooking) {

			/** block so no double bookings are sent */
			setProcessingPrebooking(true);

			final PreBookingProcessCallback callback = this;

			if (!tuiController.isUserLoggedIn()) {
				setProcessingPrebooking(false);

				tuiController.showAlert(R.string.bookingmap_error_noUser_title, getString(R.string.bookingmap_error_noUser_msg),
					2, new Runnable() {
					@Override
					public void run() {
						tuiController.goToLogin(7);
					}
				});

			} else if (!tuiController.getCurrentUser().isValidated()) {
				setProcessingPrebooking(false);

				tuiController.showAlert(R.string.bookingmap_error_userNotValidated_title,
					getString(R.string.bookingmap_error_userNotValidated_msg), 2, new Runnable() {
					@Override
					public void run() {
						tuiController.goToSignUpConfirmationCodeStep();
					}
				});

			} else {
				// validateBooking returns null when the booking is complete, and otherwise a
				// message that is shown as a toast.
				String validationError = validateBooking(booking);
				if (validationError != null) {
					setProcessingPrebooking(false);
					tuiController.showToast(validationError, true, 3);
				} else {
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setMessage(getString(R.string.common_sendingRequest));
					progressDialog.show();

					AsyncUtils.execute(new Runnable() {
						@Override
						public void run() {
							// Runs off the UI thread; the controller reports back through this
							// scene's PreBookingProcessCallback methods. searchPotentialDuplicates
							// is false only when the user has already confirmed a duplicate.
							tuiController.processPreBooking(callback, getContext(), searchPotentialDuplicates);
						}
					});
				}
			}
		}
	}

	@Override
	public void onFocusChange(View arg0, boolean arg1) {
		// On gaining focus the text is selected so typing replaces it, and the field becomes the
		// active address.
		if (arg1) {

			int id = arg0.getId();
			if (id == R.id.bookingmap_et_pickup) {
				etPickup.selectAll();
				_switchAddress(true);
			} else if (id == R.id.bookingmap_et_dest) {
				etDest.selectAll();
				_switchAddress(false);
			}
		}
	}

	/**
	 * Does nothing when the field is already active. Otherwise it stores currentAddress into the
	 * field being left and loads the other one: going from pickup to destination saves it as the
	 * pickup and loads the destination.
	 */
	private void _switchAddress(boolean pickup) {

		if (currentAddressIsPickup != pickup) {

			currentAddressIsPickup = pickup;

			if (currentAddressIsPickup) {
				imgMapMarker.setImageResource(R.drawable.ic_location_pickup);
				booking.setDestination(currentAddress);
				currentAddress = booking.getPickup();
			} else {
				imgMapMarker.setImageResource(R.drawable.ic_location_dest);
				booking.setPickup(currentAddress);
				currentAddress = booking.getDestination();
			}

			/** update camera so it matches new address */
			if (currentAddress != null) {
				userEnteredLocation = true;
				_moveCamera(currentAddress.getLatitude(), currentAddress.getLongitude(), true);
			}

			SceneAnimationUtils.animateFadeOutFadeIn(imgMapMarker);
		}
	}

	/**
	 * Account and voucher options appear only when AppCustomization allows them for this booking
	 * and user; the other card and cash options are always wired up.
	 */
	private void _openPaymentMethodSelector() {

		tuiController.trackUsageScene("a-PaymentMethodSelection");

		View view = uiController.inflateView(R.layout.dlg_bookingpmethod);

		View acct = view.findViewById(R.id.bookingpm_account);
		if (AppCustomization.get(getContext()).allowsPM(50, booking, tuiController.getCurrentUser())) {
			acct.setOnClickListener(this);
		} else {
			acct.setVisibility(View.GONE);
		}

		View voucher = view.findViewById(R.id.bookingpm_voucher);
		if (AppCustomization.get(getContext()).allowsPM(60, booking, tuiController.getCurrentUser())) {
			voucher.setOnClickListener(this);
		} else {
			voucher.setVisibility(View.GONE);
		}

		view.findViewById(R.id.bookingpm_amex).setOnClickListener(this);
		view.findViewById(R.id.bookingpm_cash).setOnClickListener(this);
		view.findViewById(R.id.bookingpm_diners).setOnClickListener(this);
		view.findViewById(R.id.bookingpm_mastercard).setOnClickListener(this);
		view.findViewById(R.id.bookingpm_visa).setOnClickListener(this);

		AlertDialog.Builder builder = DialogUtils.getAlertBuilder(getContext());
		builder.setTitle(R.string.bookingmap_pm_title);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				paramDialogInterface.dismiss();
			}
		});
		dialogPM = builder.create();

		dialogPM.show();
	}

	@SuppressLint(value = "SimpleDateFormat")
	private void _openBookingTimeSelector() {

		tuiController.trackUsageScene("a-PickupTimeSelection");

		View view = uiController.inflateView(R.layout.dlg_bookingtime);

		view.findViewById(R.id.bookingtime_btn_now).setOnClickListener(this);
		view.findViewById(R.id.bookingtime_btn_30m).setOnClickListener(this);
		view.findViewById(R.id.bookingtime_btn_60m).setOnClickListener(this);

		final Spinner spnDate = (Spinner) view.findViewById(R.id.bookingtime_spn_date);

		/** next 5 dates */
		final SimpleDateFormat df = new SimpleDateFormat(getString(R.string.bookingtime_dateformat));
		String[] dates = new String[5];
		Calendar cal = GregorianCalendar.getInstance();
		dates[0] = getString(R.string.bookingtime_date_today) + " " + df.format(cal.getTime());
		cal.add(Calendar.DATE, 1);
		dates[1] = getString(R.string.bookingtime_date_tomorrow) + " " + df.format(cal.getTime());
		cal.add(Calendar.DATE, 1);
		dates[2] = df.format(cal.getTime());
		cal.add(Calendar.DATE, 1);
		dates[3] = df.format(cal.getTime());
		cal.add(Calendar.DATE, 1);
		dates[4] = df.format(cal.getTime());
		ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, dates);
		spnAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		spnDate.setAdapter(spnAdapter);

		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.bookingtime_time);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

		AlertDialog.Builder builder = DialogUtils.getAlertBuilder(getContext());
		builder.setTitle(R.string.bookingtime_title);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.bookingtime_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {

				// Starts from now, adds the chosen day offset and sets hour and minute from the
				// picker: position 2 with 18:30 gives 18:30 two days from today.
				Calendar c = GregorianCalendar.getInstance();

				int selPos = spnDate.getSelectedItemPosition();

				c.add(Calendar.DATE, selPos);
				int hour = timePicker.getCurrentHour();
				c.set(Calendar.HOUR_OF_DAY, hour);
				int min = timePicker.getCurrentMinute();
				c.set(Calendar.MINUTE, min);

				final long ts = c.getTimeInMillis();

				// A non-zero result is a string resource shown as a toast, and the booking time is
				// not changed.
				final int errorResponse = validatePickupTime(ts);

				if (errorResponse != 0) {
					tuiController.showToast(errorResponse, true, 3);
				} else {
					dialogWhen.dismiss();
					dialogWhen = null;

					_setBookingTime(ts);
				}

			}
		});
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				paramDialogInterface.dismiss();
			}
		});
		dialogWhen = builder.create();

		dialogWhen.show();
	}

	private void _updatePM(int pm) {
		dialogPM.dismiss();
		dialogPM = null;

		// The usage event fires only when the method actually changes, but the booking and label
		// are always updated.
		if (pm != booking.getPaymentMethod()) {
			tuiController.trackUsageEvent("Payment method selected", "Payment method", getString(getPMDesc(pm)));
		}

		booking.setPaymentMethod(pm);
		txtPaymenMethod.setText(getPMDesc(pm));
	}

	private void _timeShortcutSelected(int minsDiff) {

		dialogWhen.dismiss();
		dialogWhen = null;

		// Zero minutes means as soon as possible and is stored as timestamp 0; the shortcuts of 30
		// and 60 store now plus that many minutes.
		if (minsDiff == 0) {
			_setBookingTime(0);
		} else {
			Calendar c = GregorianCalendar.getInstance();
			c.add(Calendar.MINUTE, minsDiff);
			final long ts = c.getTimeInMillis();
			_setBookingTime(ts);
		}
	}

	private void _setBookingTime(long ts) {

		booking.setPickupTS(ts);

		// Timestamp 0 is the "now" marker set by _timeShortcutSelected, so it shows the now label
		// instead of a formatted date.
		if (ts == 0) {
			txtWhen.setText(R.string.bookingmap_when_now);
		} else {
			txtWhen.setText(DF.format(new Date(ts)));
		}
	}

	@Override
	public void onPreBookingError(final String summaryErr, final boolean userLoginFailed,
		final boolean userValidationFailed, final boolean needsToRestartBooking) {
		// All handling happens on the UI thread because it touches dialogs and views. The order
		// matters: a login failure leads to login, a validation failure to the confirmation-code
		// step, and anything else to a toast, with a repaint when the booking must restart.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				/** unblock to allow prebooking again */
				setProcessingPrebooking(false);

				if (userLoginFailed) {
					tuiController.showAlert(R.string.bookingmap_error_noUser_title,
						getString(R.string.bookingmap_error_noUser_msg), 2, new Runnable() {
						@Override
						public void run() {
							tuiController.goToLogin(7);
						}
					});
				} else if (userValidationFailed) {
					tuiController.showAlert(R.string.bookingmap_error_userNotValidated_title,
						getString(R.string.bookingmap_error_userNotValidated_msg), 2, new Runnable() {
						@Override
						public void run() {
							tuiController.goToSignUpConfirmationCodeStep();
						}
					});
				} else {
					tuiController.showToast(summaryErr, true, 3);

					if (needsToRestartBooking) {
						tuiController.repaintCurrentScene();
					}
				}
			}
		});
	}

	@Override
	public void onPreBookingOk() {
		// The processing flag is left set, because the controller goes on to the confirmation
		// scene.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				tuiController.goToBookingConfirmation();
			}
		});
	}

	@Override
	public void onBookingDuplicateDetected(final Booking existingBooking) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				String message = "";

				if (existingBooking != null) {

					// The existing pickup time is shown in the server's pickup timezone as 24-hour
					// HH:MM, for example 14:05. Without an existing booking the message stays
					// empty.
					Calendar cal = Calendar.getInstance(existingBooking.getServerPickupTimezone());
					cal.setTimeInMillis(existingBooking.getServerPickupTS());
					String pickupTime = String.format("%1$tH:%1$tM", cal);
					message = getString(R.string.bookingmap_confirm_duplicatebooking_desc,
						existingBooking.getPickup().getDesc(), pickupTime);
				}

				String ok = getString(R.string.bookingmap_confirm_duplicatebooking_duplicate);
				String cancel = getString(R.string.bookingmap_confirm_duplicatebooking_cancel);

				tuiController.askForConfirmation(R.string.bookingmap_confirm_duplicatebooking_title, message, ok, cancel, new Runnable() {
					@Override
					public void run() {
						// booking duplicated anyway
						tuiController.trackUsageEvent("[CREATENEW] PotentialBookingDuplicate");
						// _processBooking ignores calls while the flag is set, so it is cleared
						// first; the retry passes false so the duplicate search is skipped.
						setProcessingPrebooking(false);
						_processBooking(false);
					}
				}, new Runnable() {
					@Override
					public void run() {
						// move to existing booking
						tuiController.trackUsageEvent("[CANCEL] PotentialBookingDuplicate");
						tuiController.gotoBookingDetails(existingBooking);
					}
				});
			}
		});
	}

	// help method

	private void setProcessingPrebooking(boolean value) {
		// Keeps the booking button's enabled state in step with the flag.
		processingPrebooking = value;
		btnPreBooking.setEnabled(!value);
	}

	private void onGeoCoderResult(final GeoCoderResult result, final boolean pickup) {

		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// no results
				if (result == null || result.getEntries() == null || result.getEntries().size() <= 0) {
					_clearSearchText(pickup);
					tuiController.showToast(R.string.bookingmap_error_noResults, true, 2);

				} else if (result.getEntries().size() == 1) {
					_setAddressFromSearchResult(result.getEntries().get(0), pickup);
				} else {

					AlertDialog.Builder builder = DialogUtils.getAlertBuilder(getContext());
					builder.setTitle(R.string.bookingmap_searchResults_title);
					builder.setCancelable(true);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface paramDialogInterface) {
							_clearSearchText(pickup);
						}
					});

					builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							_clearSearchText(pickup);
						}
					});

					final GeoCoderResultsAdapter adapter = new GeoCoderResultsAdapter(getContext(), result.getEntries());

					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							_setAddressFromSearchResult(adapter.getItem(which), pickup);

						}
					});

					AlertDialog dlg = builder.create();
					dlg.getListView().setDividerHeight(0);
					dlg.show();
				}
			}
		});
	}

	/**
	 * Builds a fresh address that already has its title as description, so onCameraChange will not
	 * queue it for resolution again unless the camera moves far enough from it.
	 */
	private void _setAddressFromSearchResult(GeoCoderResultEntry entry, boolean pickup) {

		_getSearchEditText(pickup).setText(entry.getTitle());

		BookingAddress newAddress = new BookingAddress(entry.getTitleStr(),
			entry.getCoords().getLatDegrees(),
			entry.getCoords().getLonDegrees());
		currentAddress = newAddress;
		// The user's choice pins the map: GPS updates stop recentring, and the camera zooms to
		// 16.8 on the result.
		userEnteredLocation = true;

		if (pickup) {
			booking.setPickup(currentAddress);
		} else {
			booking.setDestination(currentAddress);
		}

		_moveCamera(entry.getCoords().getLatDegrees(), entry.getCoords().getLonDegrees(), true);
	}

	private EditText _getSearchEditText(boolean pickup) {
		return pickup ? etPickup : etDest;
	}

	private void _clearSearchText(boolean pickup) {
		_getSearchEditText(pickup).setText("");

		// currentAddress is only cleared when the cleared field is the active one, so the
		// selection of the other field survives.
		if (currentAddressIsPickup == pickup) {
			currentAddress = null;
		}

		if (pickup) {
			booking.setPickup(null);
		} else {
			booking.setDestination(null);
		}
	}

	@Override
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {

		// The search action is consumed even when it comes from neither address field; every other
		// action is left for default handling.
		if (arg1 == EditorInfo.IME_ACTION_SEARCH) {
			if (arg0.getId() == R.id.bookingmap_et_pickup) {
				_searchAddress(true);
			} else if (arg0.getId() == R.id.bookingmap_et_dest) {
				_searchAddress(false);
			}
			return true;
		}
		return false;
	}

	// //////////////////////////////////////
	// Util
	// //////////////////////////////////////

	public static int getPMDesc(int pm) {
		// Any code without its own case, including the cash code 11, gets the cash description.
		switch (pm) {
			case 14:
				return R.string.bookingmap_pm_amex;
			case 15:
				return R.string.bookingmap_pm_diners;
			case 12:
				return R.string.bookingmap_pm_mastercard;
			case 13:
				return R.string.bookingmap_pm_visa;
			case 60:
				return R.string.bookingmap_pm_voucher;
			case 50:
				return R.string.bookingmap_pm_account;
			default:
				return R.string.bookingmap_pm_cash;
		}
	}
}
