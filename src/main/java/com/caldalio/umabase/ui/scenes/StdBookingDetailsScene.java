/*
 * Shows the details of one taxi booking: an info panel, a map with pickup, destination and taxi
 * markers, and an options menu for cancelling, calling, sharing, repeating, navigating, adding to
 * calendar and reporting a problem. The constructor creates the MapView and requests the map
 * asynchronously; onMapReady configures it, registers this scene as its location source, places
 * the pickup marker after layout and refreshes a stale booking. _showDynamicBookingData is the
 * central refresh, called from onMapReady, resumeScene, booking updates and ETA updates; it
 * redraws the panel, adds the destination marker once and replaces or creates the
 * TaxiTrackingMonitor. pauseScene stops tracking but keeps the monitor so resumeScene can restart
 * it, while close releases the map and sets closed. Callbacks that may arrive off the UI thread
 * hop back onto it through runOnUIThread before they touch views or scene state.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.ShareCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.managers.service.IntercomManager;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingCancellationProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.BookingStateHelper;
import com.caldalio.umabase.ui.util.ITrackingTaxiListener;
import com.caldalio.umabase.ui.util.MapMarker;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class StdBookingDetailsScene extends Scene 
        implements LocationSource, ILocationScene, ITrackingTaxiListener, OnMapReadyCallback, IBookingUpdateListenerScene,
        View.OnClickListener, BookingCancellationProcessCallback, INavigateUpCapableScene {

    /**
     * Created only when a booking is supplied; close and the null checks elsewhere treat a null
     * mapView as "no map to drive".
     */
    private MapView mapView;
    /**
     * Set in onMapReady and cleared in close, so marker and camera helpers check it before use.
     */
    private GoogleMap map;

    /**
     * Tracks the taxi for the current booking; it is replaced whenever the booking changes or the
     * customer goes on board, and kept across pauseScene so it can be restarted.
     */
    private TaxiTrackingMonitor trackingMonitor;

    /**
     * Listener handed over by the map through activate; locationChanged forwards fixes to it, and
     * the synchronized methods keep the swap and the forwarding from interleaving.
     */
    private OnLocationChangedListener locationChangedListener;
    /**
     * Becomes true after the first camera placement, either through _moveCamera or
     * _adjustZoomToShowAllItems, so later moves keep the user's zoom level.
     */
    private boolean cameraInitialized;

    /**
     * Replaced from the UI thread when an update for the same booking id arrives; readers copy it
     * into a local first so one pass sees a single booking.
     */
    private volatile Booking booking;
    /**
     * Set the first time a destination marker is attempted, so repeated refreshes never add a
     * second destination marker.
     */
    private volatile boolean destinationInMap = false;
    /**
     * Every marker placed on the map; _adjustZoomToShowAllItems fits the camera around all of
     * them.
     */
    private volatile ArrayList<Marker> markers;
    /**
     * Created lazily on the first cab position and then moved in place, so only one taxi marker
     * exists.
     */
    private volatile Marker markerTaxi;
    private ProgressDialog progressDialog;

    /**
     * Hides the cancel menu item while a cancellation is pending; it is reset only when the
     * cancellation fails.
     */
    private boolean cancellationRequested = false;
    /**
     * Number chosen in onPrepareOptionsMenu and read back when the call item is selected.
     */
    private String phoneToCall;

    /**
     * Set by close; resumeScene checks it to leave the scene instead of reviving a released map.
     */
    volatile boolean closed = false;
    
    public StdBookingDetailsScene(TakseeUIController tuiController, Booking booking) {
        super(tuiController, 
                R.layout.scn_std_bookingdetails, 
                R.string.bookingdetails_title, 
                -1, 
                1, 
                R.menu.menubookingdetail, true);
        
        this.booking = booking;

        // Capacity 2 fits the usual pickup and destination markers; the taxi marker grows the
        // list.
        markers = new ArrayList<>(2);

        // Without a booking no map is created, so mapView stays null and the map-related lifecycle
        // calls are skipped.
        if (booking!=null) {
            mapView = (MapView) findViewById(R.id.bookingdetails2_map);
            // A MapView hosted outside a fragment must be driven through its lifecycle by hand, so
            // it is created and resumed here and paused, resumed and destroyed from the scene
            // methods.
            mapView.onCreate(null);
            mapView.onResume();
            try {
                MapsInitializer.initialize(getContext());
            } catch (Exception e) {
                Debug.e("Error initializing map 1", e);
            }
            // onMapReady is called back with the map once it is available.
            mapView.getMapAsync(this);
        }
    }

    /**
     * Finishes map setup, shows the booking data and may start a background sync; booking is
     * dereferenced here, so this path relies on the constructor having been given a booking.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Cleared when the map is null or initialization throws, so the UI setup below is skipped
        // and only the error path runs.
        boolean initMapUI = true;

        // A null map means Maps is unusable; the error is shown after the scene has been laid out.
        if (map == null){
            _processMapErrorOnSceneLoadCompleted();
            initMapUI = false;
        } else {
            try {
                // Initializing GMaps for real!
                MapsInitializer.initialize(getContext());
            } catch (Exception e) {
                // GooglePlayServices not available
                Debug.e("GooglePlayServicesNotAvailable", e);
                _processMapErrorOnSceneLoadCompleted();
                initMapUI = false;
            }
        }
        
        // Location tracking is requested before enabling my-location so the scene starts receiving
        // fixes to forward through locationChanged.
        if (initMapUI) {
            tuiController.requestUILocationTracking();
            map.setMyLocationEnabled(true);
            // Makes the map take its my-location dot from this scene rather than from its own
            // provider.
            map.setLocationSource(this);

            UiSettings sett = map.getUiSettings();
            sett.setMyLocationButtonEnabled(true);
            sett.setZoomControlsEnabled(false);
            sett.setRotateGesturesEnabled(true);
            sett.setTiltGesturesEnabled(true);

            // Captured now so the first known position can be pushed to the map once the layout
            // pass completes.
            final Location loc = tuiController.getLastLocation();
            // After the view has finished rendering (so we know the size of the map), we do post-init
            final ViewTreeObserver vto = ((ViewGroup) findViewById(R.id.bookingdetails2_root)).getViewTreeObserver();
            vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Removed at once so this one-shot setup runs only on the first layout pass.
                    vto.removeGlobalOnLayoutListener(this);
                    // The listener from activate may still be null, in which case locationChanged
                    // drops the fix.
                    if (loc!=null)
                        locationChanged(loc);
                    // The pickup marker is added after layout because addMapMarker fits the camera
                    // to the map's measured size.
                    BookingAddress pickup = booking.getPickup();
                    if (pickup!=null && pickup.hasCoords()) {
                        addMapMarker(new MapMarker(pickup.getLatitude(), pickup.getLongitude() ,
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_location_trackingpickup), 
                                1));
                        if (!cameraInitialized)
                            _moveCamera(pickup.getLatitude(), pickup.getLongitude(), false, false);
                    }
                }
            });
        }
        // Runs even when map setup failed, so the info panel is still filled without a map.
        _showDynamicBookingData();

        // Refresh the booking if it was last synced more than a minute ago
        if (booking.isAlive() && booking.getLastSyncTS() + 60000L
                                    < System.currentTimeMillis()) {
            // Refresh booking, so it's up to date and triggers appropriate screen refresh
            AsyncUtils.execute( new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on a background thread; the refreshed booking is expected to come
                        // back through onBookingUpdated, which redraws on the UI thread. For
                        // example a booking last synced 90000 ms ago exceeds the 60000 ms limit
                        // and is refreshed.
                        tuiController.syncBooking(booking);
                    } catch (Exception e) {
                        Debug.e("Error refreshing booking", e);
                    }
                }
            });
        }
    }
    
    /**
     * Redraws the info panel from the current booking, adds the destination marker when the
     * customer is travelling, and keeps the tracking monitor in step with the booking state before
     * rebuilding the menu.
     */
    private void _showDynamicBookingData() {
        double latTrack = 0;
        double lonTrack = 0;
        boolean isTrackPickup = false;
        boolean setupTracking = false;
        // Cleared here and set again in onPrepareOptionsMenu, which the invalidate at the end of
        // this method triggers.
        phoneToCall = null;
        Booking booking = this.booking;

        // With no booking the panel is hidden and tracking is stopped and dropped.
        if (booking==null) {
            findViewById(R.id.bookingdetails2_panel_info).setVisibility(View.GONE);
            // We have no longer a booking, so stop any tracking
            if (trackingMonitor!=null)
                trackingMonitor.stop(false);
            trackingMonitor = null;
        } else {
            // Booking info
            int colorInfoPanel = BookingStateHelper.getBookingColorId(booking);
            View panelInfo = findViewById(R.id.bookingdetails2_panel_info);
            panelInfo.setBackgroundColor(getContext().getResources().getColor(colorInfoPanel));
            panelInfo.setVisibility(View.VISIBLE);

            TextView txtTimeBig = (TextView) findViewById(R.id.bookingdetails2_txt_time_big);
            TextView txtTimeSubtitle = (TextView) findViewById(R.id.bookingdetails2_txt_time_subtitle);
            TextView txtMainText = (TextView) findViewById(R.id.bookingdetails2_txt_main_text);
            TextView txtSecondaryText = (TextView) findViewById(R.id.bookingdetails2_txt_secondary_text);
            TextView txtState = (TextView) findViewById(R.id.bookingdetails2_txt_state);

            txtState.setTextColor(getContext().getResources().getColor(colorInfoPanel));
            
            txtMainText.setText( BookingStateHelper.getBookingMainText(getContext(), booking) );
            
            txtSecondaryText.setText( 
                    BookingStateHelper.getBookingSecondaryText( booking ) );
            
            // Add price information, if any
            String stateInfo = BookingStateHelper.getBookingDisplayState(getContext(), booking, false);
            // The price text is appended after a space only when it is non-empty, so a booking
            // without price shows the state alone.
            if (ValidationUtils.isNoEmpty(booking.getPriceStr()))
                stateInfo += " "+booking.getPriceStr();
            txtState.setText(stateInfo);
            
            txtTimeBig.setText( BookingStateHelper.getBookingDisplayTime(getContext(), booking) );
            
            txtTimeSubtitle.setText( 
                    BookingStateHelper.getBookingDisplayTimeSubtitle(getContext(), booking) );
            
            // If our destination is not already in map, let's add it at this moment
            if (booking.isCustomerTravelling() && (!destinationInMap) && this.booking.getDestination()!=null && map!=null)  {
                // Marked before the coordinate check, so a destination without coordinates is not
                // retried on later refreshes.
                destinationInMap = true;
                BookingAddress destination = this.booking.getDestination();
                if (destination!=null && destination.hasCoords()) {
                    addMapMarker(new MapMarker(destination.getLatitude(), destination.getLongitude() , 
                            BitmapDescriptorFactory.fromResource(R.drawable.ic_location_trackingdest),
                            2));
                    if (!cameraInitialized)
                        _moveCamera(destination.getLatitude(), destination.getLongitude(), false, false);
                }
            }
            
            
            // Do we have an ongoing tracking monitor, for another booking?
            if (trackingMonitor != null) {
                // A monitor built for an earlier Booking object is stopped; the comparison is by
                // reference, so a fresh Booking instance from an update also causes the monitor to
                // be rebuilt.
                if (trackingMonitor.getBooking() != booking) {
                    trackingMonitor.stop(false);
                    trackingMonitor = null;
                } else if (trackingMonitor.isPickupTracking() && booking.isCustomerTravelling()) {
                    // We are now on-board
                    trackingMonitor.stop(false);
                    trackingMonitor = null;
                }
            }
            
            // Do we need to setup new tracking?
            if (trackingMonitor == null) {
                // Needs to setup tracking
                if (booking.isCustomerTravelling()) {

                    BookingAddress destination = booking.getDestination();
                    if (destination!=null) {
                        latTrack = destination.getLatitude();
                        lonTrack = destination.getLongitude();
                        // Coordinates of exactly 0,0 count as missing, so no tracking starts for
                        // them; for example a destination at 40.4, -3.7 starts tracking, one at 0,
                        // 0 does not.
                        setupTracking = ( latTrack!=0 || lonTrack!=0 );
                    }
                } else if (booking.isTrackingAvailable()) {
                    BookingAddress pickup = booking.getPickup();
                    if (pickup!=null) {
                        latTrack = pickup.getLatitude();
                        lonTrack = pickup.getLongitude();
                        isTrackPickup = true;
                        // Pickup tracking is used only before boarding and only when the booking
                        // reports tracking available; a later boarding triggers the switch above.
                        setupTracking = ( latTrack!=0 || lonTrack!=0 );
                    }
                }
                if (setupTracking) {
                    // The monitor reports back through this scene's tracking callbacks, which
                    // update the taxi marker and redraw the panel.
                    trackingMonitor = new TaxiTrackingMonitor(tuiController, latTrack, lonTrack, this.booking, this, isTrackPickup);
                    trackingMonitor.start();
                }
            }
        }
        // Rebuild options menu due to eventual changes in booking availability
        tuiController.invalidateOptionsMenu();
    }

    /**
     * Starts from the full menu resource and removes items that do not apply to the current
     * booking; returning false when there is no booking keeps the menu hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Booking booking = this.booking;
        phoneToCall = null;
        if (booking!=null) {
            // If we have a taxi number in the booking, let's call to it. If it's not available, then use the supplier's
            // booking line
            if (ValidationUtils.isNoEmpty(this.booking.getPhoneNumberTaxiDriver())) {
                // The driver's number wins when present; otherwise, when the supplier has a
                // number, the contact number comes from the app customization for this booking.
                phoneToCall = this.booking.getPhoneNumberTaxiDriver();
            } else if (ValidationUtils.isNoEmpty(this.booking.getPhoneNumberSupplier())) {
                phoneToCall = this.tuiController.getAppCustomization().getBookingContactPhoneNumber(
                        this.booking, this.tuiController.getContext() );
            }

            // With no number found the call item is removed, so onOptionsItemSelected never sees a
            // call without a number.
            if (ValidationUtils.isEmpty(phoneToCall))
                menu.removeItem(R.id.bookingdetail_menu_call);
            // Hides cancel while a cancellation is in progress, preventing a second request.
            if (cancellationRequested)
                menu.removeItem(R.id.bookingdetail_menu_cancel);
            // Repeating in reverse needs a destination with coordinates to become the new pickup.
            if (booking.getDestination()==null || (!booking.getDestination().hasCoords()))
                menu.removeItem(R.id.bookingdetail_menu_repeatinverse);
            // Navigation also needs the feature enabled in the UI customization.
            if (booking.getDestination()==null || (!booking.getDestination().hasCoords())
                    || (!tuiController.getAppCustomization().getUICustomization().enableNavigateToDestinationOnBookingDetails()))
                menu.removeItem(R.id.bookingdetail_menu_routeToDest);
            // Calendar entries are offered only when the calendar API is supported and the booking
            // is still alive.
            if ((!tuiController.isCalendarAPISuported()) || (!booking.isAlive()))
                menu.removeItem(R.id.bookingdetail_menu_addtocalendar);
            if (!isSupportAvailable())
                menu.removeItem(R.id.bookingdetail_menu_reportproblem);

            // State 1 hides only in-route sharing; states 3 and 4 hide calling, cancelling and
            // in-route sharing; other states keep the items left by the checks above.
            switch (booking.getState()) {
                case 1: {
                    menu.removeItem(R.id.bookingdetail_menu_send_in_route);
                    break;
                }
                case 3:
                case 4: {
                    // Customer can't share or call their taxi
                    menu.removeItem(R.id.bookingdetail_menu_call);
                    menu.removeItem(R.id.bookingdetail_menu_cancel);
                    menu.removeItem(R.id.bookingdetail_menu_send_in_route);
                    break;
                }
                default:
                    break;
            }
        }
        return booking!=null;
    }


    /**
     * Dispatches the chosen menu item; every branch returns false, and booking is dereferenced
     * without a null check because the menu is not shown without one.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.bookingdetail_menu_cancel) {
            // A booking that is no longer alive ignores the cancel item.
            if (booking.isAlive()) {
                tuiController.trackUsageEvent("a-BookingDetail", "action", "cancel");
                _requestCancellation();
            }
        } else if (itemId == R.id.bookingdetail_menu_call) {
            if (ValidationUtils.isNoEmpty(phoneToCall)) {
                tuiController.requestDialPhone(phoneToCall);
            }
        } else if (itemId == R.id.bookingdetail_menu_send_in_route) {
            _shareInRoute(booking);
        } else if (itemId == R.id.bookingdetail_menu_reportproblem) {
            _contactSupport(booking);
        } else if (itemId == R.id.bookingdetail_menu_repeat) {
            // startNewBooking's second argument selects the reversed trip; the scene goes home
            // only when the new booking was started.
            if (tuiController.startNewBooking(booking, false)) {
                tuiController.trackUsageEvent("a-BookingDetail", "action", "repeat");
                tuiController.gotoHome();
            }
        } else if (itemId == R.id.bookingdetail_menu_repeatinverse) {
            if (tuiController.startNewBooking(booking, true)) {
                tuiController.trackUsageEvent("a-BookingDetail", "action", "repeat");
                tuiController.gotoHome();
            }
        } else if (itemId == R.id.bookingdetail_menu_share) {
            _shareBooking(booking);
        } else if (itemId == R.id.bookingdetail_menu_addtocalendar) {
            _addToCalendar(booking);
        } else if (itemId == R.id.bookingdetail_menu_routeToDest) {
            if (booking.getDestination() != null && booking.getDestination().hasCoords())
                tuiController.openNavigationApp(booking.getDestination().getLatitude(), booking.getDestination().getLongitude());
        }
        return false;
    }
    
    /**
     * Builds the event time in the booking's server pickup timezone so the calendar entry shows
     * the pickup at its local time; any failure is logged and swallowed.
     */
    private void _addToCalendar(Booking booking) {
        try {
            Calendar cal = GregorianCalendar.getInstance( booking.getServerPickupTimezone() );
            cal.setTimeInMillis( booking.getServerPickupTS() );
            String pickupStr = booking.getPickup().getDesc();
            String title = getString(R.string.bookingdetails_calendarevent_title, pickupStr);
            // Event lasts 20 minutes
            tuiController.addToCalendar(cal, title, 1200000L, pickupStr);
            tuiController.getIntercomManager().onEventAddBookingToCalendar(booking);
        } catch (Exception e) {
            Debug.e("StdBookingDetailsScene._addToCalendar: ", e);
        }
    }
    
    /**
     * Prefers the in-app messenger when enabled; otherwise composes a support email with the
     * booking details, and does nothing when neither is available.
     */
    private void _contactSupport(Booking booking) {
        IntercomManager intercomManager = tuiController.getIntercomManager();
        if (intercomManager.isEnabled(true))
            intercomManager.showMessageComposer();
        else if (isSupportEmailAvailable()) {
            String emailTo[] = new String[] {
                    getString(R.string.custom_email_support)
            };
            String subject = getString(R.string.bookingdetails_reportproblem_subject, booking.getId());
            String pickupStr = booking.getPickup().getDesc();
            String defDestStr = getString(R.string.bookingstate_noDestination);
            String destStr = booking.getDestination()!=null ? booking.getDestination().getDesc() : null;
            // A missing destination or description falls back to the localized "no destination"
            // text.
            if (destStr==null)
                destStr = defDestStr;
            String body = getString(R.string.bookingdetails_reportproblem_body, 
                    pickupStr, 
                    destStr,
                    this.booking.getFormattedPickupTime()!=null ? this.booking.getFormattedPickupTime() : "",
                    tuiController.getCurrentUser()!=null ? tuiController.getCurrentUser().getName() : "",
                    getString(R.string.app_name),
                    booking.getId());

            ShareCompat.IntentBuilder intentBuilder = tuiController.getShareIntentBuilder( subject, body, emailTo );

            Intent intent = intentBuilder.getIntent();

            // The email intent is tried with the named target app first; the chooser opens only
            // when that fails.
            if (!tuiController.shareWithTargetApp(intent, "gmail")) {
                intentBuilder.startChooser();
            }
        }
    }
    
    /**
     * Shares a trip-in-progress message, choosing the body with the destination when its
     * description exists and the variant without one otherwise.
     */
    private void _shareInRoute(Booking booking) {
        String subject = getString(R.string.bookingdetails_inroute_subject);
        String userName = "";
        if (tuiController.getCurrentUser()!=null)
            userName = tuiController.getCurrentUser().getName();
        String body;
        if (booking.getDestination()!=null && booking.getDestination().getDesc()!=null)
            body = getString(R.string.bookingdetails_inroute_body_dest, 
                    booking.getDestination().getDesc(), 
                    userName,
                    getString(R.string.app_name));
        else
            body = getString(R.string.bookingdetails_inroute_body_nodest, userName, getString(R.string.app_name));
        ShareCompat.IntentBuilder intentBuilder = tuiController.getShareIntentBuilder( subject, body, null );
        intentBuilder.startChooser();
    }

    
    /**
     * Notifies the intercom manager, then opens a chooser with the booking summary; a missing
     * destination description is replaced by the "no destination" text.
     */
    private void _shareBooking(Booking booking) {
        tuiController.getIntercomManager().onEventBookingShared(booking);

        String subject = getString(R.string.bookingdetails_share_subject);
        String pickupStr = booking.getPickup().getDesc();
        String defDestStr = getString(R.string.bookingstate_noDestination);
        String destStr = booking.getDestination()!=null ? booking.getDestination().getDesc() : null;
        if (destStr==null)
            destStr = defDestStr;
        String body = getString(R.string.bookingdetails_share_body, 
                pickupStr, 
                destStr,
                this.booking.getFormattedPickupTime()!=null ? this.booking.getFormattedPickupTime() : "",
                tuiController.getCurrentUser()!=null ? tuiController.getCurrentUser().getName() : "",
                getString(R.string.app_name));
        ShareCompat.IntentBuilder intentBuilder = tuiController.getShareIntentBuilder( subject, body, null );
        intentBuilder.startChooser();
    }

    /**
     * Hides the cancel item at once, then asks for confirmation; only a confirmed request shows
     * progress and starts the cancellation.
     */
    private void _requestCancellation() {
        cancellationRequested = true;
        tuiController.invalidateOptionsMenu();

        final BookingCancellationProcessCallback callback = this;
        
        // Runs on the UI thread after confirmation, so the dialog is created there while the
        // network call is moved to a background thread.
        Runnable continuePart = new Runnable(){
            
            @Override
            public void run() {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();
                AsyncUtils.execute( new Runnable() {
                    @Override
                    public void run() {
                        // Results arrive through onBookingCancelledOK or
                        // onBookingCancellationError with this scene as the callback.
                        tuiController.processCancelBooking( callback, getContext(), booking, null);
                    }
                });
            }
        };
        
        tuiController.askForConfirmation(
                R.string.common_confirmationTitle, 
                R.string.bookingdetails_cancellationConfirmation,
                R.string.common_yesProceed, R.string.common_no, 
                continuePart);
    }

    /**
     * Defers the map error until after layout, so an error dialog or toast is shown over a
     * laid-out scene.
     */
    private void _processMapErrorOnSceneLoadCompleted() {
        // After rendering, check for a problem finding Maps API
        final ViewGroup root = (ViewGroup) findViewById(R.id.bookingdetails2_root);
        root.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // We assume this should be a problem finding API
                try {
                    // If Play services are reported available, the map failure has another cause
                    // and only a generic toast is shown; otherwise the exception's error code
                    // drives the Play services error dialog.
                    tuiController.areGooglePlayServicesAvailable();
                    tuiController.showToast(R.string.bookingmap_errorNoMap, true, 3);
                } catch (GooglePlayServicesNotAvailableException e) {
                    GooglePlayServicesUtil.getErrorDialog(e.errorCode, 
                            tuiController.getActivity(),
                            3).show();
                }
            }
        });
    }
    
    /**
     * Releases the map in order: stops location and taxi tracking, detaches the location source
     * and my-location, then removes and destroys the MapView.
     */
    @Override
    public void close() {
        // Set first so a resumeScene arriving after close leaves the scene instead of touching the
        // released map.
        closed = true;
        tuiController.stopUILocationTracking();
        _stopTaxiTracking(false);
        if (map!=null) {
            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
            map = null;
        }
        // The view is removed from its parent before onDestroy so the layout no longer refers to
        // the destroyed map.
        if (mapView!=null) {
            ((ViewGroup) findViewById(R.id.bookingdetails2_root)).removeView(mapView);
            mapView.onLowMemory();
            mapView.onDestroy();            
            mapView = null;
        }
        System.gc();
    }

    @Override
    public void onClick(View view) {
        // This scene ignores clicks (empty implementation)
    }

    /**
     * Pauses with the monitor kept, passing true so _stopTaxiTracking leaves the reference for
     * resumeScene to restart.
     */
    @Override
    public void pauseScene() {
        super.pauseScene();
        tuiController.stopUILocationTracking();
        _stopTaxiTracking(true);
        if (mapView!=null)
            mapView.onPause();
    }

    @Override
    public void resumeScene() {
        // A closed scene navigates back instead of resuming.
        if (closed) {
            // Force leaving
            tuiController.backToPrevState();
        } else {
            // Without a MapView nothing is refreshed or restarted on resume.
            if (mapView!=null) {
                _showDynamicBookingData();
                tuiController.requestUILocationTracking();
                // Restarts a monitor kept by pauseScene; _showDynamicBookingData just above may
                // already have replaced it for a changed booking.
                if (trackingMonitor!=null)
                    trackingMonitor.start();
                mapView.onResume();
            }
        }
    }

    
    @Override
    public void onLowMemory() {
        if (mapView!=null)
            mapView.onLowMemory();
    }
    
    // Map bridging methods ---------------------------------------------------------------------
    
    synchronized public void locationChanged(Location location) {
        // Forwarded only while the map has an active listener; null fixes are dropped.
        if (location!=null && locationChangedListener!=null) {
            locationChangedListener.onLocationChanged(location);
        }
    }

    /**
     * The first call always sets zoom 13 with no tilt or bearing and marks the camera initialized;
     * later calls keep the current zoom unless adjustZoom asks for 13 again, and animate chooses
     * animateCamera over moveCamera.
     */
    private void _moveCamera(double latitude, double longitude, boolean adjustZoom, boolean animate) {
        if (map!=null) {
            LatLng latLng = new LatLng(latitude, longitude);
            if (cameraInitialized) {
                    CameraUpdate cu;
                    if (adjustZoom)
                        cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 13, 0, 0));
                    else
                        cu = CameraUpdateFactory.newLatLng(latLng);
                    if (animate)
                        map.animateCamera(cu);
                    else 
                        map.moveCamera(cu);
                
            } else {
                cameraInitialized = true;
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 13, 0, 0));
                if (animate)
                    map.animateCamera(cu);
                else 
                    map.moveCamera(cu);
            }
        }
    }

    /**
     * Called by the map once this scene is its location source; the listener receives fixes from
     * locationChanged.
     */
    @Override
    synchronized public void activate(OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = onLocationChangedListener;
    }

    /**
     * Dropping the listener makes locationChanged a no-op until the map activates again.
     */
    @Override
    synchronized public void deactivate() {
        locationChangedListener = null;
    }

    /**
     * Returns null and adds nothing when there is no map; otherwise adds the marker and refits the
     * camera around all markers.
     */
    public Marker addMapMarker(MapMarker mapMarker) {
        Marker marker = null;
        if (map!=null) {
            marker = _addMapMarker(mapMarker);
            _adjustZoomToShowAllItems();
        }
        return marker;
    }

    /**
     * Icons are anchored at bottom centre so the pin tip sits on the coordinate; the marker type
     * is stored as the tag and the marker is recorded for fitting.
     */
    private Marker _addMapMarker(MapMarker mapMarker) {
        LatLng ll = new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude());
        
        MarkerOptions opt = new MarkerOptions().position(ll);
        if (mapMarker.getIcon()!=null)
            opt = opt.icon(mapMarker.getIcon()).anchor(0.5f, 1f);
        Marker marker = map.addMarker(opt);
        marker.setTag(mapMarker.getType());
        markers.add(marker);
        return marker;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void _adjustZoomToShowAllItems() {
        // Does nothing with no markers or no MapView; fitting marks the camera initialized so
        // later _moveCamera calls keep the user's zoom.
        if (markers.size()>0) {
            if (mapView != null) {
                cameraInitialized = true;
                // Both minima start at Double.MAX_VALUE and both maxima at negative infinity, so
                // the first marker sets every bound.
                double minLat = Double.MAX_VALUE;
                double maxLat = Double.NEGATIVE_INFINITY;
                double minLon = Double.MAX_VALUE;
                double maxLon = Double.NEGATIVE_INFINITY;
                
                for (Marker marker : markers) {
                        double latitude = marker.getPosition().latitude;
                        double longitude = marker.getPosition().longitude;
                        
                        maxLat = Math.max(latitude, maxLat);
                        minLat = Math.min(latitude, minLat);
                        maxLon = Math.max(longitude, maxLon);
                        minLon = Math.min(longitude, minLon);
                }
                // grow bounds by some degrees
                double extraRoom = markers.size()==1 ? 0.003 : 0.0005;
                // The bounds grow by 0.003 degrees around a single marker and 0.0005 around
                // several; a lone pickup at 40.000, -3.000 gives southwest 39.997, -3.003 and
                // northeast 40.003, -2.997.
                final LatLng southwest = new LatLng(minLat - extraRoom, minLon - extraRoom);
                final LatLng northeast = new LatLng(maxLat + extraRoom, maxLon + extraRoom);

                // Set the camera to the greatest possible zoom level that includes the
                // bounds
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                // A size of zero means the view has not been laid out yet.
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                int padding;
                // Padding is a sixth of the shorter side, so a 1080 by 600 view gets 100 pixels;
                // an unmeasured view falls back to 30.
                if (height>0 && width>0) 
                    padding = (int)(Math.min(width, height) / 6);
                else 
                    padding = 30;
                // newLatLngBounds with a padding can throw before the map has a size, and that
                // case is ignored here.
                try {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                } catch (Exception e) { 
                    // Let's just ignore.
                }
            }
        }
    }

    /**
     * Stops the monitor in either case; only a full stop, with forScreenPaused false, drops the
     * reference.
     */
    private void _stopTaxiTracking(boolean forScreenPaused) {
        if (trackingMonitor!=null) {
            trackingMonitor.stop(forScreenPaused);
            if (!forScreenPaused)
                trackingMonitor = null;
        }
    }
    
    /**
     * Hops to the UI thread and applies updates whose id matches the shown booking, replacing the
     * field, playing the update sound and redrawing; other bookings are ignored.
     */
    @Override
    public void onBookingUpdated(final Booking booking, String tag) {
        tuiController.runOnUIThread( new Runnable() {
            
            @Override
            public void run() {
                if (StdBookingDetailsScene.this.booking.getId()==booking.getId()) {
                    StdBookingDetailsScene.this.booking = booking;
                    tuiController.playSound_BookingUpdated();
                    _showDynamicBookingData();
                }
            }
        });
    }

    /**
     * A tracking-available event is handled like an update so the refresh creates the pickup
     * tracking monitor.
     */
    @Override
    public void onTaxiTrackingAvailable(Booking booking, String tag) {
        // Let's reuse onBookingUpdated, for mapping refresh
        onBookingUpdated(booking, tag);
    }

    /**
     * Dismisses the progress dialog on the UI thread and leaves the scene, since the cancelled
     * booking no longer needs its details.
     */
    @Override
    public void onBookingCancelledOK() {
        tuiController.runOnUIThread( new Runnable() {
            @Override
            public void run() {
                if (progressDialog!=null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Move out of the scene
                tuiController.backToPrevState();
            }
        });
    }

    /**
     * Dismisses progress, shows the server message and clears cancellationRequested so the rebuilt
     * menu offers cancel again.
     */
    @Override
    public void onBookingCancellationError(final String msg) {
        tuiController.runOnUIThread( new Runnable() {
            @Override
            public void run() {
                if (progressDialog!=null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.showToast(msg, true, 3);
                cancellationRequested = false;
                tuiController.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Draws the taxi only when the UI customization enables it; the first fix adds the marker
     * through addMapMarker, later fixes move it and refit the camera.
     */
    @Override
    public void onTrackingCabLocationUpdated(Booking booking, boolean panicMode, double latitude, double longitude) {
        if (tuiController.getUICustomization().isEnableShowIncomingCabInTracking()) {
            // addMapMarker returns null without a map, so the next fix tries to add the marker
            // again.
            if (markerTaxi == null) {
                markerTaxi = addMapMarker(new MapMarker(latitude, longitude,
                        BitmapDescriptorFactory.fromResource(R.drawable.ic_location_taxi),
                        3));
            } else {
                markerTaxi.setPosition(new LatLng(latitude, longitude));
                _adjustZoomToShowAllItems();
            }
        }
    }

    /**
     * A new ETA changes the panel texts, so the whole dynamic data is redrawn.
     */
    @Override
    public void onTrackingETAUpdated(Booking booking, boolean panicMode) {
        _showDynamicBookingData();
    }

    /**
     * Up navigation simply returns to the previous state.
     */
    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }

    /**
     * Support counts as available when either the intercom manager is enabled or a support email
     * is configured; the menu hides the report item otherwise.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isSupportAvailable() {
        // Support is enabled if either Intercom is configured, or we have support email
        return tuiController.getIntercomManager().isEnabled(true) || isSupportEmailAvailable();
    }

    /**
     * An empty support email string means email support is not configured.
     */
    private boolean isSupportEmailAvailable() {
        return ValidationUtils.isNoEmpty(getString(R.string.custom_email_support));
    }
}
