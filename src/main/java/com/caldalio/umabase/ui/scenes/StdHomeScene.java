/*
 * Runs the main booking screen: a map whose centre sets the pickup or destination address, plus
 * panels for pickup time, payment method and a strip showing the user's next booking. The
 * constructor binds the views to the controller's current booking, starting one if none exists,
 * and requests the map asynchronously. onMapReady then wires location updates, starts a background
 * address resolver thread and restores any saved pickup. Camera moves hand a coordinate-only
 * BookingAddress to that thread through the one-slot addressToProcess array, and
 * _onResolvedAddress writes the result, on the UI thread, into whichever field
 * currentAddressIsPickup selects. The next button checks the user and the booking and runs the
 * pre-booking request off the UI thread, with results returning through runOnUIThread. Booking
 * sync and taxi-tracking callbacks refresh the next-booking panel and its TaxiTrackingMonitor, and
 * close tears down the resolver, the tracking and the map view.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.booking.PaymentMethods;
import com.caldalio.umabase.model.user.Authorization;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.model.util.PaymentMethodDescriptor;
import com.caldalio.umabase.servicecallbacks.carbookings.PreBookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SyncBookingsProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.AddressSelectionListener;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.DisplayUtils;
import com.caldalio.umabase.ui.util.ITrackingTaxiListener;
import com.caldalio.umabase.ui.util.SceneAnimationUtils;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.ui.util.TaxiTrackingMonitor;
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
import java.util.Locale;

public class StdHomeScene extends AbstractBookingMapScene implements LocationSource, ILocationScene, GoogleMap.OnCameraChangeListener, View.OnClickListener, View.OnFocusChangeListener, PreBookingProcessCallback,
        StdPaymentMethodsScene.OnPaymentMethodSelectionListener, OnMapReadyCallback, AddressSelectionListener, IBookingPaymentMethodUpdateListenerScene, IBookingUpdateListenerScene,
        SyncBookingsProcessCallback, ITrackingTaxiListener {

    /**
     * Set only by close. resumeScene reads it to leave the scene, and onSyncBookingsOK reads it to
     * skip UI work; the sync callback can arrive on the background thread started in the
     * constructor, hence volatile.
     */
    volatile boolean closed = false;

	private MapView mapView;
	private GoogleMap map;
	/**
	 * The map's my-location listener, set and cleared through activate/deactivate. locationChanged
	 * forwards fixes to it, and all three methods synchronize on this scene so the listener is not
	 * swapped mid-call.
	 */
	private LocationSource.OnLocationChangedListener locationChangedListener;
	
	/**
	 * The controller's current booking; every handler in this scene edits this one instance in
	 * place rather than a copy.
	 */
	private Booking booking;

	
	/**
	 * Created and started in onMapReady only when the map loads, so both stay null if the map
	 * fails; _stopAddressResolver checks the task before touching the thread.
	 */
	private AddressResolverTask addressResolverTask;
	private Thread addressResolverThread;

	/**
	 * The address under the map marker. Its identity, not its content, decides whether a resolved
	 * result is still wanted in _onResolvedAddress.
	 */
	private BookingAddress currentAddress;
	/**
	 * True while the pickup field is being edited, false for the destination; it picks which
	 * booking field camera results and selector results are written to.
	 */
	private boolean currentAddressIsPickup;
	/**
	 * Single-slot mailbox that doubles as the lock shared with the resolver task; each camera
	 * change overwrites slot 0, so only the newest pending request is kept.
	 */
	private final BookingAddress[] addressToProcess = new BookingAddress[1];
	
	/**
	 * Guards against submitting twice; it stays true from submission until an error or duplicate
	 * callback resets it through setProcessingPrebooking.
	 */
	private boolean processingPrebooking = false;
	private ProgressDialog progressDialog;
	
	/**
	 * False until the first camera move, which always uses the full zoomed position even when no
	 * animation was requested.
	 */
	private boolean cameraInitialized;
	/**
	 * Once true, GPS fixes stop recentring the camera, so a pickup the user already chose is not
	 * pulled away by the device location.
	 */
	private boolean userEnteredLocation;
	
	private TextView etPickup;
	private TextView etDest;
    private CheckBox chkFavPickup;
    private CheckBox chkFavDest;
    private ViewGroup panelDest;
	private ViewGroup panelOptions;
	private TextView txtWhen;
	private TextView txtPaymenMethodName;
	private TextView txtPaymenMethodSubtitle;
	private ImageView imgPaymenMethodIcon;
	private Button btnPreBooking;
	private ImageView imgMapMarker;
    private TextView txtMenuIconBadge;
	
	/**
	 * Tracks the taxi for nextBooking. It is replaced in _updateNextBookingInfo, paused in
	 * pauseScene and restarted in resumeScene.
	 */
	private volatile TaxiTrackingMonitor trackingMonitor;
	
	/**
	 * Kept so the ASAP/30/60 shortcut buttons, whose clicks arrive in this scene's onClick, can
	 * dismiss the time dialog.
	 */
	private volatile AlertDialog dialogWhen;

    private TextView txtNextBookingTitle;
    private TextView txtNextBookingSubtitle;
    private TextView txtNextBookingTime;
    private View panelNextBooking;
    /**
     * Full height of the next-booking panel; _updateNextBookingInfo switches the panel between
     * this and 1 px.
     */
    private int panelNextBookingHeightPx;
    /**
     * Last next booking shown in the panel; onBookingUpdated compares it with the controller's
     * current answer to decide whether to repaint.
     */
    public volatile Booking nextBooking;

    /**
     * Setup order matters: the booking is resolved first, and if it is still null every view stays
     * unbound and the scene shows only its layout.
     */
    public StdHomeScene(final TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_std_home, 0, R.drawable.minilogo, -1, 0, false);

		this.booking = tuiController.getCurrentBooking();

		// With no current booking a new one is started and read back; if that also returns null
		// the whole setup block below is skipped.
		if (this.booking == null) {
			tuiController.startNewBooking();
			this.booking = tuiController.getCurrentBooking();
		}

		if (this.booking != null) {
			// Initialize the map
			mapView = (MapView) findViewById(R.id.bookingmap_map);
			// MapView needs its lifecycle calls forwarded by hand; with a null bundle no saved map
			// state is restored.
			mapView.onCreate(null);
			mapView.onResume();
			try {
				// A failure here is only logged; onMapReady initializes again and handles a
				// failure there by showing the map error.
				MapsInitializer.initialize(this.getContext());
			} catch (Exception e) {
				Debug.e("Error initializing map 1", e);
			}

			// Setup controls
			final ImageButton btnUser = (ImageButton) findViewById(R.id.bookingmap_btn_user);
			btnUser.setOnClickListener(this);
			// The user icon reflects the login state at construction time only; it is not changed
			// again in this scene.
			int userDrawableId = tuiController.isUserLoggedIn() ? R.drawable.ic_map_userprofile : R.drawable.ic_map_login; 
			btnUser.setImageDrawable(SceneUtils.tintDrawableWithPrimaryColor(this.getContext(), userDrawableId));

			final ImageButton btnMenu = (ImageButton) findViewById(R.id.bookingmap_btn_menu);
			btnMenu.setOnClickListener(this);
			btnMenu.setImageDrawable(SceneUtils.tintDrawableWithPrimaryColor(this.getContext(), R.drawable.ic_map_menu));

			final ImageButton btnMyLocation = (ImageButton) findViewById(R.id.bookingmap_btn_mylocation);
			btnMyLocation.setOnClickListener(this);
			btnMyLocation.setImageDrawable(SceneUtils.tintDrawableWithPrimaryColor(this.getContext(), R.drawable.ic_map_mylocation));
			
			final ImageButton btnHelp = (ImageButton) findViewById(R.id.bookingmap_btn_help);
			
			// The help button appears only when the customization enables it. A custom icon
			// resource is used untinted, and 0 means no custom icon, so the tinted default is
			// used.
			if (tuiController.getUICustomization().isEnableHelpOnMapScene()) {
				btnHelp.setOnClickListener(this);
				int customHelpIcon = tuiController.getUICustomization().getCustomHelpIconResId();
				if (customHelpIcon != 0) {
					btnHelp.setImageResource(customHelpIcon);
				} else {
					btnHelp.setImageDrawable(SceneUtils.tintDrawableWithPrimaryColor(this.getContext(), R.drawable.ic_map_help));
				}
			} else {
				btnHelp.setVisibility(View.GONE);
			}

			findViewById(R.id.bookingmap_panel_pickup).setOnClickListener(this);
			findViewById(R.id.bookingmap_img_pickup_icon).setOnClickListener(this);
			findViewById(R.id.bookingmap_img_dest_icon).setOnClickListener(this);

			// Each star checkbox gets its own tinted drawable instance, so their checked states
			// are drawn independently.
			Drawable starDrawable = SceneUtils.tintCheckButtonWithPrimaryColor(this.getContext(), R.drawable.rating_star);

			chkFavPickup = (CheckBox) findViewById(R.id.bookingmap_star_pickup);
			chkFavPickup.setOnClickListener(this);
			chkFavPickup.setButtonDrawable(starDrawable);

			Drawable starDrawable2 = SceneUtils.tintCheckButtonWithPrimaryColor(this.getContext(), R.drawable.rating_star);

			chkFavDest = (CheckBox) findViewById(R.id.bookingmap_star_dest);
			chkFavDest.setOnClickListener(this);
			chkFavDest.setButtonDrawable(starDrawable2);

			panelDest = (ViewGroup) findViewById(R.id.bookingmap_panel_dest);
			panelDest.setOnClickListener(this);
			panelOptions = (ViewGroup) findViewById(R.id.bookingmap_panel_options);
			txtWhen = (TextView) findViewById(R.id.bookingmap_txt_when);
			txtWhen.setOnClickListener(this);
			// A pickup timestamp of 0 is shown as "now" by _setBookingTime.
			this._setBookingTime(this.booking.getPickupTS());
			
			txtPaymenMethodName = (TextView) findViewById(R.id.bookingmap_txt_pm_name);
			txtPaymenMethodName.setOnClickListener(this);
			txtPaymenMethodSubtitle = (TextView) findViewById(R.id.bookingmap_txt_pm_subtitle);
			txtPaymenMethodSubtitle.setOnClickListener(this);
			imgPaymenMethodIcon = (ImageView) findViewById(R.id.bookingmap_img_pm_icon);
			imgPaymenMethodIcon.setOnClickListener(this);
			findViewById(R.id.bookingmap_pnl_pm).setOnClickListener(this);
			
			// processSelection is false on the first paint, so no payment-method usage event is
			// recorded for the restored value.
			this._updatePM(this.booking.getPaymentMethod(), this.booking.getAuthorization(), this.booking.getBankCardId(),
					getPMDesc(this.booking.getPaymentMethod(), this.booking.getAuthorization()), false);
			
			btnPreBooking = (Button) findViewById(R.id.bookingmap_btn_next);
			btnPreBooking.setOnClickListener(this);
			etPickup = (TextView) findViewById(R.id.bookingmap_et_pickup);
			etPickup.setOnFocusChangeListener(this);

			// A saved pickup is restored only with both coordinates and a non-empty description.
			// The options panel then opens right away unless destination is asked, in which case
			// the block below opens the destination panel together with the options.
			if (this.booking.getPickup() != null && this.booking.getPickup().hasCoords() && ValidationUtils.isNoEmpty(this.booking.getPickup().getDesc())) {
				this.currentAddress = this.booking.getPickup();
				etPickup.setText(this.booking.getPickup().getDesc());
				chkFavPickup.setChecked(this.currentAddress.isFavorite());

				// Open rest of the controls
				if (!tuiController.askForDestination(this.booking)) {
					panelOptions.setVisibility(View.VISIBLE);
					btnPreBooking.setVisibility(View.VISIBLE);
				}
			}

			etDest = (TextView) findViewById(R.id.bookingmap_et_dest);
			etDest.setOnFocusChangeListener(this);
			
			// The destination is restored under the same rule as the pickup, and its panel is made
			// visible.
			if (this.booking.getDestination() != null && this.booking.getDestination().hasCoords() && ValidationUtils.isNoEmpty(this.booking.getDestination().getDesc())) {
				panelDest.setVisibility(View.VISIBLE);
				etDest.setVisibility(View.VISIBLE);
				etDest.setText(this.booking.getDestination().getDesc());
				chkFavDest.setChecked(this.booking.getDestination().isFavorite());
			}

			// When destination is asked, the destination panel, options and next button are shown
			// even if no pickup exists yet.
			if (tuiController.askForDestination(booking)) {
				// Open it
				panelDest.setVisibility(View.VISIBLE);
				// Open rest of the controls
				panelOptions.setVisibility(View.VISIBLE);
				btnPreBooking.setVisibility(View.VISIBLE);
			}

			// getMapAsync below defers all map setup to onMapReady, so the map field stays null
			// until then.
			imgMapMarker = (ImageView) findViewById(R.id.bookingmap_img_mapMarker);
			
			// Show the map
			mapView.getMapAsync(this);

			txtMenuIconBadge = (TextView) findViewById(R.id.bookingmap_txt_btnmenubadge);
			_updateActiveBookingsCount(tuiController.getCountActiveBookings());

            // The next booking panel
            panelNextBooking = findViewById(R.id.bookingmap_panel_nextbooking);
            // Tapping this panel opens the next booking's details; the panel is sized and filled
            // by _updateNextBookingInfo.
            panelNextBooking.setOnClickListener(this);

            txtNextBookingTitle = (TextView) findViewById(R.id.bookingmap_txt_nextbooking_title);
            txtNextBookingSubtitle = (TextView) findViewById(R.id.bookingmap_txt_nextbooking_subtitle);
            txtNextBookingTime = (TextView) findViewById(R.id.bookingmap_txt_nextbooking_time);

            // The panel's expanded height is fixed at 64 dp, converted once to pixels here.
            panelNextBookingHeightPx = DisplayUtils.dp2px(getContext().getResources(), 64);

            // Taken from the controller before the first paint so _updateNextBookingInfo can show
            // the panel and start tracking at once.
            nextBooking = this.tuiController.getNextBooking();
            this._updateNextBookingInfo();

			// If bookings are not synchronized yet, sync them now!
			if (!this.tuiController.areBookingsSynchronized()) {
                // Sync runs once per controller: onSyncBookingsOK sets the synchronized flag, so
                // later scenes skip this step.
                final SyncBookingsProcessCallback callback = this;
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread; the result comes back through onSyncBookingsOK
                        // or onSyncBookingsError on that worker's thread.
                        tuiController.processSyncBookings(callback, getContext());
                    }
                });
			}
		}
	}

    ///////////////////////////////////////////
	// Implementation of the map
    ///////////////////////////////////////////
	@Override
    public void onMapReady(GoogleMap googleMap) {
		// The map may arrive null. In that case, or when initialization throws, mapsEnabled ends
		// up false and no location tracking, layout listener or address resolver is set up.
		this.map = googleMap;

		boolean mapsEnabled = true;
		// Without a map the address fields and next button are disabled, and the error is shown
		// after layout.
		if (this.map == null) {
			this.etPickup.setEnabled(false);
            this.etDest.setEnabled(false);
            this.btnPreBooking.setEnabled(false);
			this._processMapErrorOnSceneLoadCompleted();
			mapsEnabled = false;
		} else {
			// Try to detect errors
			try {
				// Initialization runs again here because its failure in the constructor was only
				// logged; an exception here is treated as Play services being unavailable.
				MapsInitializer.initialize(this.getContext());
				this.map.setOnCameraChangeListener(this);
			} catch (Exception e) {
				// GooglePlayServicesNotAvailableException
				Debug.e("GooglePlayServicesNotAvailable", e);
				this._processMapErrorOnSceneLoadCompleted();
				mapsEnabled = false;
			}
		}

		// Every step below needs a working map, so all of them are skipped when mapsEnabled is
		// false.
		if (mapsEnabled) {
			// Paired with stopUILocationTracking in pauseScene and close, and renewed in
			// resumeScene.
			this.tuiController.requestUILocationTracking();

			// The map's location layer is fed by this scene as its LocationSource, so the map
			// calls activate/deactivate and receives fixes through locationChanged.
			this.map.setMyLocationEnabled(true);
			this.map.setLocationSource(this);

			// The built-in buttons are turned off; the scene's own my-location button uses
			// _showCurrentUserLocation instead.
			final UiSettings settings = map.getUiSettings();
			settings.setMyLocationButtonEnabled(false);
			settings.setZoomControlsEnabled(false);
			settings.setCompassEnabled(false);
			settings.setRotateGesturesEnabled(false);
			settings.setTiltGesturesEnabled(false);

			// The last known fix is captured now for the layout listener. A booking that already
			// has a pickup sets userEnteredLocation so the fix does not move the camera off that
			// pickup.
			final Location loc = this.tuiController.getLastLocation();
			if (this.booking.getPickup() != null) {
				this.userEnteredLocation = true;
			}

            // Check map is ready on screen rather than in creation phase
            final ViewGroup rootView = ((ViewGroup) findViewById(R.id.bookingmap_root));
            // The listener runs once: it unregisters itself first, ignoring any failure, then
            // applies the captured fix and checks whether the location provider is off.
            final ViewTreeObserver vto = rootView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        vto.removeGlobalOnLayoutListener(this);
                    } catch (Exception e) {
                    }
                    // locationChanged always forwards the fix to the map's location layer and
                    // moves the camera only while userEnteredLocation is false.
                    if (loc != null) {
                        locationChanged(loc);
                    }
                    _checkLocationProviderStatus();
                }
            });

            // Editing starts on the pickup; this is set before the restore and switch calls below,
            // which depend on it.
            this.currentAddressIsPickup = true;

			// Setup address resolver
			this.addressResolverTask = new AddressResolverTask(this.addressToProcess);
			this.addressResolverThread = new Thread(this.addressResolverTask, "Address resolver");
			this.addressResolverThread.start();
			
			// Restoring the pickup rebuilds currentAddress from the saved description, coordinates
			// and POI id, updates the pickup field and animates the camera there.
			if (this.booking.getPickup() != null) {
				this._setAddressFromSearchResult(this.booking.getPickup().getDesc(), this.booking.getPickup().getLatitude(), this.booking.getPickup().getLongitude(), true,
						this.booking.getPickup().getIdPoi());
			}

			// Should ask for destination on map open
			if (this.tuiController.askForDestination(this.booking)) {
				// If last active address was destination, swap to destination
				if (this.tuiController.isAddressToEditIsDestination()) {
					// searchDestinationIsNoEmpty is false, so switching back to the destination
					// here does not open the address selector even when no destination exists.
					this._switchAddress(false, false);
				}
			}
		}
	}

	/**
	 * Warns only when the provider is off and the alert flag is still set. Cancel clears the flag
	 * so the warning is not shown again; Settings opens the system location screen and finishes
	 * the app.
	 */
	protected void _checkLocationProviderStatus() {
		if (!this.tuiController.isLocationProviderEnabled() && this.tuiController.isAlertAboutDisabledLocationProvider()) {
			final AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(this.getContext());
			alertBuilder.setTitle(R.string.bookingmap_locationProviderDisabled_title);
			alertBuilder.setMessage(R.string.bookingmap_locationProviderDisabled_msg);

			alertBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					tuiController.setAlertAboutDisabledLocationProvider(false);
				}
			});

			alertBuilder.setPositiveButton(R.string.bookingmap_locationProviderDisabled_settings, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					tuiController.openSystemLocationSettings();
					tuiController._finishApp();
				}
				
			});
			
			alertBuilder.show();
		}
	}

	///////////////////////////////////////////
	// Error processing
	//////////////////////////////////////////

	private void _processMapErrorOnSceneLoadCompleted() {
		// The error is shown only after the root view has been laid out, so the toast or dialog
		// appears over a built scene.
		final ViewGroup root = (ViewGroup) findViewById(R.id.bookingmap_root);

		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				try {
					// areGooglePlayServicesAvailable signals a problem by throwing; if it returns,
					// the map failed for some other reason and a generic toast is shown instead of
					// the services error dialog.
					tuiController.areGooglePlayServicesAvailable();
					tuiController.showToast(R.string.bookingmap_errorNoMap, true, 3);
				} catch (final GooglePlayServicesNotAvailableException e) {
					// Display android built-in error dialog
					GooglePlayServicesUtil.getErrorDialog(e.errorCode, tuiController.getActivity(), 3).show();
				}
			}
		});
	}

	///////////////////////////////////////////
	// Management of the Scene
	//////////////////////////////////////////

	@Override
	public void close() {
        // closed is set first so a sync callback still running skips its UI refresh. The resolver,
        // location tracking and tracking monitor are then stopped before the map is detached.
        this.closed = true;

        // Stop address resolver
		this._stopAddressResolver();
		
		// Stop tracking
		this.tuiController.stopUILocationTracking();

		// Stop tracking monitor
		if (this.trackingMonitor != null) {
			this.trackingMonitor.stop(false);
			this.trackingMonitor = null;
		}
		
		// Drop map
		if (this.map != null) {
			// The map is detached from this LocationSource and its location layer turned off
			// before the MapView is destroyed below.
			this.map.setLocationSource(null);
			this.map.setMyLocationEnabled(false);
			this.map = null;
		}
		
		// Dispose the map view
		if (this.mapView != null) {
			// The MapView is removed from the root before onDestroy, and the field is nulled so
			// lifecycle methods called later skip it.
			final ViewGroup root = (ViewGroup) findViewById(R.id.bookingmap_root);
			root.removeView(this.mapView);
			this.mapView.onLowMemory();
			this.mapView.onDestroy();
			this.mapView = null;
		}
		
		// try to clear memory...
		System.gc();		
	}

	/**
	 * Stops location updates and pauses the map. The tracking monitor is stopped with true but
	 * kept, unlike close and _updateNextBookingInfo, which stop with false and drop it, so
	 * resumeScene can start the same monitor again.
	 */
	@Override
	public void pauseScene() {
		super.pauseScene();

		// Stop tracking
		this.tuiController.stopUILocationTracking();
		
		if (this.mapView != null) {
			this.mapView.onPause();
		}
		
		if (trackingMonitor != null) {
			trackingMonitor.stop(true);
		}
	}

	@Override
	public void resumeScene() {
		// A scene that was closed but then resumed leaves at once through backToPrevState.
		if (this.closed) {
			this.tuiController.backToPrevState();
			
		} else {
			if (this.mapView != null) {
				
				// Passing this scene's own booking refreshes the active-bookings badge and
				// rechecks the next booking. If that booking is the next booking, its ids match
				// and the panel is repainted with the update sound.
				this.onBookingUpdated(this.booking, null);
				
				// Start tracking
				this.tuiController.requestUILocationTracking();
				
				this.mapView.onResume();
				
				if (trackingMonitor != null) {
					trackingMonitor.start();
				}
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		if (this.mapView != null) {
			this.mapView.onLowMemory();
		}
	}
	

	///////////////////////////////////////////
	// Implementation of LocationSource implements and LocationChanged
	///////////////////////////////////////////

    public synchronized void locationChanged(final Location location) {
		// Null fixes are ignored; a fix is always given to the map's location layer, but it moves
		// the camera only before the user has chosen a location.
		if (location != null) {
			if (this.locationChangedListener != null) {
				this.locationChangedListener.onLocationChanged(location);
			}

			if (!this.userEnteredLocation) {
				this._moveCamera(location.getLatitude(), location.getLongitude(), false);
			}
		}
	}

	/**
	 * Does nothing until the map is ready. The first move always goes to zoom 16.8 with no bearing
	 * or tilt. Later moves reset to that position when animated is true, or only pan and keep the
	 * user's zoom when it is false, as GPS fixes do.
	 */
	private void _moveCamera(final double latitude, final double longitude, boolean animated) {
		if (this.map != null) {
			final LatLng latLng = new LatLng(latitude, longitude);
			if (this.cameraInitialized) {
				CameraUpdate update = animated ? CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16.8f, 0, 0))
                        : CameraUpdateFactory.newLatLng(latLng);
                this.map.animateCamera(update);

            } else {
                this.cameraInitialized = true;
				CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16.8f, 0, 0));
				this.map.animateCamera(update);
			}
		}
	}

	/**
	 * The task is stopped and the thread interrupted to break it out of a blocking wait; any
	 * exception from interrupt is ignored.
	 */
	private void _stopAddressResolver() {
		if (this.addressResolverTask != null) {
            this.addressResolverTask.stop();
			try {
				this.addressResolverThread.interrupt();
			} catch (Exception e) {
			}
		}
	}

	// LocationSource implementations

	@Override
	public synchronized void activate(final OnLocationChangedListener listener) {
		// The map hands over its listener here when its location layer starts; locationChanged
		// then forwards fixes to it.
		this.locationChangedListener = listener;
	}

	@Override
	public synchronized void deactivate() {
		this.locationChangedListener = null;
	}
	
	///////////////////////////////////////////
	// Address selector - onCameraChange to locate closest address
	///////////////////////////////////////////
	
	@Override
	public void onCameraChange(final CameraPosition position) {
		// Camera moves at zoom 13 or less are ignored. At higher zoom a new lookup is queued when
		// there is no current address, when it has no description yet, or when the camera has
		// moved far enough from it.
		if (position != null) {
			if (position.zoom > 13.0f && (this.currentAddress == null || ValidationUtils.isEmpty(this.currentAddress.getDesc()) || this._cameraIsFarEnoughtFromCurrentAddress(position, this.currentAddress))) {
				// The new address has coordinates only and becomes current at once, so a result
				// for any earlier address is dropped. While it stays undescribed, every further
				// camera change queues again.
				this.currentAddress = new BookingAddress(null, position.target.latitude, position.target.longitude);

				// The slot is written and notify called while holding the array's lock, which
				// wakes the resolver thread waiting on that same array.
				synchronized(this.addressToProcess) {
					this.addressToProcess[0] = this.currentAddress;
					this.addressToProcess.notify();
				}
			}
		}
	}

	/**
	 * Results for an address that is no longer current are dropped here. The check is repeated on
	 * the UI thread because currentAddress can change before the posted runnable runs.
	 */
	@Override
	protected void _onResolvedAddress(final BookingAddress ba) {
		// Only update if it is still the current address
		if (ba == this.currentAddress) {
			tuiController.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					// A result with a null description changes nothing; otherwise it goes to the
					// field selected by currentAddressIsPickup at the time the runnable runs.
					if (currentAddress != null && currentAddress == ba && currentAddress.getDesc() != null) {
						// Update UI
						if (currentAddressIsPickup) {
							etPickup.setText(currentAddress.getDesc());
							booking.setPickup(currentAddress);
							_pickupAddressUpdated();
						} else {
							etDest.setText(currentAddress.getDesc());
							booking.setDestination(currentAddress);
							_destAddressUpdated();
						}
					}
				}
			});
		}
	}
	
	/**
	 * The first pickup reveals the hidden controls. With destination asked, the destination panel
	 * animates in first and the options and next button follow when that animation ends; later
	 * updates only animate the pickup field.
	 */
	protected void _pickupAddressUpdated() {
		if (this.panelOptions.getVisibility() != View.VISIBLE) {
			if (this.tuiController.askForDestination(this.booking)) {
				// Open it
				this.panelDest.setVisibility(View.VISIBLE);
				SceneAnimationUtils.animateNewViewAvailable(this.panelDest, new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// Open rest of the controls
						panelOptions.setVisibility(View.VISIBLE);
						SceneAnimationUtils.animateNewViewAvailable(panelOptions, null);

						btnPreBooking.setVisibility(View.VISIBLE);
						SceneAnimationUtils.animateNewViewAvailable(btnPreBooking, null);
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationStart(Animation animation) { }

				});
				
			} else {
				// Open rest of the controls
				this.panelOptions.setVisibility(View.VISIBLE);
				SceneAnimationUtils.animateNewViewAvailable(this.panelOptions, null);
				
				this.btnPreBooking.setVisibility(View.VISIBLE);
				SceneAnimationUtils.animateNewViewAvailable(this.btnPreBooking, null);
			}
		} else {
			SceneAnimationUtils.animateContentUpdated(this.etPickup);
		}

		// Reads currentAddress, not the booking's pickup, so callers must run this while
		// currentAddress is still the pickup. A matching favourite copies its alias and favourite
		// flag onto the address, and the star is set from the result.
		if (this.currentAddress != null) {
            BookingAddress favAddressFound = this.tuiController.isFavoriteAddress(this.currentAddress);
            if (favAddressFound != null) {
                this.currentAddress.setFavorite(true);
                this.currentAddress.setAlias(favAddressFound.getAlias());
            }
            this.chkFavPickup.setChecked(this.currentAddress.isFavorite());
		}
	}
	
	/**
	 * Same favourite lookup as for the pickup, applied to the destination star; it also relies on
	 * currentAddress being the destination at call time.
	 */
	protected void _destAddressUpdated() {
		SceneAnimationUtils.animateContentUpdated(this.etDest);
		
		if (this.currentAddress != null) {
            BookingAddress favAddressFound = this.tuiController.isFavoriteAddress(this.currentAddress);
            if (favAddressFound != null) {
                this.currentAddress.setFavorite(true);
                this.currentAddress.setAlias(favAddressFound.getAlias());
            }
            this.chkFavDest.setChecked(this.currentAddress.isFavorite());
		}
	}


	///////////////////////////////////////////
	// Reaction to user actions
	///////////////////////////////////////////
	
	@Override
	public void onClick(View v) {
		// Dispatches on view id; ids from the time dialog arrive here too because
		// _openBookingTimeSelector registers this scene on its shortcut buttons.
		final int id = v.getId();
		if (id == R.id.bookingmap_btn_next) {
			// The first submission passes true so the request searches for potential duplicate
			// bookings.
			this._processBooking(true);
		} else if (id == R.id.bookingmap_txt_pm_name) {
			this.tuiController.gotoStdPaymentMethods(this);
		} else if (id == R.id.bookingmap_txt_pm_subtitle) {
			this.tuiController.gotoStdPaymentMethods(this);
		} else if (id == R.id.bookingmap_pnl_pm) {
			this.tuiController.gotoStdPaymentMethods(this);
		} else if (id == R.id.bookingmap_img_pm_icon) {
			this.tuiController.gotoStdPaymentMethods(this);
		} else if (id == R.id.bookingmap_txt_when) {
			this._openBookingTimeSelector();
        } else if (id == R.id.bookingtime_btn_now) {
            // Each shortcut logs a usage event and then sets the time: 0 means ASAP, otherwise
            // that many minutes from now.
            this.tuiController.trackUsageEvent("Pickuptime shortcut", "type", "ASAP");
			this._timeShortcutSelected(0);
        } else if (id == R.id.bookingtime_btn_30m) {
            this.tuiController.trackUsageEvent("Pickuptime shortcut", "type", "30min");
			this._timeShortcutSelected(30);
        } else if (id == R.id.bookingtime_btn_60m) {
            this.tuiController.trackUsageEvent("Pickuptime shortcut", "type", "60min");
			this._timeShortcutSelected(60);
        }
		else if (id == R.id.bookingmap_panel_pickup) {
			// Tapping the field already being edited opens the address selector seeded with the
			// current address; tapping the other field only switches editing to it.
			if (this.currentAddressIsPickup) {
				this.tuiController.gotoStdAddressSelector(this.getString(R.string.bookingmap_pickupHint), this.currentAddress, this, null, false, 0);
			} else {
				this._switchAddress(true, true);
			}
		} else if (id == R.id.bookingmap_panel_dest) {
			if (!this.currentAddressIsPickup) {
				// Destination searches get the pickup's coordinates as the reference location, or
				// null when there is no usable pickup.
				this.tuiController.gotoStdAddressSelector(this.getString(R.string.bookingmap_destHint), this.currentAddress, this, this._getReferenceLocationForDestSearch(), true, 0);
			} else {
				this._switchAddress(false, true);
			}
		}
		else if (id == R.id.bookingmap_img_pickup_icon) {
			if (this.currentAddressIsPickup) {
				this.tuiController.gotoStdAddressSelector(this.getString(R.string.bookingmap_pickupHint), this.currentAddress, this, null, false, 0);
			} else {
				this._switchAddress(true, true);
			}
		} else if (id == R.id.bookingmap_img_dest_icon) {
			if (!this.currentAddressIsPickup) {
				this.tuiController.gotoStdAddressSelector(this.getString(R.string.bookingmap_destHint), this.currentAddress, this, this._getReferenceLocationForDestSearch(), true, 0);
			} else {
				this._switchAddress(false, true);
			}
		} else if (id == R.id.bookingmap_img_pickup_search) {
			if (this.currentAddressIsPickup) {
				this.tuiController.gotoStdAddressSelector(this.getString(R.string.bookingmap_pickupHint), this.currentAddress, this, null, false, 0);
			} else {
				this._switchAddress(true, true);
			}
		} else if (id == R.id.bookingmap_img_dest_search) {
			if (!this.currentAddressIsPickup) {
				this.tuiController.gotoStdAddressSelector(this.getString(R.string.bookingmap_destHint), this.currentAddress, this, this._getReferenceLocationForDestSearch(), true, 0);
			} else {
				this._switchAddress(false, true);
			}
		} else if (id == R.id.bookingmap_btn_user) {
			if (!this.tuiController.isUserLoggedIn()) {
				this.tuiController.goToLogin(1);
			} else {
				this.tuiController.goToUserProfile();
			}
		} else if (id == R.id.bookingmap_btn_menu) {
			this.tuiController.goToBookingListScene();
		} else if (id == R.id.bookingmap_btn_mylocation) {
			this._showCurrentUserLocation();
		} else if (id == R.id.bookingmap_star_pickup) {
            this._processFavAddressSwitch(true);
        } else if (id == R.id.bookingmap_star_dest) {
            this._processFavAddressSwitch(false);
        } else if (id == R.id.bookingmap_btn_help) {
			this.tuiController.getUICustomization().showCustomHelp(this.tuiController);
		} else if (id == R.id.bookingmap_panel_nextbooking) {
            // Ignored when no next booking is shown; otherwise the booking list scene is opened
            // before the booking's details.
            if (this.nextBooking != null) {
                this.tuiController.goToBookingListScene();
                this.tuiController.gotoBookingDetails(this.nextBooking);
            }
		}
	}

	/**
	 * Uses the map's own location layer, which this scene feeds. A fix at exactly 0,0 is treated
	 * as no fix, and the animated move resets zoom to 16.8.
	 */
	private void _showCurrentUserLocation() {
		if (this.map == null) {
			return;
		}
		final Location loc = this.map.getMyLocation();
		// Both coordinates zero means no usable fix, so the camera does not move.
		if (loc != null && (loc.getLatitude() != 0 || loc.getLongitude() != 0)) {
			this._moveCamera(loc.getLatitude(), loc.getLongitude(), true);
		}
	}

    /**
     * Runs after the click has already toggled the checkbox, so isChecked is the new state:
     * checked adds or edits a favourite, unchecked removes it by alias.
     */
    private void _processFavAddressSwitch(boolean pickup) {
        CheckBox chkFav = pickup ? this.chkFavPickup : this.chkFavDest;
        final BookingAddress ba = pickup ? this.booking.getPickup() : this.booking.getDestination();
        if (chkFav.isChecked()) {
            // An address without a description or coordinates cannot become a favourite, so the
            // star is unchecked again.
            if (ba != null && ba.getDesc() != null && ba.hasCoords()) {
                final BookingAddress favFound = this.tuiController.isFavoriteAddress(ba);

                final AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(this.getContext());
                final View dialogView = this.tuiController.inflateView(R.layout.dlg_favaddress);

                final EditText etAlias = (EditText) dialogView.findViewById(R.id.favaddress_et_alias);
                TextView txtDesc = (TextView) dialogView.findViewById(R.id.favaddress_txt_desc);
                TextView txtTitle = (TextView) dialogView.findViewById(R.id.favaddress_txt_title);
                txtDesc.setText(ba.getDesc());

                alertBuilder.setView(dialogView);

                if (favFound != null) {
                    txtTitle.setText(R.string.bookingmap_edit_favaddress);
                    etAlias.setText(favFound.getAlias());
                } else {
                    txtTitle.setText(R.string.bookingmap_add_favaddress);
                }

                // The dialog cannot be dismissed by tapping outside, so the user has to choose
                // Cancel or Save, which keeps the star in step with the stored favourites.
                alertBuilder.setCancelable(false);
                final CheckBox chk = chkFav;
                alertBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling a new favourite unchecks the star; cancelling an edit leaves
						// it checked because the favourite still exists.
						if (favFound == null) {
							chk.setChecked(false);
						}
					}
				});
                alertBuilder.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty alias or one already taken only shows a toast and stores
						// nothing. favFound is passed to existsFavoriteAddress along with the
						// alias.
						String alias = etAlias.getText().toString().trim();
						if (ValidationUtils.isEmpty(alias)) {
							tuiController.showToast(R.string.favaddress_error_noAlias, false, 3);
							
						} else if (tuiController.existsFavoriteAddress(alias, favFound)) {
							tuiController.showToast(R.string.favaddress_error_aliasalreadyExists, false, 3);
							
						} else {
							// If found to update, update details
							if (favFound == null) { // Add address
								ba.setAlias(alias);
								ba.setFavorite(true);
								tuiController.addNewFavoriteAddress(ba);
								dialog.dismiss();
								tuiController.trackUsageEvent("Favorite address - update");
								
							} else { // Update address
								// Editing copies the current description and coordinates into the
								// stored favourite and saves the whole favourites list.
								favFound.setAlias(alias);
								favFound.setDesc(ba.getDesc());
								favFound.setLatitude(ba.getLatitude());
								favFound.setLongitude(ba.getLongitude());
								favFound.setFavorite(true);
								ba.setFavorite(true);
								tuiController.saveFavoriteAddresses();
								dialog.dismiss();
								tuiController.trackUsageEvent("Favorite address - update");
							}
						}
					}
				});
				
				alertBuilder.show();
                
            } else {
                chkFav.setChecked(false);
            }
        } else {
            // Unchecking removes by alias, so an address that never received an alias is not
            // removed here.
            if (ba != null && ba.getAlias() != null) {
                this.tuiController.removeFavoriteAddress(ba.getAlias());
            }
        }
    }

    /**
     * The parameter is passed unchanged as searchPotentialDuplicates: true on a normal submit,
     * false after the user accepts a detected duplicate.
     */
    private void _processBooking(boolean potentialDuplicateBookingVerified) {
		// The flag is set before any check; each early exit below clears it, and on the request
		// path it stays set until a callback clears it.
		if (!this.processingPrebooking) {
			this.setProcessingPrebooking(true);

			// Set data that depends on the UI controls
			if (!this.tuiController.askForDestination(this.booking)) {
				this.booking.setDestination(null);
			}

			if (!this.tuiController.isUserLoggedIn()) {
				this.setProcessingPrebooking(false);

				final AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(this.getContext());
				alertBuilder.setTitle(R.string.bookingmap_error_noUser_title);
				alertBuilder.setMessage(this.getString(R.string.bookingmap_error_noUser_msg));
				alertBuilder.setIcon(R.drawable.ic_dialog_warn);
				alertBuilder.setPositiveButton(R.string.bookingmap_error_noUser_loginAction, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tuiController.goToLogin(1);
					}
				});
				alertBuilder.setNegativeButton(R.string.bookingmap_error_noUser_signupAction, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tuiController.goToSignUpStart();
					}
				});
				alertBuilder.show();

			} else if (!this.tuiController.getCurrentUser().isValidated()) {
				// An unvalidated user is sent to the confirmation-code step from the alert.
				this.setProcessingPrebooking(false);
				this.tuiController.showAlert(R.string.bookingmap_error_userNotValidated_title, this.getString(R.string.bookingmap_error_userNotValidated_msg), 2, new Runnable() {
					@Override
					public void run() {
						tuiController.goToSignUpConfirmationCodeStep();
					}
				});
				
			} else {
				// Validate booking
				final String valError = this.validateBooking(this.booking);
				// validateBooking returns null when the booking is valid, otherwise the message
				// shown in the toast.
				if (valError != null) {
					this.setProcessingPrebooking(false);
					this.tuiController.showToast(valError, true, 3);

				} else {
					// Process it
					this.progressDialog = new ProgressDialog(this.getContext());
					this.progressDialog.setMessage(this.getString(R.string.common_sendingRequest));
					this.progressDialog.show();

					final PreBookingProcessCallback callback = this;
                    // Copied into a final local so the background runnable can use it.
                    final boolean searchPotentialDuplicates = potentialDuplicateBookingVerified;
                    AsyncUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            tuiController.processPreBooking(callback, getContext(), searchPotentialDuplicates);
                        }
                    });
                }
			}
		}
	}

	/**
	 * Focus on either address field switches editing to it and, for an empty destination, opens
	 * the address selector.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			final int viewId = view.getId();
			if (viewId == R.id.bookingmap_et_pickup) {
				this._switchAddress(true, true);
				
			} else if (viewId == R.id.bookingmap_et_dest) {
				this._switchAddress(false, true);
			}
		}
	}

	/**
	 * A no-op when the requested field is already being edited. Otherwise the address under the
	 * marker is committed to the field being left, and only then is currentAddress replaced by the
	 * stored address of the other field.
	 */
	private void _switchAddress(boolean pickup, boolean searchDestinationIsNoEmpty) {
		if (this.currentAddressIsPickup != pickup) {
			// Switch address
			this.currentAddressIsPickup = pickup;
			// Stored in the controller so onMapReady can reopen on the destination the next time
			// the scene loads.
			this.tuiController.setAddressToEditIsDestination(!this.currentAddressIsPickup);
			// Notify onAddress Selection with current address but in the opposite field
			if (pickup) {
				// Switching to pickup: the marker icon changes and the address just edited is
				// saved as the destination before the pickup becomes current.
				this.imgMapMarker.setImageResource(R.drawable.ic_location_pickup);
				this.booking.setDestination(this.currentAddress);
				this._destAddressUpdated();
				
				this.currentAddress = this.booking.getPickup();
				
			} else {
				this.imgMapMarker.setImageResource(R.drawable.ic_location_dest);
				// Example: editing pickup at address A and tapping the destination sets pickup to
				// A, then makes the booking's destination current; if that is null and searching
				// is allowed, the selector opens.
				this.booking.setPickup(this.currentAddress);
				this._pickupAddressUpdated();
				
				this.currentAddress = this.booking.getDestination();
				// Open address selector if empty
				if (this.currentAddress == null && searchDestinationIsNoEmpty) {
					// No current address is passed, so the selector opens empty.
					this.tuiController.gotoStdAddressSelector(this.getString(R.string.bookingmap_destHint), null, this, this._getReferenceLocationForDestSearch(), true, 0);
				}
			}
			
			// Move the camera to the new current address
			if (this.currentAddress != null) {
				// The camera moves only if the newly current field already has an address;
				// otherwise the map stays where it is.
				this._moveCamera(this.currentAddress.getLatitude(), this.currentAddress.getLongitude(), true);
			}
			
			// Animate
			SceneAnimationUtils.animateFadeOutFadeIn(this.imgMapMarker);
		}
	}

    /**
     * Builds a Location from the pickup's coordinates; the provider name is only a label. Returns
     * null when there is no booking or no pickup with coordinates.
     */
    private Location _getReferenceLocationForDestSearch() {
		if (this.booking != null) {
			final BookingAddress pickup = this.booking.getPickup();
			if (pickup != null && pickup.hasCoords()) {
				final Location loc = new Location(LocationManager.GPS_PROVIDER);
				loc.setLatitude(pickup.getLatitude());
				loc.setLongitude(pickup.getLongitude());
				
				return loc;
			}
		}

		return null;
	}

	///////////////////////////////////////////
	// Processing of payment method selected
	///////////////////////////////////////////

	@Override
	public void onPaymentMethodSelected(PaymentMethodDescriptor pmd) {
        // A descriptor without a credit card gives a null card id, which _updatePM treats as not a
        // card.
        Long bankCardId = (pmd.getCreditCard() == null ? null : Long.valueOf(pmd.getCreditCard().getId()));
		this._updatePM(pmd.getPaymentMethodCode(), pmd.getAuthorization(), bankCardId, pmd.getName(), true);
	}
	
	///////////////////////////////////////////
	// Processing of Booking Time (When?)
	///////////////////////////////////////////

	private void _openBookingTimeSelector() {
		// The dialog's date spinner lists today and the next four days, so a spinner position is a
		// day offset from today.
		this.tuiController.trackUsageScene("a-PickupTimeSelection");
		
		final View view = this.uiController.inflateView(R.layout.dlg_bookingtime);
		// The shortcut buttons are wired to this scene's onClick, which closes the dialog through
		// dialogWhen.
		view.findViewById(R.id.bookingtime_btn_now).setOnClickListener(this);
		view.findViewById(R.id.bookingtime_btn_30m).setOnClickListener(this);
		view.findViewById(R.id.bookingtime_btn_60m).setOnClickListener(this);
		
		final Spinner spnDate = (Spinner) view.findViewById(R.id.bookingtime_spn_date);
		final SimpleDateFormat sdf = new SimpleDateFormat(this.getString(R.string.bookingtime_dateformat), Locale.getDefault());
		
		// Only the first two entries carry the today and tomorrow labels; the rest show just the
		// formatted date.
		final String[] dateOptions = new String[5];
		final Calendar calendar = GregorianCalendar.getInstance();
		
		dateOptions[0] = this.getString(R.string.bookingtime_date_today) + " " + sdf.format(calendar.getTime());
		calendar.add(Calendar.DATE, 1);
		dateOptions[1] = this.getString(R.string.bookingtime_date_tomorrow) + " " + sdf.format(calendar.getTime());
		calendar.add(Calendar.DATE, 1);
		dateOptions[2] = sdf.format(calendar.getTime());
		calendar.add(Calendar.DATE, 1);
		dateOptions[3] = sdf.format(calendar.getTime());
		calendar.add(Calendar.DATE, 1);
		dateOptions[4] = sdf.format(calendar.getTime());
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),  android.R.layout.simple_spinner_item, dateOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		spnDate.setAdapter(adapter);
		
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.bookingtime_time);
		timePicker.setIs24HourView(Boolean.TRUE);

		final AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(this.getContext());
		alertBuilder.setTitle(R.string.bookingtime_title);
		alertBuilder.setView(view);
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton(R.string.bookingtime_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebuilt from the current moment plus the day offset. Example: position 1 with
				// 08:15 on the picker gives tomorrow at 08:15:00.
				int selectedDate = spnDate.getSelectedItemPosition();
				
				Calendar common = GregorianCalendar.getInstance();
				common.add(Calendar.DATE, selectedDate);
				common.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				common.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				common.set(Calendar.SECOND, 0);
				
				final long when = common.getTimeInMillis();
				// validatePickupTime returns 0 when the time is accepted, otherwise a string
				// resource shown as a toast, and the booking time is left unchanged.
				int errorResId = validatePickupTime(when);
				if (errorResId != 0) {
					tuiController.showToast(errorResId, true, 3);
				} else {
					if (dialogWhen != null) {
						dialogWhen.dismiss();
					}
					dialogWhen = null;
					_setBookingTime(when);
				}
			}
		});

		alertBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});


		// The dialog is created and stored before it is shown so the shortcut handlers can reach
		// it.
		this.dialogWhen = alertBuilder.create();
		this.dialogWhen.show();
	}

	/**
	 * processSelection is true only for a choice the user just made; then a usage event is logged,
	 * but only when the method code actually changed.
	 */
	private void _updatePM(int paymentMethodCode, Authorization auth, Long bankCardId, String pmName, boolean processSelection) {
		if (processSelection) {
			if (paymentMethodCode != this.booking.getPaymentMethod()) {
				this.tuiController.trackUsageEvent("Payment method selected", "Payment method", pmName);
			}
		}
		
		this.booking.setPaymentMethod(paymentMethodCode);
		this.booking.setAuthorization(auth);
		this.booking.setBankCardId(bankCardId);
		// Any authorization marks the booking as a business booking.
		this.booking.setBusinessBooking(auth != null);
		
		// Code 0 means no payment method has been set
		final boolean noPaymentMethod = (paymentMethodCode == 0);
		if (noPaymentMethod) {
			this.txtPaymenMethodName.setText(R.string.home_mustAddPM);
			this.imgPaymenMethodIcon.setImageResource(R.drawable.ic_dialog_warn);
			this.txtPaymenMethodSubtitle.setText(R.string.home_noPMsubtitle);

		} else {
		    // A card counts as selected only for a positive id. Its current display name from the
		    // user's card list replaces the passed name, so a renamed card shows its new name.
		    boolean isCardTypeSelected = ((bankCardId != null) && (bankCardId > 0));
			if (isCardTypeSelected) { // Try to find if the name has changed
				final User user = this.tuiController.getCurrentUser();
				if (user != null) {
					final CreditCard card = user.findBankCardById(bankCardId);
					if (card != null) {
						pmName = card.getDisplayName();
					}
				}
			}
			
			this.txtPaymenMethodName.setText(pmName);
			this.imgPaymenMethodIcon.setImageResource(PaymentMethods.getIcon(paymentMethodCode, isCardTypeSelected));
			
			// Subtitle choice: a card gives the card subtitle; no authorization gives pay-in-taxi;
			// an authorization with a pay-in-taxi method shows that method's name followed by
			// pay-in-taxi; any other authorization gives the authorization subtitle.
			if (isCardTypeSelected) {
				this.txtPaymenMethodSubtitle.setText(R.string.paymentmethods_cardSubtitle);
				
			} else {
				if (auth == null) {
					this.txtPaymenMethodSubtitle.setText(R.string.paymentmethods_payInTaxiSubtitle);
					
				} else {
					if (PaymentMethods.isPayInTaxiMethod(paymentMethodCode)) {
						this.txtPaymenMethodSubtitle.setText(PaymentMethods.getPMName(this.getContext(), paymentMethodCode) + " - " +this.getString(R.string.paymentmethods_payInTaxiSubtitle));
						
					} else {
						this.txtPaymenMethodSubtitle.setText(R.string.paymentmethods_authSubtitle);
					}
				}
			}
		}
	}

	public String getPMDesc(int pmCode, Authorization auth) {
		return getPMDesc(pmCode, auth, this.getContext());
	}
	
	/**
	 * An authorization's alias takes precedence over the payment method's own name.
	 */
	public static String getPMDesc(int pmCode, Authorization auth, final Context context) {
		if (auth != null) {
			return auth.getAlias();
		}

		return PaymentMethods.getPMName(context, pmCode);
	}

	/**
	 * Called only from the time dialog's buttons, so dialogWhen refers to the open dialog.
	 * Example: 30 at 10:05 sets the pickup time to 10:35; 0 stores 0, meaning as soon as possible.
	 */
	private void _timeShortcutSelected(int plusMinutes) {
		this.dialogWhen.dismiss();
		this.dialogWhen = null;
		if (plusMinutes == 0) { // ASAP
			this._setBookingTime(0);
			
		} else {
			Calendar whenCal = GregorianCalendar.getInstance();
			whenCal.add(Calendar.MINUTE, plusMinutes);
			this._setBookingTime(whenCal.getTimeInMillis());
		}
	}
	
	/**
	 * 0 is the stored value for an immediate pickup and is displayed as "now"; any other value is
	 * formatted with DF.
	 */
	private void _setBookingTime(final long when) {
		this.booking.setPickupTS(when);
		
		if (when == 0) {
			this.txtWhen.setText(R.string.bookingmap_when_now);
		} else {
			this.txtWhen.setText(DF.format(new Date(when)));
		}
	}
	
	///////////////////////////////////////////
	// Processing of the Booking
	///////////////////////////////////////////
	
	@Override
	public void onPreBookingError(final String errorMsg, final boolean loginFailed, final boolean notConfirmed, final boolean needsToRestartBooking) {
		// Called from the background pre-booking work, so everything runs on the UI thread. The
		// progress dialog is closed and the next button re-enabled before the error is shown.
		this.tuiController.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				setProcessingPrebooking(false);

				// Login failures and unconfirmed accounts get their own alerts; any other error
				// goes to the customization's error dialog, and the scene is repainted when the
				// booking has to restart.
				if (loginFailed) {
					tuiController.showAlert(R.string.bookingmap_error_noUser_title, getString(R.string.bookingmap_error_noUser_msg), 2, new Runnable() {
						@Override
						public void run() {
							tuiController.goToLogin(1);
						}
					});
					
				} else if (notConfirmed) {
					tuiController.showAlert(R.string.bookingmap_error_userNotValidated_title, getString(R.string.bookingmap_error_userNotValidated_msg), 2, new Runnable() {
						@Override
						public void run() {
							tuiController.goToSignUpConfirmationCodeStep();
						}
					});

				} else {
					tuiController.getUICustomization().showOnBookingErrorDialog(tuiController, errorMsg);
					if (needsToRestartBooking) {
						tuiController.repaintCurrentScene();
					}
				}
			}
		});
	}

	/**
	 * Success only dismisses the progress dialog and moves on to the confirmation scene.
	 */
	@Override
	public void onPreBookingOk() {
		this.tuiController.runOnUIThread(new Runnable() {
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
	public void onBookingDuplicateDetected(final Booking potentialDuplicate) {
		this.tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared here so that _processBooking(false), called if the user
				// accepts, passes its guard.
				setProcessingPrebooking(false);

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				String desc = "";
				if (potentialDuplicate != null) {
					// Adjust time
					Calendar cal = GregorianCalendar.getInstance(potentialDuplicate.getServerPickupTimezone()); // Force timezone
					// The duplicate's pickup time is shown as HH:mm in the server's pickup
					// timezone, for example 14:05, not in the device's timezone.
					cal.setTimeInMillis(potentialDuplicate.getServerPickupTS());
					String strTime = String.format("%1$tH:%1$tM", cal);
					desc = getString(R.string.bookingmap_confirm_duplicatebooking_desc, potentialDuplicate.getPickup().getDesc(), strTime);
				}
				String duplicate = getString(R.string.bookingmap_confirm_duplicatebooking_duplicate);
				String cancel = getString(R.string.bookingmap_confirm_duplicatebooking_cancel);

				tuiController.askForConfirmation(R.string.bookingmap_confirm_duplicatebooking_title, desc, duplicate, cancel, new Runnable() {
					@Override
					public void run() { // Accept
                        tuiController.trackUsageEvent("[CREATENEW] PotentialBookingDuplicate");
						// Accepting resubmits with false, so the duplicate search is skipped this
						// time.
						_processBooking(false);
					}
				}, new Runnable() {
					@Override
					public void run() { // Cancel
                        tuiController.trackUsageEvent("[CANCEL] PotentialBookingDuplicate");
                        // Cancelling opens the existing booking instead of creating a new one.
                        tuiController.gotoBookingDetails(potentialDuplicate);
					}
				});
			}
		});
	}

	/**
	 * Keeps the guard flag and the next button's enabled state in step: the button is disabled
	 * while a request is running.
	 */
	private void setProcessingPrebooking(boolean processing) {
		this.processingPrebooking = processing;
		this.btnPreBooking.setEnabled(!processing);
	}
	

	/**
	 * Builds a new current address from a search result with its POI id, writes it into the chosen
	 * field and booking, and animates the camera to it.
	 */
	private void _setAddressFromSearchResult(String desc, double latitude, double longitude, boolean pickup, long idPoi) {
		// Update the search field
		TextView edit = this._getSearchEditText(pickup);
		edit.setText(desc);
		
		// Update current address
		this.currentAddress = new BookingAddress(desc, latitude, longitude);
        this.currentAddress.setIdPoi(idPoi);
		
		// Notify booking
		if (pickup) {
			this.booking.setPickup(this.currentAddress);
			this._pickupAddressUpdated();

		} else {
			this.booking.setDestination(this.currentAddress);
			this._destAddressUpdated();
		}
		
		// Move the camera
		this._moveCamera(latitude, longitude, true);
	}
	

	private TextView _getSearchEditText(boolean pickup) {
		return pickup ? this.etPickup : this.etDest;
	}

	///////////////////////////////////////////
	// Address selection listener
	///////////////////////////////////////////

	@Override
	public void onAddressSelection(BookingAddress address) {
		// Records the selected address in whichever booking field is currently being edited,
		// replacing currentAddress.
		this.currentAddress = address;
		if (this.currentAddressIsPickup) {
			this.booking.setPickup(this.currentAddress);
		} else {
			this.booking.setDestination(this.currentAddress);
		}
	}

	//////////////////////////////////////////
	// Payment method updates
	/////////////////////////////////////////

	@Override
	public void onBookingPaymentMethodUpdated(final Booking booking) {
		// Only changes to this scene's own booking instance are shown, checked by identity.
		if (booking == this.booking) {
			this.tuiController.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					// Chooses the same name as getPMDesc: the authorization alias if present,
					// otherwise the method's name; processSelection is false, so no usage event is
					// logged.
					final String pmName = booking.getAuthorization() == null ? PaymentMethods.getPMName(getContext(), booking.getPaymentMethod()) : booking.getAuthorization()
							.getAlias();
					_updatePM(booking.getPaymentMethod(), booking.getAuthorization(), booking.getBankCardId(), pmName, false);
				}
			});
		}
	}

	///////////////////////////////////////////
	// Booking updates
	///////////////////////////////////////////

	@Override
	public void onBookingUpdated(final Booking updatedBooking, String strMsg) {
		// Runs on the UI thread: it refreshes the badge, then repaints the next-booking panel only
		// when that booking changes.
		this.tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
                _updateActiveBookingsCount(tuiController.getCountActiveBookings());

                // Check if next booking has changed!
                final Booking nextBookingTmp = tuiController.getNextBooking();

                // An update is needed when a next booking appears or disappears, when a different
                // id becomes next, or when the updated booking is itself the next one. Example:
                // next id 7 and update for id 9 gives no repaint; an update for id 7 repaints and
                // plays the sound.
                boolean mustUpdate = false;

                if (nextBooking == null && nextBookingTmp != null) {
                    // Update needed
                    mustUpdate = true;

                } else if (nextBooking != null && nextBookingTmp == null) {
                    // Update needed
                    mustUpdate = true;

                } else if (nextBooking != null && nextBookingTmp != null && (nextBookingTmp.getId() != nextBooking.getId())) {
                    // Update needed (other booking is next booking)
                    mustUpdate = true;

                } else if (nextBookingTmp != null && updatedBooking != null && updatedBooking.getId() == nextBookingTmp.getId()) {
                    // Update needed since some noticeable change has been done
                    mustUpdate = true;
                }

                // The new value is stored before the repaint because _updateNextBookingInfo reads
                // the field.
                if (mustUpdate) {
                    nextBooking = nextBookingTmp;
                    // Reproduce a sound
                    tuiController.playSound_BookingUpdated();
                    _updateNextBookingInfo();
                }
			}
		});
	}

    /**
     * Marks bookings synchronized so later scenes skip the sync. A null updated booking means only
     * a change of next booking triggers a repaint.
     */
    @Override
    public void onSyncBookingsOK() {
        this.tuiController.setBookingsSynchronized(true);
        if (!closed) {
            onBookingUpdated(null, null);
        }
    }

    /**
     * Errors leave the synchronized flag unset, so the sync runs again the next time this scene is
     * built.
     */
    @Override
    public void onSyncBookingsError(String errorMsg) {
    }
	
	///////////////////////////////////////////
	// Taxi Tracking monitoring
	///////////////////////////////////////////

    @Override
    public void onTrackingCabLocationUpdated(Booking booking, boolean moved, double latitude, double longitude) {
    }

    @Override
    public void onTrackingETAUpdated(Booking booking, boolean pickupETAUpdated) {
        // The panel is refreshed only when the ETA belongs to the booking it shows, compared by
        // id.
        if (this.nextBooking != null && booking != null && this.nextBooking.getId() == booking.getId()) {
            this._updateNextBookingInfo();
        }
    }

    /**
     * Handled like any booking update, which may repaint the panel and restart tracking.
     */
    @Override
    public void onTaxiTrackingAvailable(Booking booking, String msg) {
        this.onBookingUpdated(booking, msg);
    }

    /**
     * With no next booking, the panel collapses and tracking stops. Otherwise the panel is filled
     * in, and the tracking monitor is kept, replaced or created to match the booking's stage.
     */
    private void _updateNextBookingInfo() {
		Booking bookingToTrack = this.nextBooking;

        if (bookingToTrack == null) {
            // Hide panel and reset size
            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) panelNextBooking.getLayoutParams();
            // The panel is shrunk to 1 px and made invisible, so it stays in the layout at a tiny
            // size.
            rlp.height = 1;
            panelNextBooking.setLayoutParams(rlp);
            panelNextBooking.setVisibility(View.INVISIBLE);

            // Stopping with false and dropping the reference ends tracking for good, unlike the
            // pause in pauseScene.
            if (this.trackingMonitor != null) {
                this.trackingMonitor.stop(false);
            }
            this.trackingMonitor = null;

        } else {
            // Show panel and set size
            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) panelNextBooking.getLayoutParams();
            rlp.height = panelNextBookingHeightPx;
            panelNextBooking.setLayoutParams(rlp);
            txtNextBookingTitle.setText(this.getNextBookingDisplayStateTitle(this.getContext(), bookingToTrack));
            txtNextBookingSubtitle.setText(this.getNextBookingDisplayStateSubtitle(this.getContext(), bookingToTrack));
            txtNextBookingTime.setText(this.getNextBookingDisplayPickupTime(this.getContext(), bookingToTrack));
			int bgId = this.getNextBookingDisplayBackgroundId(bookingToTrack);

            panelNextBooking.setBackgroundResource(bgId);
            panelNextBooking.setVisibility(View.VISIBLE);

            // Setup tracking
            if (this.trackingMonitor != null) {
                // Update tracking for the new booking
                if (this.trackingMonitor.getBooking() != bookingToTrack) {
                    // The monitor is bound to one booking object, compared by identity, so a
                    // different object, even with the same id, gets a new monitor.
                    this.trackingMonitor.stop(false);
                    this.trackingMonitor = null;
                } else { // Same booking
                    // A monitor following the taxi to the pickup is replaced once the customer is
                    // travelling, so the one created below targets the destination.
                    if (this.trackingMonitor.isPickupTracking() && bookingToTrack.isCustomerTravelling()) {
                        this.trackingMonitor.stop(false);
                        this.trackingMonitor = null;
                    }
                }
            }

            // Target choice: the destination while travelling, otherwise the pickup when tracking
            // is available. Coordinates of exactly 0,0 count as missing, so no monitor starts.
            if (this.trackingMonitor == null) {
                double clat = 0;
                double clng = 0;
                boolean trackingToPickup = false;
                boolean canShowTracking = false;

                // Is travelling
				if (bookingToTrack.isCustomerTravelling()) {
                    BookingAddress bd = bookingToTrack.getDestination();
                    if (bd != null) {
                        clat = bd.getLatitude();
                        clng = bd.getLongitude();
                        if (clat != 0 || clng != 0) {
                            canShowTracking = true;
                            trackingToPickup = false;
                        }
                    }

                } else if (bookingToTrack.isTrackingAvailable()) {
                    BookingAddress pu = bookingToTrack.getPickup();
                    if (pu != null) {
                        clat = pu.getLatitude();
                        clng = pu.getLongitude();

                        if (clat != 0 || clng != 0) {
                            canShowTracking = true;
                            trackingToPickup = true;
                        }
                    }
                }

                // The last argument tells the monitor whether it is tracking towards the pickup
                // (true) or the destination (false).
                if (canShowTracking) {
                    this.trackingMonitor = new TaxiTrackingMonitor(this.tuiController, clat, clng, bookingToTrack, this, trackingToPickup);
                    this.trackingMonitor.start();
                }
            }
        }
    }
    /**
     * Zero or a negative count hides the badge; any positive count is shown as plain digits.
     */
    private void _updateActiveBookingsCount(int count) {
        if (count <= 0) {
            txtMenuIconBadge.setVisibility(View.INVISIBLE);

        } else {
            txtMenuIconBadge.setText(Integer.toString(count));
            txtMenuIconBadge.setVisibility(View.VISIBLE);
        }
    }


    //////////////////////////////////////////
	// UI Helpers
	//////////////////////////////////////////

    public int getNextBookingDisplayBackgroundId(Booking b) {
        int bgId;
        // Travelling is checked first, so a confirmed trip already under way shows yellow rather
        // than green; confirmed or committed bookings show green, and all others blue.
        if (b.isCustomerTravelling()) {
            bgId = R.drawable.bg_nextbooking_yellow;
        } else if (b.getState() == Booking.STATE_CONFIRMED || b.isCommitted()) {
            bgId = R.drawable.bg_nextbooking_green;
        } else {
            bgId = R.drawable.bg_nextbooking_blue;
        }

		return bgId;
	}

    /**
     * Returns an empty string for any state other than sent or confirmed, and for a sent booking
     * whose pickup or description is missing.
     */
    public String getNextBookingDisplayStateTitle(final Context context, Booking b) {
        String strTitle = "";

        if (b.getState() == Booking.STATE_SENT && !b.isCommitted()) { // Booked or dispatching
            // A missing pickup throws here and is swallowed, leaving the title empty.
            try {
                strTitle = b.getPickup().getDesc();
            } catch (Exception e) {
            }

        } else if (b.getState() == Booking.STATE_CONFIRMED || b.isCommitted()) { // Confirmed
            // A confirmed booking shows the destination while travelling, or a no-destination
            // label if there is none; with tracking it shows the assigned car, and otherwise the
            // pickup.
            if (b.isCustomerTravelling()) {
                if (b.getDestination() != null) {
                    strTitle = b.getDestination().getDesc();
                } else {
                    strTitle = context.getString(R.string.bookingstate_noDestination);
                }
            } else if (b.isTrackingAvailable()) {
                strTitle = b.getAssignedCarDesc();
            } else {
                try {
                    strTitle = b.getPickup().getDesc();
                } catch (Exception e) {
                }
            }
        }

        return strTitle;
    }

    /**
     * Subtitle per stage: dispatching or requested for sent bookings; travelling, cab arriving or
     * confirmed for confirmed ones; empty for other states.
     */
    public String getNextBookingDisplayStateSubtitle(final Context context, Booking b) {
        String strSubtitle = "";

        if (b.getState() == Booking.STATE_SENT && !b.isCommitted()) { // Booked or dispatching
            if (b.isDispatching()) {
                strSubtitle = context.getString(R.string.bookingstate_dispatching);
            } else {
                strSubtitle = context.getString(R.string.bookingstate_requested);
            }

        } else if (b.getState() == Booking.STATE_CONFIRMED || b.isCommitted()) { // Confirmed
            if (b.isCustomerTravelling()) {
                strSubtitle = context.getString(R.string.bookingstate_travelling);
            } else if (b.isTrackingAvailable() && !b.shouldBeStarted(System.currentTimeMillis())) {
                // Cab arriving is shown only while tracking is available and shouldBeStarted
                // reports false for the current time.
                strSubtitle = context.getString(R.string.bookingstate_cab_arriving);
            } else {
                strSubtitle = context.getString(R.string.bookingstate_confirmed);
            }

        }

        return strSubtitle;
    }

    /**
     * Shows a duration in minutes while travelling or while the cab is arriving, and otherwise the
     * pickup clock time; other states give an empty string.
     */
    public String getNextBookingDisplayPickupTime(final Context context, Booking b) {
        String strPickupTime = "";

		if (b.getState() == Booking.STATE_SENT && !b.isCommitted()) { // Booked or dispatching
			strPickupTime = _getNextBookingDisplayPickupTime(b);

        } else if (b.getState() == Booking.STATE_CONFIRMED || b.isCommitted()) { // Confirmed
			if (b.isCustomerTravelling()) {
                // A destination ETA of 0 or less leaves the time empty.
                int arrivingMins = b.getDestinationETAMins();
                if (arrivingMins > 0) {
                    strPickupTime = context.getString(R.string.common_duration_minutes, arrivingMins);
                }
			} else if (b.isTrackingAvailable() && !b.shouldBeStarted(System.currentTimeMillis())) {
                // A negative pickup ETA means none is known, so the clock time is shown; an ETA of
                // 0 is raised to 1, showing "1 minute" rather than zero.
                if (b.getPickupETAMins() < 0) {
                    strPickupTime = _getNextBookingDisplayPickupTime(b);
                } else {
                    int mins = b.getPickupETAMins();
                    if (mins < 1) {
                        mins = 1;
                    }
                    strPickupTime = context.getString(R.string.common_duration_minutes, mins);
                }
			} else {
				strPickupTime = _getNextBookingDisplayPickupTime(b);
			}
		}
		
		return strPickupTime;
	}

    private String _getNextBookingDisplayPickupTime(Booking b) {
        // Dispatching or committed: Display pickup time
        Calendar cal = GregorianCalendar.getInstance(b.getServerPickupTimezone()); // Force timezone
        // The server pickup timestamp is formatted as HH:mm in the server's pickup timezone, so
        // the shown time does not shift with the device timezone.
        cal.setTimeInMillis(b.getServerPickupTS());
        return String.format("%1$tH:%1$tM", cal);
    }
}
