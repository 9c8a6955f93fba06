/*
 * Runs the booking home screen: a map whose fixed centre marker edits either the pickup or the
 * destination of the current booking, plus panels for pickup time, payment profile, the next
 * active booking and a badge with the number of active bookings. Each camera move past the
 * thresholds puts a new coordinate-only BookingAddress into the one-slot addressToProcess mailbox,
 * which a background thread running an AddressResolverTask reads; resolved addresses come back
 * through _onResolvedAddress and are applied only if they are still the address the marker shows.
 * The constructor binds the views and asks for the map asynchronously, onMapReady wires location,
 * camera and the resolver thread, and close tears these down in reverse. Submitting runs the
 * pre-booking request off the UI thread, and its callbacks post their UI work back to the UI
 * thread.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.carbookings.PreBookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SyncBookingsProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.AddressSelectionListener;
import com.caldalio.umabase.ui.util.BookingStateHelper;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.DisplayUtils;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.ui.util.ITrackingTaxiListener;
import com.caldalio.umabase.ui.util.SceneAnimationUtils;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.ui.util.TaxiTrackingMonitor;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.FormatterUtils;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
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

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Home scene showing the booking map.
 */
public class StdHomeScene2 extends AbstractBookingMapScene implements
        LocationSource, ILocationScene, GoogleMap.OnCameraChangeListener, View.OnClickListener, View.OnFocusChangeListener, PreBookingProcessCallback,
        StdPaymentProfilesScene.OnPaymentProfileSelectionListener, OnMapReadyCallback, AddressSelectionListener, IBookingPaymentMethodUpdateListenerScene, IBookingUpdateListenerScene, SyncBookingsProcessCallback, ITrackingTaxiListener {

    /**
     * Null until onMapReady delivers a map, and reset to null by close; every map use checks it
     * first.
     */
    private GoogleMap map;
    private MapView mapView;
    /**
     * cameraInitialized makes the first _moveCamera jump straight to zoom 16.8 whatever flags are
     * passed. currentAddressIsPickup selects whether the centre marker edits the pickup (true) or
     * the destination (false).
     */
    private boolean cameraInitialized, currentAddressIsPickup;
    /**
     * Set by activate and cleared by deactivate; both are synchronized with locationChanged so the
     * listener cannot change while a fix is being forwarded.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    private View panelMarkerInfo;
    private TextView txtMarkerTitle, txtMarkerSubtitle, txtPaymenMethodName, txtPaymenMethodSubtitle, etPickup, etDest;
    private ImageView imgPaymenMethodIcon, imgWhen, imgMapMarker;
    private Button btnPreBooking;
    private ImageButton btnMyLocation;
    private Booking booking;
    private ProgressDialog progressDialog;
    private AlertDialog dialogWhen;
    private ViewGroup panelDest, panelOptions;
    /**
     * Time picked in the open time dialog: null means the picker was not moved since the dialog
     * opened, 0 means as soon as possible, otherwise epoch milliseconds.
     */
    private Long selectedTS;
    /**
     * Created and started only in onMapReady; _stopAddressResolver stops the task and interrupts
     * this thread.
     */
    private Thread addressResolverThread;
    private AddressResolverTask addressResolverTask;
    /**
     * Address the centre marker currently stands for. It is replaced by a new object on each
     * qualifying camera move, so results are matched by identity rather than by value.
     */
    private BookingAddress currentAddress;
    /**
     * Once true, GPS fixes no longer move the camera; in this class it is set only in onMapReady
     * when the booking already has a pickup.
     */
    private boolean userEnteredLocation;
    /**
     * Single-slot mailbox and lock shared with the resolver task: each qualifying camera move
     * overwrites the slot and calls notify, so a position that was never picked up is simply
     * replaced by the newer one.
     */
    private final BookingAddress[] addressToProcess = new BookingAddress[1];
    /**
     * Volatile because it is read from resumeScene and from onSyncBookingsOK, which can be called
     * from the background sync thread.
     */
    volatile boolean closed = false;
    /**
     * Blocks a second submission while one is running; setProcessingPrebooking keeps the submit
     * button's enabled state in step with it.
     */
    private boolean processingPrebooking = false;
    private View panelNextBooking;
    private TextView txtNextBookingTitle, txtNextBookingSubtitle, txtNextBookingTime, txtMenuIconBadge;
    /**
     * Next booking shown in the next-booking panel; compared by id in onBookingUpdated to decide
     * when the panel must be refreshed.
     */
    public volatile Booking nextBooking;
    /**
     * Stopped with false and dropped by close and _updateNextBookingInfo; pauseScene stops it with
     * true but keeps the reference so resumeScene can start it again.
     */
    private volatile TaxiTrackingMonitor trackingMonitor;
    /**
     * Height of the next-booking panel in pixels, computed once from 64 dp for the current screen.
     */
    private int panelNextBookingHeightPx;

    /**
     * The scene reuses the controller's current booking or starts a new one; when neither gives a
     * booking, every view lookup and listener below is skipped.
     */
    public StdHomeScene2(final TakseeUIController tuiController) {
        super(tuiController, R.layout.scn_std_home2, 0,R.drawable.minilogo,  -1,  0, false);

        this.booking = tuiController.getCurrentBooking();
        if (this.booking == null){
            this.booking = tuiController.startNewBooking();
        }
        if (this.booking != null){

            mapView = (MapView)findViewById(R.id.bookingmap2_map);
            // MapView needs its host's lifecycle forwarded by hand; it is created with no saved
            // state and resumed at once because the scene is shown straight away.
            mapView.onCreate(null);
            mapView.onResume();
            try {
                // A failure here is only logged; onMapReady initializes again and handles the
                // error there.
                MapsInitializer.initialize(getContext());
            } catch (Exception e) {
                Debug.e("Error initializing map 1", e);
            }


            {
                ImageButton btn = (ImageButton)findViewById(R.id.bookingmap2_btn_menu);
                btn.setOnClickListener(this);
            }
            btnMyLocation = (ImageButton)findViewById(R.id.bookingmap2_btn_mylocation);
            btnMyLocation.setOnClickListener(this);
            btnMyLocation.setImageDrawable(SceneUtils.tintDrawableWithPrimaryColor(getContext(), R.drawable.ic_map_mylocation));

            {
                ImageButton ivHelp = (ImageButton)findViewById(R.id.bookingmap2_btn_help);
                // The help button is shown only when the UI customization enables it; a custom
                // icon resource id of 0 means none is set, so the tinted default icon is used.
                if (tuiController.getUICustomization().isEnableHelpOnMapScene()) {
                    ivHelp.setOnClickListener(this);
                    int resid = tuiController.getUICustomization().getCustomHelpIconResId();
                    if (resid != 0){
                        ivHelp.setImageResource(resid);
                    }
                    else {
                        ivHelp.setImageDrawable(SceneUtils.tintDrawableWithPrimaryColor(getContext(), R.drawable.ic_map_help));
                    }
                }
                else {
                    ivHelp.setVisibility(View.GONE);
                }
            }


            findViewById(R.id.bookingmap2_panel_pickup).setOnClickListener(this);
            findViewById(R.id.bookingmap2_img_pickup_icon).setOnClickListener(this);
            findViewById(R.id.bookingmap2_img_dest_icon).setOnClickListener(this);
            panelDest  =  (ViewGroup)findViewById(R.id.bookingmap2_panel_dest);
            panelDest.setOnClickListener(this);
            panelOptions = (ViewGroup)findViewById(R.id.bookingmap2_panel_options);

            imgWhen = (ImageView) findViewById(R.id.bookingmap2_btn_when);
            imgWhen.setOnClickListener(this);

            btnPreBooking = (Button) findViewById(R.id.bookingmap2_btn_next);
            btnPreBooking.setOnClickListener(this);

            txtMarkerTitle = (TextView) findViewById(R.id.bookingmap2_txt_markerinfo_title);
            txtMarkerSubtitle = (TextView) findViewById(R.id.bookingmap2_txt_markerinfo_subtitle);
            panelMarkerInfo = findViewById(R.id.bookingmap2_panel_markerinfo);
            panelMarkerInfo.setOnClickListener(this);


            // Must follow the lookups of imgWhen, btnPreBooking and the marker text views above,
            // because _updateWhen writes to all of them.
            _setBookingTime(this.booking.getPickupTS());
            _updateWhen();


            txtPaymenMethodName =(TextView)findViewById(R.id.bookingmap2_txt_pm_name);
            txtPaymenMethodName.setOnClickListener(this);
            txtPaymenMethodSubtitle =(TextView)findViewById(R.id.bookingmap2_txt_pm_subtitle);

            txtPaymenMethodSubtitle.setOnClickListener(this);
            imgPaymenMethodIcon = (ImageView)findViewById(R.id.bookingmap2_img_pm_icon);
            imgPaymenMethodIcon.setOnClickListener(this);
            findViewById(R.id.bookingmap2_pnl_pm).setOnClickListener(this);
            // Needs the payment views bound just above; it also writes the profile id and business
            // flag back into the booking.
            _updatePP(this.booking.getPaymentProfileId());


            etPickup = (TextView)findViewById(R.id.bookingmap2_et_pickup);
            etPickup.setOnFocusChangeListener(this);
            // A stored pickup is restored only when it has coordinates and a non-empty
            // description. Without a destination step the options and submit button appear at
            // once; with one they are shown by the block below.
            if (this.booking.getPickup() != null && this.booking.getPickup().hasCoords() && ValidationUtils.isNoEmpty(this.booking.getPickup().getDesc())){
                this.currentAddress = this.booking.getPickup();
                etPickup.setText(this.booking.getPickup().getDesc());
                if (tuiController.askForDestination(booking) == false){
                    panelOptions.setVisibility(View.VISIBLE);
                    btnPreBooking.setVisibility(View.VISIBLE);
                }
            }


            etDest = (TextView)findViewById(R.id.bookingmap2_et_dest);
			etDest.setOnFocusChangeListener(this);
            // A stored destination is shown only under the same conditions as the pickup:
            // coordinates present and a non-empty description.
            if (this.booking.getDestination() != null && this.booking.getDestination().hasCoords() && ValidationUtils.isNoEmpty(this.booking.getDestination().getDesc())){
                panelDest.setVisibility(View.VISIBLE);
                etDest.setVisibility(View.VISIBLE);
                etDest.setText(this.booking.getDestination().getDesc());
            }
            // When a destination is asked for, the destination panel, options and submit button
            // are visible from the start, whatever pickup state was restored.
            if (tuiController.askForDestination(booking)){
                panelDest.setVisibility(View.VISIBLE);
                panelOptions.setVisibility(View.VISIBLE);
                btnPreBooking.setVisibility(View.VISIBLE);
            }

            imgMapMarker = (ImageView)findViewById(R.id.bookingmap2_img_mapMarker);


            // Requested only after every view is bound, since onMapReady reads and disables
            // etPickup, etDest and btnPreBooking.
            mapView.getMapAsync(this);

            txtMenuIconBadge = (TextView)findViewById(R.id.bookingmap2_txt_btnmenubadge);
            int sz = tuiController.getCountActiveBookings();
            _updateActiveBookingsCount(sz);


            this.panelNextBooking = findViewById(R.id.bookingmap2_panel_nextbooking);
            this.panelNextBooking.setOnClickListener(this);
            this.txtNextBookingTitle = (TextView)findViewById(R.id.bookingmap2_txt_nextbooking_title);
            this.txtNextBookingSubtitle = (TextView)findViewById(R.id.bookingmap2_txt_nextbooking_subtitle);
            this.txtNextBookingTime = (TextView)findViewById(R.id.bookingmap2_txt_nextbooking_time);

            this.panelNextBookingHeightPx = DisplayUtils.dp2px(getContext().getResources(), 64);

            // Initial next booking from the controller; _updateNextBookingInfo then resets the
            // panel and any tracking monitor.
            this.nextBooking = tuiController.getNextBooking();
            this._updateNextBookingInfo();

            final SyncBookingsProcessCallback callback = this;


            // Active bookings are synced only while the controller reports them unsynchronized;
            // onSyncBookingsOK marks them synchronized, so later scenes skip this call.
            if (tuiController.areBookingsSynchronized() == false) {
                AsyncUtils.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on a background thread; the sync callbacks arrive on that thread
                        // and onBookingUpdated posts its view changes to the UI thread.
                        tuiController.processSyncActiveBookings(callback, getContext());
                    }
                });
            }


        }

    }


    /**
     * With no map the inputs and submit button are disabled and an error is reported after layout.
     * Otherwise the scene becomes the map's location source, map controls are trimmed, the camera
     * is placed after the first layout, the address resolver thread is started, and an existing
     * pickup and the remembered editing mode are restored.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        boolean mapready;
        if (this.map == null){
            etPickup.setEnabled(false);
            etDest.setEnabled(false);
            btnPreBooking.setEnabled(false);
            this._processMapErrorOnSceneLoadCompleted();
            mapready = false;
        }
        else{

            try {
                MapsInitializer.initialize(getContext());
                // Camera changes drive both the my-location button and address resolution in
                // onCameraChange.
                this.map.setOnCameraChangeListener(this);
                mapready = true;
            }
            catch (Exception e){
                Debug.e("GooglePlayServicesNotAvailable", e);
                this._processMapErrorOnSceneLoadCompleted();
                mapready = false;

            }
        }
        if (mapready){
            tuiController.requestUILocationTracking();


            // The scene itself feeds location to the map's my-location layer through activate and
            // locationChanged.
            map.setMyLocationEnabled(true);
            map.setLocationSource(this);
            UiSettings settings = this.map.getUiSettings();
            // Built-in buttons, compass, rotation and tilt are turned off, so the camera always
            // has bearing 0 and tilt 0; pan and zoom gestures remain.
            settings.setMyLocationButtonEnabled(false);
            settings.setZoomControlsEnabled(false);


            settings.setCompassEnabled(false);

            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);

            final Location loc = tuiController.getLastLocation();
            // With a pickup already set, GPS fixes must not pull the camera away from it.
            if (this.booking.getPickup() != null) {
                this.userEnteredLocation = true;
            }

            final ViewTreeObserver vto = ((ViewGroup) findViewById(R.id.bookingmap2_root)).getViewTreeObserver();
            // Camera placement waits for the first global layout so the map has a size; the
            // listener removes itself to run once, and the removal is wrapped because it throws
            // when the observer is no longer alive.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        vto.removeGlobalOnLayoutListener(this);
                    } catch (Exception e) {
                    }
                    if (loc != null) {
                        locationChanged(loc);
                    }
                    _checkLocationProviderStatus();
                }
            });

            // Editing always starts on the pickup, with the pickup marker image.
            currentAddressIsPickup = true;
            _updateWhen();
            // The task waits on the same addressToProcess array that onCameraChange fills and
            // notifies.
            addressResolverTask = new AddressResolverTask(addressToProcess);
            addressResolverThread = new Thread(addressResolverTask, "Address resolver");
            addressResolverThread.start();

            if (this.booking.getPickup() != null){
                // Re-applying the stored pickup as a search result marks it and moves the camera.
                // Because cameraInitialized is still false here, _moveCamera jumps straight to the
                // pickup at zoom 16.8; the later layout callback does not move it, since
                // userEnteredLocation is already true.
                _setAddressFromSearchResult(this.booking.getPickup().getDesc(), this.booking.getPickup().getLatitude(), this.booking.getPickup().getLongitude(), true, this.booking.getPickup().getIdPoi());
            }


            // Returns to destination editing if the controller remembers it was being edited;
            // passing false keeps the address selector from opening during setup.
            if (tuiController.askForDestination(booking) && tuiController.isAddressToEditIsDestination()){
                _switchAddress(false, false);
            }
        }
    }

    /**
     * Warns only when the location provider is off and the controller still allows the warning.
     * Cancel turns the warning off for later calls; the settings button opens the system location
     * settings and then finishes the app.
     */
    protected void _checkLocationProviderStatus(){
        if (tuiController.isLocationProviderEnabled() == false && tuiController.isAlertAboutDisabledLocationProvider()){
            android.app.AlertDialog.Builder builder = DialogUtils.getAlertBuilder(getContext());
            builder.setTitle(R.string.bookingmap_locationProviderDisabled_title);
            builder.setMessage(R.string.bookingmap_locationProviderDisabled_msg);
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    tuiController.setAlertAboutDisabledLocationProvider(false);
                }
            });
            builder.setPositiveButton(R.string.bookingmap_locationProviderDisabled_settings, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    tuiController.openSystemLocationSettings();
                    tuiController._finishApp();
                }
            });
            builder.show();

        }
    }

    /**
     * Deferred to the first layout so the toast or dialog appears over a visible scene.
     * areGooglePlayServicesAvailable throws when Play services are missing, which shows Google's
     * error dialog with request code 3; otherwise a generic no-map toast is shown.
     */
    private void _processMapErrorOnSceneLoadCompleted(){
        final ViewGroup root =  (ViewGroup)this.findViewById(R.id.bookingmap2_root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try{
                    tuiController.areGooglePlayServicesAvailable();
                    tuiController.showToast(R.string.bookingmap_errorNoMap, true, 3);
                }
                catch (GooglePlayServicesNotAvailableException e){
                    GooglePlayServicesUtil.getErrorDialog(e.errorCode, tuiController.getActivity(), 3).show();
                }
            }
        });
    }

    @Override
    public void close() {
        // Set first so resumeScene and a late sync callback can see that this scene is finished.
        closed = true;

        this._stopAddressResolver();

        tuiController.stopUILocationTracking();

        if (trackingMonitor != null){
            trackingMonitor.stop(false);
            trackingMonitor = null;
        }
        if (map != null){
            // The location source and my-location layer are detached before the map reference is
            // dropped, so the map stops calling activate and deactivate on this scene.
            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
            map = null;
        }
        if (mapView != null){
            ((ViewGroup) findViewById(R.id.bookingmap2_root)).removeView(mapView);
            // The MapView is removed from the hierarchy, asked to release memory and destroyed; it
            // is nulled so pause, resume and onLowMemory skip it afterwards.
            mapView.onLowMemory();
            mapView.onDestroy();
            mapView = null;
        }

        System.gc();
    }


    @Override
    public void pauseScene() {
        // Location tracking stops while paused and is requested again in resumeScene.
        super.pauseScene();
        tuiController.stopUILocationTracking();
        if (mapView != null){
            mapView.onPause();
        }

        if (trackingMonitor != null){
            trackingMonitor.stop(true);
        }
    }
    @Override
    public void resumeScene() {
        // A scene that was closed cannot be shown again, so the controller is asked to go back
        // instead.
        if (closed){
            tuiController.backToPrevState();
        }
        else if (mapView != null){
            // Only reached while the map view exists; the booking is handed back to the
            // controller, or a new one started, because another scene may have changed the current
            // booking.
            if (booking == null){
                booking = tuiController.startNewBooking();
            }
            else {
                tuiController._restoreCurrentBooking(booking);
            }

            //when returning from another view, we should refresh information of the booking.
            this.onBookingUpdated(booking, null);

            // Restarts the tracking that pauseScene stopped, then resumes the MapView in step with
            // the scene.
            tuiController.requestUILocationTracking();
            mapView.onResume();

            if (trackingMonitor != null){
                trackingMonitor.start();
            }

        }

    }

    @Override
    public void onLowMemory() {
        if (mapView != null){
            mapView.onLowMemory();
        }
    }

    /**
     * Called with GPS fixes; null is ignored. Each fix is forwarded to the map's my-location
     * layer, and the camera follows it only until the user has chosen a location, panning without
     * changing zoom.
     */
    public synchronized void locationChanged(Location location) {
        if (location !=	null){

            if (this.locationChangedListener != null) {
                this.locationChangedListener.onLocationChanged(location);
            }

            if (this.userEnteredLocation == false) {
                _moveCamera(location.getLatitude(), location.getLongitude(), false, true);
            }
        }
    }

    /**
     * The first call always jumps without animation to zoom 16.8, bearing 0, tilt 0, ignoring both
     * flags. Later calls reset the zoom to 16.8 only if resetZoom is set, otherwise keep the
     * current zoom, and animate or jump by the animate flag. For example _showCurrentUserLocation
     * passes true, true and animates to zoom 16.8, while locationChanged passes false, true and
     * pans at the current zoom.
     */
    private void _moveCamera(double lat, double lng, boolean resetZoom, boolean animate){
        if (this.map != null){
            LatLng latLng = new LatLng(lat,lng);
            if (this.cameraInitialized){
                CameraUpdate update = null;
                if (resetZoom) {
                    update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16.8f, 0f, 0f));
                }
                else {
                    update = CameraUpdateFactory.newLatLng(latLng);
                }
                if (animate){
                    map.animateCamera(update);
                }
                else {
                    map.moveCamera(update);
                }
            }
            else {
                this.cameraInitialized = true;
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16.8f, 0f, 0f));
                this.map.moveCamera(update);
            }

        }
    }


    /**
     * Stops the task, then interrupts the thread so it wakes from any blocking wait or sleep; an
     * exception from the interrupt is ignored.
     */
    private void _stopAddressResolver(){
        if (addressResolverTask != null){
            addressResolverTask.stop();
            try{
                addressResolverThread.interrupt();
            }
            catch (Exception e){}
        }
    }

    @Override
    public synchronized void activate(LocationSource.OnLocationChangedListener listener) {
        //called by the map once this scene is set as its location source
        this.locationChangedListener = listener;
    }

    /**
     * Clearing the listener makes locationChanged stop forwarding fixes to the map.
     */
    @Override
    public synchronized void deactivate() {
        this.locationChangedListener = null;
    }

    /**
     * First decides the my-location button: hidden at zoom 13 or less, or when the camera is
     * within the 0.002 threshold of the last fix, visible otherwise. Then, above zoom 13, starts a
     * new address resolution when there is no current address, it has no description, or the
     * camera has moved far enough from it. For example, panning at zoom 12 resolves nothing and
     * keeps the current address.
     */
    @Override
    public void onCameraChange(CameraPosition pos) {
        if (pos != null){

            Location lastLocation = tuiController.getLastLocation();
            if (pos.zoom <= 13){
                btnMyLocation.setVisibility(View.INVISIBLE);
            }
            else if (lastLocation != null && !_cameraIsFarEnoughtFromCurrentAddress(pos, lastLocation.getLatitude(), lastLocation.getLongitude(), 0.002d)){
                btnMyLocation.setVisibility(View.INVISIBLE);
            }
            else{
                btnMyLocation.setVisibility(View.VISIBLE);
            }

            if (pos != null && pos.zoom > 13 && (currentAddress == null || ValidationUtils.isEmpty(currentAddress.getDesc()) || this._cameraIsFarEnoughtFromCurrentAddress(pos, currentAddress))){

                // A new object with no description replaces currentAddress at once, so any result
                // still pending for the old one fails the identity check in _onResolvedAddress.
                currentAddress = new BookingAddress(null, pos.target.latitude, pos.target.longitude);
                // Written and notified under the array's lock; notify wakes the resolver if it is
                // waiting on this array.
                synchronized(addressToProcess){
                    addressToProcess[0] = currentAddress;
                    addressToProcess.notify();
                }
            }

        }
    }

    /**
     * Results are applied only for the object the marker still shows, checked once here and again
     * on the UI thread, because the camera may move before the posted task runs. A result with no
     * description is dropped, and the field written depends on the editing mode at that moment.
     */
    @Override
    protected void _onResolvedAddress(final BookingAddress resolved) {
		if (resolved == currentAddress){
            tuiController.runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    if (currentAddress != null && currentAddress == resolved && currentAddress.getDesc() != null){
                        if (currentAddressIsPickup){
                            etPickup.setText(currentAddress.getDesc());
                            booking.setPickup(currentAddress);

                            _pickupAddressUpdated();
                        }
                        else {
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
     * If the options panel is already visible, the pickup field only plays an update animation.
     * Otherwise it reveals the rest of the form: with a destination step the destination panel
     * animates in first and the options and submit button follow when that animation ends; without
     * it they appear at once.
     */
    protected void _pickupAddressUpdated(){

        if (this.panelOptions.getVisibility() == View.VISIBLE){
            SceneAnimationUtils.animateContentUpdated(this.etPickup);
        }
        else{
            if (tuiController.askForDestination(booking)){
                panelDest.setVisibility(View.VISIBLE);
                SceneAnimationUtils.animateNewViewAvailable(panelDest, new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        panelOptions.setVisibility(View.VISIBLE);
                        SceneAnimationUtils.animateNewViewAvailable(panelOptions, null);
                        btnPreBooking.setVisibility(View.VISIBLE);
                        SceneAnimationUtils.animateNewViewAvailable(btnPreBooking, null);
                    }
                });
            }
            else{
                panelOptions.setVisibility(View.VISIBLE);
                SceneAnimationUtils.animateNewViewAvailable(panelOptions, null);
                btnPreBooking.setVisibility(View.VISIBLE);
                SceneAnimationUtils.animateNewViewAvailable(btnPreBooking, null);
            }
        }

    }
    protected void _destAddressUpdated(){
        SceneAnimationUtils.animateContentUpdated(this.etDest);
    }

    /**
     * The four payment views open the same payment profile selector. The two bookingtime ids
     * belong to the time dialog, whose buttons _openBookingTimeSelector wires to this listener.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.bookingmap2_btn_next){
            _processBooking(true);

        }
        else if (id == R.id.bookingmap2_txt_pm_name){
            tuiController.gotoStdPaymentProfiles(this, 1);

        }
        else if (id == R.id.bookingmap2_txt_pm_subtitle){
            tuiController.gotoStdPaymentProfiles(this, 1);

        }
        else if (id == R.id.bookingmap2_pnl_pm){
            tuiController.gotoStdPaymentProfiles(this, 1);

        }
        else if (id == R.id.bookingmap2_img_pm_icon){
            tuiController.gotoStdPaymentProfiles(this, 1);

        }
        else if (id == R.id.bookingmap2_btn_when){
            _openBookingTimeSelector();

        }
        else if (id == R.id.bookingmap2_panel_markerinfo){
            _openBookingTimeSelector();
        }
        else if (id == R.id.bookingtime_btn_ok){
            // With the picker untouched selectedTS stays null, so OK only closes the dialog and
            // keeps the booking's current time.
            if (selectedTS != null){
                _setBookingTime(selectedTS);
            }
            if (dialogWhen != null){
                dialogWhen.dismiss();
                dialogWhen = null;
            }

        }
        else if (id == R.id.bookingtime_btn_asap){
            // ASAP stores 0 as the pickup time, which _updateWhen shows as the as-soon-as-possible
            // title.
            _setBookingTime(0);
            if (dialogWhen	!= null){
                dialogWhen.dismiss();
                dialogWhen = null;
            }

        }
        else if (id == R.id.bookingmap2_panel_pickup){
            // Tapping the address being edited opens the address selector for it; tapping the
            // other one switches the marker to it. The icon handlers below follow the same rule.
            if (this.currentAddressIsPickup){
                tuiController.gotoStdAddressSelector(getString(R.string.bookingmap_pickupHint), this.currentAddress, this, null, false, _getPaymentAccountForAddressSelector());
            }
            else {
                _switchAddress(true, true);
            }
        }
        else if (id == R.id.bookingmap2_panel_dest){
            if (this.currentAddressIsPickup == false){
                // Destination searches get the pickup's coordinates as a reference location, or
                // null when there is no pickup with coordinates.
                tuiController.gotoStdAddressSelector(getString(R.string.bookingmap_destHint), this.currentAddress, this, _getReferenceLocationForDestSearch(), true, _getPaymentAccountForAddressSelector());
            }
            else {
                _switchAddress(false, true);
            }
        }
        else if (id == R.id.bookingmap2_img_pickup_icon){
            if (this.currentAddressIsPickup){
                tuiController.gotoStdAddressSelector(getString(R.string.bookingmap_pickupHint), this.currentAddress, this, null, false, _getPaymentAccountForAddressSelector());
            }
            else {
                _switchAddress(true, true);
            }
        }
        else if (id == R.id.bookingmap2_img_dest_icon){
            if (this.currentAddressIsPickup == false){
                tuiController.gotoStdAddressSelector(getString(R.string.bookingmap_destHint), this.currentAddress, this, _getReferenceLocationForDestSearch(), true, _getPaymentAccountForAddressSelector());
            }
            else {
                _switchAddress(false, true);
            }
        }
        else if (id == R.id.bookingmap2_btn_menu){
            tuiController.openNavMenu();
        }

        else if (id == R.id.bookingmap2_btn_mylocation){
            this._showCurrentUserLocation();
        }
        else if (id == R.id.bookingmap2_btn_help){
            tuiController.getUICustomization().showCustomHelp(tuiController);
        }
        else if (id == R.id.bookingmap2_panel_nextbooking){
            // Opens the booking list first and then the details of the next booking; ignored while
            // there is no next booking.
            if (nextBooking != null){
                tuiController.goToBookingListScene();
                tuiController.gotoBookingDetails(nextBooking);
            }
        }

    }

    /**
     * Returns the company id of the booking's payment profile, or 0 when there is no booking, no
     * user, or the profile id is not one of the user's profiles.
     */
    private long _getPaymentAccountForAddressSelector(){
        long id = 0l;
        if (booking != null){
            User user = tuiController.getCurrentUser();
            if (user != null){
                PaymentProfile profile = user.getPaymentProfile(booking.getPaymentProfileId());
                if (profile != null){
                    id = profile.getIdCompany();
                }
            }
        }
        return id;
    }

    private void _showCurrentUserLocation(){
        Location loc = tuiController.getLastLocation();
        // A fix at exactly 0,0 is ignored; one coordinate of zero is accepted, for example
        // latitude 0 with longitude 12.5.
        if (loc != null && (loc.getLatitude() != 0 || loc.getLongitude() != 0)){
            this._moveCamera(loc.getLatitude(), loc.getLongitude(), true, true);
        }
    }

    /**
     * Runs only when no submission is in progress. Missing login or validation shows a prompt and
     * clears the flag; otherwise the booking is validated and, if valid, the pre-booking request
     * runs in the background behind a progress dialog. The flag is cleared again by
     * onPreBookingError or onBookingDuplicateDetected, while onPreBookingOk leaves it set.
     */
    private void _processBooking(final boolean searchPotentialDuplicates){
        if (this.processingPrebooking == false){
            this.setProcessingPrebooking(true);

            if (tuiController.askForDestination(booking) == false){
                // Bookings that do not ask for a destination are sent with none, even if one was
                // picked earlier.
                booking.setDestination(null);
            }

            if (tuiController.isUserLoggedIn() == false){
                this.setProcessingPrebooking(false);
                android.app.AlertDialog.Builder builder = DialogUtils.getAlertBuilder(this.getContext());
                builder.setTitle(R.string.bookingmap_error_noUser_title);
                builder.setMessage(this.getString(R.string.bookingmap_error_noUser_msg));
                builder.setIcon(R.drawable.ic_dialog_warn);
                builder.setPositiveButton(R.string.bookingmap_error_noUser_loginAction, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tuiController.goToLogin(1);
                    }
                });
                builder.setNegativeButton(R.string.bookingmap_error_noUser_signupAction, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tuiController.goToSignUpStart();
                    }
                });
                builder.show();
            }
            else if (tuiController.getCurrentUser().isValidated() == false){
                this.setProcessingPrebooking(false);
                tuiController.showAlert(R.string.bookingmap_error_userNotValidated_title, getString(R.string.bookingmap_error_userNotValidated_msg), 2, new Runnable() {

                    @Override
                    public void run() {
                        tuiController.goToSignUpConfirmationCodeStep();
                    }
                });
            }
            else {
                // A null error means the booking passed validation; any other value is shown as a
                // toast and the submit button is enabled again.
                String error = validateBooking(booking);
                if (error == null){
                    this.progressDialog = new ProgressDialog(getContext());
                    this.progressDialog.setMessage(getString(R.string.common_sendingRequest));
                    this.progressDialog.show();

                    final PreBookingProcessCallback cb = this;

                    AsyncUtils.execute(new Runnable() {

                        @Override
                        public void run() {
                            // searchPotentialDuplicates is true from the submit button and false
                            // when the user confirms a duplicate, so the duplicate check is not
                            // repeated.
                            tuiController.processPreBooking(cb, getContext(), searchPotentialDuplicates);
                        }
                    });
                }
                else{
                    this.setProcessingPrebooking(false);
                    tuiController.showToast(error, true, 3);
                }
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Only gaining focus matters: focusing either address field switches the marker to that
        // address.
        if (focused){
            final int id = view.getId();
            if (id == R.id.bookingmap2_et_pickup){
                _switchAddress(true, true);
            }
            else if (id == R.id.bookingmap2_et_dest){
                _switchAddress(false, true);
            }
        }
    }
    /**
     * Does nothing when already in the requested mode. Otherwise the marker's current address is
     * saved into the field being left and the other field's address becomes current; the
     * controller keeps the mode so onMapReady can restore it. The camera moves to the new address
     * at zoom 16.8 when it exists; otherwise it stays put until the next camera move creates an
     * address.
     */
    private void _switchAddress(boolean toPickup, boolean promptForDestination){
        if (this.currentAddressIsPickup != toPickup){

            this.currentAddressIsPickup = toPickup;
            tuiController.setAddressToEditIsDestination(!this.currentAddressIsPickup);

            if (toPickup){
                imgMapMarker.setImageResource(R.drawable.ic_location_pickup2);
                // Switching to pickup means the destination is being left, so the marker's address
                // is saved as the destination.
                booking.setDestination(this.currentAddress);

                this._destAddressUpdated();
                this.currentAddress = booking.getPickup();
            }
            else{
                imgMapMarker.setImageResource(R.drawable.ic_location_dest2);
                booking.setPickup(this.currentAddress);

                _pickupAddressUpdated();
                this.currentAddress = booking.getDestination();

                // A missing destination opens the address selector at once, but only when the
                // caller asked for it; onMapReady passes false.
                if (this.currentAddress == null && promptForDestination) {
                    //we are at a "switch address-to-dest" and destination is not yet loaded, then open selector
                    tuiController.gotoStdAddressSelector(getString(R.string.bookingmap_destHint), null, this, this._getReferenceLocationForDestSearch(), true, _getPaymentAccountForAddressSelector());
                }
            }



            if (this.currentAddress != null){
                this._moveCamera(this.currentAddress.getLatitude(),this.currentAddress.getLongitude(), true, true);
            }

            SceneAnimationUtils.animateFadeOutFadeIn(imgMapMarker);
            _updateWhen();
        }
    }
    /**
     * Builds a Location labelled with the GPS provider from the pickup coordinates, or returns
     * null when there is no booking, no pickup, or no coordinates.
     */
    private Location _getReferenceLocationForDestSearch(){
        Location result = null;
        Booking curBooking = this.booking;
        if (curBooking != null){
            BookingAddress pickup = curBooking.getPickup();
            if (pickup != null && pickup.hasCoords()){
                result = new Location(LocationManager.GPS_PROVIDER);
                result.setLatitude(pickup.getLatitude());
                result.setLongitude(pickup.getLongitude());
            }
        }
        return result;
    }

    @Override
    public void onPaymentProfileSelected(long profileId) {
        _updatePP(profileId);
    }

    /**
     * Clears selectedTS so OK keeps the old time unless the picker moves. ASAP is offered only
     * when a time is already scheduled. The range runs from now to 60 days ahead, with 24-hour
     * display and 5-minute steps, and the picker starts at the scheduled time or at now.
     */
    private void _openBookingTimeSelector(){
        selectedTS = null;
        tuiController.trackUsageScene("a-PickupTimeSelection");
        View view = uiController.inflateView(R.layout.dlg_bookingtime2);
        view.findViewById(R.id.bookingtime_btn_ok).setOnClickListener(this);
        if (booking.getPickupTS() > 0){
            view.findViewById(R.id.bookingtime_btn_asap).setOnClickListener(this);
        }
        else {
            view.findViewById(R.id.bookingtime_btn_asap).setVisibility(View.GONE);
        }

        SingleDateAndTimePicker picker = (SingleDateAndTimePicker)view.findViewById(R.id.bookingtime_picker_datetime);
        Calendar cal = GregorianCalendar.getInstance();
        Date minDate = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, 60);
        Date maxDate = cal.getTime();
        // Undoes the 60-day shift used to compute maxDate, so the calendar is back at the current
        // time before the scheduled time may replace it.
        cal.add(Calendar.DAY_OF_MONTH, -60);
        long pickupTS = booking.getPickupTS();
        if (pickupTS > 0){
            cal.setTimeInMillis(pickupTS);
        }

        picker.setCurved(false);
        picker.setCyclic(true);
        picker.setMustBeOnFuture(true);
        picker.setVisibleItemCount(3);
        picker.setMinDate(minDate);
        picker.setMaxDate(maxDate);
        picker.selectDate(cal);
        picker.setIsAmPm(false);
        picker.setStepMinutes(5);
        picker.setListener(new SingleDateAndTimePicker.Listener() {

            @Override
            public void onDateChanged(String displayed, Date date) {
                // Example: with now at 10:00:00, choosing 10:00:30 gives 0, as does any past time,
                // while choosing 10:05 keeps that timestamp.
                Calendar selected = GregorianCalendar.getInstance();
                selected.setTime(date);
                long ts = selected.getTimeInMillis();
                long now = System.currentTimeMillis();
                //times in the past or within the next minute mean "as soon as possible"
                selectedTS = ts < now || Math.abs(ts - now) < 60000 ? 0l : ts;
            }
        });

        AlertDialog.Builder builder = DialogUtils.getCompatAlertBuilder(getContext());
        builder.setTitle(R.string.bookingtime_title);
        builder.setView(view);
        builder.setCancelable(true);
        // Kept in a field so the OK and ASAP handlers in onClick can dismiss it; cancelling with
        // back leaves the booking unchanged.
        dialogWhen = builder.create();
        dialogWhen.show();
    }

    /**
     * Always writes the id and business flag into the booking, even when no profile matches; ids
     * of 0 or less, or no user, show the add-payment-method text. The subtitle turns red when
     * there is no profile or it is incomplete. The icon is a warning for no profile, the tinted
     * cached image when available, or is cleared and loaded in the background.
     */
    private void _updatePP(long profileId){
        User user = tuiController.getCurrentUser();
        PaymentProfile profile = null;
        if (user != null && profileId > 0){
            profile = user.getPaymentProfile(profileId);
        }
        booking.setPaymentProfileId(profileId);
        booking.setBusinessBooking(profile != null && profile.isBusinessProfile());
        txtPaymenMethodName.setText(profile == null ? getString(R.string.home_mustAddPM) : profile.getName());
        txtPaymenMethodSubtitle.setText(profile == null ? getString(R.string.home_noPMsubtitle) : profile.getSubtitle());
        txtPaymenMethodSubtitle.setTextColor(getContext().getResources().getColor(profile != null && profile.isComplete() ? R.color.text_normal : R.color.booking_red));

        if (profile == null){
            imgPaymenMethodIcon.setImageResource(R.drawable.ic_dialog_warn);
        }
        else if (StringUtils.isNoEmpty(profile.getIconURL())){
            final RemoteFilesCache cache = RemoteFilesCache.getInstance(getContext());
            Bitmap bmp = cache.getCachedBitmap(profile.getIconURL(), getContext());
            if (bmp == null){
                imgPaymenMethodIcon.setImageDrawable(null);
                final String url = profile.getIconURL();
                // The download runs off the UI thread; on success the bitmap is read back from the
                // cache on the UI thread and tinted before it is shown.
                AsyncUtils.execute(new Runnable() {

                    @Override
                    public void run() {
                        cache.downloadFile(url, new RemoteFileDownloadedCallback() {

                            @Override
                            public void onFileDownloadedOK(final String downloadedUrl) {
                                tuiController.runOnUIThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Bitmap downloaded = cache.getCachedBitmap(downloadedUrl, StdHomeScene2.this.getContext());
                                        if (downloaded != null){
                                            Drawable icon = SceneUtils.tintDrawable(new BitmapDrawable(StdHomeScene2.this.getContext().getResources(), downloaded), 0xFF333333);
                                            imgPaymenMethodIcon.setImageDrawable(icon);
                                        }
                                    }
                                });
                            }
                        }, StdHomeScene2.this.getContext());
                    }
                });
            }
            else {
                Drawable icon = SceneUtils.tintDrawable(new BitmapDrawable(getContext().getResources(), bmp), 0xFF333333);
                imgPaymenMethodIcon.setImageDrawable(icon);
            }
        }
        else {
            // A profile without an icon URL shows no icon.
            imgPaymenMethodIcon.setImageDrawable(null);
        }
    }

    /**
     * 0 means as soon as possible; any other value is a pickup time in epoch milliseconds.
     */
    private void _setBookingTime(long ts){
        booking.setPickupTS(ts);
        _updateWhen();
    }

    /**
     * Shows the as-soon-as-possible title for 0, or the formatted date with an HH:MM subtitle
     * otherwise. The submit button text is built the same way in both cases; only the clock icon
     * changes, filled for a scheduled time.
     */
    private void _updateWhen(){
        if (booking.getPickupTS() == 0){
            txtMarkerTitle.setText(R.string.bookingmap_when_asaptitle);
            txtMarkerSubtitle.setText("");
        }
        else {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(booking.getPickupTS());
            txtMarkerTitle.setText(FormatterUtils.formatPickupDate(getContext(), cal));
            txtMarkerSubtitle.setText(FormatterUtils.formatDateTimeHHMM(cal));
        }

        String subtitle = BookingStateHelper.getPickpDateSubtitle(booking, getContext());
        if (booking.getPickupTS() == 0){
            imgWhen.setImageResource(R.drawable.ic_clock2);
            btnPreBooking.setText(FormUtils.buildTitleAndSubtitle(getString(R.string.bookingmap_actionNext), subtitle));
        }
        else {
            imgWhen.setImageResource(R.drawable.ic_clock2_fill);
            btnPreBooking.setText(FormUtils.buildTitleAndSubtitle(getString(R.string.bookingmap_actionNext), subtitle));
        }
    }

    /**
     * May be called from the background request thread, so all work is posted to the UI thread.
     * The progress dialog is closed and submission re-enabled, then the user is sent to login, to
     * code confirmation, or shown the customizable error dialog, repainting the scene when the
     * booking must be restarted.
     */
    @Override
    public void onPreBookingError(final String error, final boolean userLoginFailed, final boolean userValidationFailed, final boolean needsToRestartBooking) {
        tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                setProcessingPrebooking(false);
                if (userLoginFailed){
                    tuiController.showAlert(R.string.bookingmap_error_noUser_title, getString(R.string.bookingmap_error_noUser_msg), 2, new Runnable() {

                        @Override
                        public void run() {
                            tuiController.goToLogin(1);
                        }
                    });
                }
                else if (userValidationFailed){
                    tuiController.showAlert(R.string.bookingmap_error_userNotValidated_title, getString(R.string.bookingmap_error_userNotValidated_msg), 2, new Runnable() {

                        @Override
                        public void run() {
                            tuiController.goToSignUpConfirmationCodeStep();
                        }
                    });
                }
                else {
                    tuiController.getUICustomization().showOnBookingErrorDialog(tuiController, error);
                    if (needsToRestartBooking){
                        tuiController.repaintCurrentScene();
                    }
                }
            }
        });
    }

    /**
     * Only closes the progress dialog and moves to the confirmation scene; processingPrebooking is
     * left set.
     */
    @Override
    public void onPreBookingOk() {
        tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.goToBookingConfirmation();
            }
        });
    }

    /**
     * Re-enables submission and asks whether to book anyway. The description gives the existing
     * booking's pickup and its time as HH:MM in the server pickup time zone, for example 7:05
     * shown as 07:05; with no existing booking it is empty.
     */
    @Override
    public void onBookingDuplicateDetected(final Booking existingBooking) {
        tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                setProcessingPrebooking(false);
                if (progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                String desc = "";
                if (existingBooking != null){
                    Calendar cal = GregorianCalendar.getInstance(existingBooking.getServerPickupTimezone());
                    cal.setTimeInMillis(existingBooking.getServerPickupTS());
                    String time = String.format("%1$tH:%1$tM", cal);
                    desc = getString(R.string.bookingmap_confirm_duplicatebooking_desc, existingBooking.getPickup().getDesc(), time);
                }
                String duplicateAction = getString(R.string.bookingmap_confirm_duplicatebooking_duplicate);
                String cancelAction = getString(R.string.bookingmap_confirm_duplicatebooking_cancel);
                tuiController.askForConfirmation(R.string.bookingmap_confirm_duplicatebooking_title, desc, duplicateAction, cancelAction, new Runnable() {

                    @Override
                    public void run() {
                        tuiController.trackUsageEvent("[CREATENEW] PotentialBookingDuplicate");
                        // Resubmits without the duplicate search so the same warning does not
                        // appear again.
                        _processBooking(false);
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        tuiController.trackUsageEvent("[CANCEL] PotentialBookingDuplicate");
                        tuiController.gotoBookingDetails(existingBooking);
                    }
                });
            }
        });
    }

    /**
     * The submit button is disabled exactly while a submission is in progress.
     */
    private void setProcessingPrebooking(boolean processingPrebooking){
        this.processingPrebooking = processingPrebooking;
        this.btnPreBooking.setEnabled(!processingPrebooking);
    }

    /**
     * Fills the matching text field and makes a new address marked as a search result the current
     * one, storing it in the booking. The camera then jumps without animation, keeping the zoom,
     * or at zoom 16.8 on the first move.
     */
    private void _setAddressFromSearchResult(String desc, double lat, double lng, boolean isPickup, long idPoi){
        _getSearchEditText(isPickup).setText(desc);
        this.currentAddress = new BookingAddress(desc, lat, lng);
        this.currentAddress.setIdPoi(idPoi);
        this.currentAddress.markAsSearchResult(true);
        if (isPickup){
            booking.setPickup(this.currentAddress);
            _pickupAddressUpdated();
        }
        else {
            booking.setDestination(this.currentAddress);
            _destAddressUpdated();
        }
        _moveCamera(lat, lng, true, false);
    }

    private TextView _getSearchEditText(boolean isPickup){
        return isPickup ? etPickup : etDest;
    }

    //what to do with the selected address
    @Override
    public void onAddressSelection(final BookingAddress address) {
        this.currentAddress = address;
        this.currentAddress.markAsSearchResult(true);
        if (currentAddressIsPickup){
            booking.setPickup(currentAddress);
        }
        else {
            booking.setDestination(currentAddress);
        }

    }
    @Override
    public void onBookingPaymentMethodUpdated(final Booking updatedBooking) {
        // Updates for other booking objects are ignored; the check is by identity, not id.
        if (updatedBooking == this.booking){
            tuiController.runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    _updatePP(updatedBooking.getPaymentProfileId());
                }
            });
        }
    }

    /**
     * Always refreshes the badge on the UI thread. The next-booking panel is reset and a sound
     * played only when the next booking appears, disappears, changes id, or is itself the updated
     * booking. Example: next booking id 5 with an update for id 5 triggers it; an update for id 7
     * while 5 stays next does not.
     */
    @Override
    public void onBookingUpdated(final Booking updated, String reason) {
        tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                int sz = tuiController.getCountActiveBookings();
                _updateActiveBookingsCount(sz);
                Booking curNext = tuiController.getNextBooking();

                if ((nextBooking == null && curNext != null )||
                        (nextBooking != null && curNext == null) ||
                        (nextBooking != null && curNext != null && curNext.getId() != nextBooking.getId())||
                        (curNext != null && updated != null && updated.getId() == curNext.getId()) ){


                    nextBooking = curNext;
                    tuiController.playSound_BookingUpdated();
                    _updateNextBookingInfo();
                }
            }
        });
    }

    @Override
    public void onTaxiTrackingAvailable(final Booking updated, final String traceLine) {
        // Tracking data is handled as an ordinary booking update, with the trace line passed as
        // the reason.
        this.onBookingUpdated(updated, traceLine);
    }


    /**
     * Shrinks the next-booking panel to 1 pixel high and hides it, then stops and drops any
     * tracking monitor.
     */
    private void _updateNextBookingInfo(){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.panelNextBooking.getLayoutParams();

        layoutParams.height = 1;
        this.panelNextBooking.setLayoutParams(layoutParams);
        this.panelNextBooking.setVisibility(View.INVISIBLE);
        if (this.trackingMonitor != null){
            this.trackingMonitor.stop(false);
        }
        this.trackingMonitor = null;
    }

    private void _updateActiveBookingsCount(int active){
        // Zero or a negative count hides the badge; otherwise it shows the number, for example 3
        // shows "3".
        if (active <= 0){
            this.txtMenuIconBadge.setVisibility(View.INVISIBLE);
        }
        else{
            this.txtMenuIconBadge.setText(Integer.toString(active));
            this.txtMenuIconBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSyncBookingsOK() {
        // Marks bookings synchronized so later scenes skip the sync; the refresh runs only while
        // this scene is open. With a null booking, only the appear, disappear and id-change checks
        // in onBookingUpdated can fire.
        tuiController.setBookingsSynchronized(true);
        if (closed  == false){
            this.onBookingUpdated(null, null);
        }
    }

    @Override
    public void onSyncBookingsError(String error) {

    }

    @Override
    public void onTrackingCabLocationUpdated(Booking booking, boolean isETAAvailable, double lat, double lng) {

    }

    @Override
    public void onTrackingETAUpdated(Booking booking, boolean isETAAvailable) {
        // Refreshes the panel only for the booking shown as next, matched by id.
        if (this.nextBooking != null && booking != null && this.nextBooking.getId() == booking.getId()) {
            this._updateNextBookingInfo();
        }
    }

    /**
     * Yellow while the customer is travelling, green when confirmed or committed, blue otherwise;
     * travelling is checked first.
     */
    public int getNextBookingDisplayBackgroundId(Booking booking){
        return booking.isCustomerTravelling() ? R.drawable.bg_nextbooking_yellow : booking.getState() == Booking.STATE_CONFIRMED || booking.isCommitted() ? R.drawable.bg_nextbooking_green : R.drawable.bg_nextbooking_blue;
    }
    /**
     * Sent and uncommitted bookings show the pickup; confirmed or committed ones show the
     * destination while travelling, the assigned car when tracking is available, or the pickup.
     * Any other state gives an empty title, and a missing pickup leaves it empty too.
     */
    public String getNextBookingDisplayStateTitle(Context ctx, Booking nb){
        String title = "";
        if (nb.getState() == Booking.STATE_SENT && nb.isCommitted() == false) {
            try{
                title = nb.getPickup().getDesc();
            }
            catch (Exception e){
                //pickup may be missing
            }
        }
        else if(nb.getState() == Booking.STATE_CONFIRMED || nb.isCommitted()){
            if (nb.isCustomerTravelling()){
                title = nb.getDestination() != null ? nb.getDestination().getDesc() : ctx.getString(R.string.bookingstate_noDestination);
            }
            else {
                if (nb.isTrackingAvailable()){
                    title = nb.getAssignedCarDesc();
                }
                else{
                    try{
                        title = nb.getPickup().getDesc();
                    }
                    catch (Exception e){
                        //pickup may be missing
                    }
                }
            }
        }
        return title;
    }
    /**
     * Follows the same state order as the title: requested or dispatching for sent bookings, then
     * travelling, cab arriving when tracking is available and the booking should not yet be
     * started, or confirmed.
     */
    public String getNextBookingDisplayStateSubtitle(Context ctx, Booking nb){
        String subtitle = "";
        if (nb.getState() == Booking.STATE_SENT && nb.isCommitted() == false) {
            subtitle = nb.isDispatching() ? ctx.getString(R.string.bookingstate_dispatching) : ctx.getString(R.string.bookingstate_requested);
        }
        else if(nb.getState() == Booking.STATE_CONFIRMED || nb.isCommitted()){
            if (nb.isCustomerTravelling()){
                subtitle = ctx.getString(R.string.bookingstate_travelling);
            }
            else {
                if (nb.isTrackingAvailable() && nb.shouldBeStarted(System.currentTimeMillis()) == false){
                    subtitle = ctx.getString(R.string.bookingstate_cab_arriving);
                }
                else {
                    subtitle = ctx.getString(R.string.bookingstate_confirmed);
                }
            }
        }
        return subtitle;
    }
    /**
     * Shows a clock time, or a number of minutes while travelling or when the cab is arriving. A
     * travelling booking with no positive destination ETA gives an empty string. A negative pickup
     * ETA falls back to the clock time, and an ETA of 0 is shown as 1 minute.
     */
    public String getNextBookingDisplayPickupTime(Context ctx, Booking nb){
        String summaryTime = "";
        if (nb.getState() == Booking.STATE_SENT && nb.isCommitted() == false) {
            summaryTime = _getNextBookingDisplayPickupTime(nb);
        }
        else if(nb.getState() == Booking.STATE_CONFIRMED || nb.isCommitted()){
            if (nb.isCustomerTravelling()){
                if (nb.getDestinationETAMins() > 0 ){
                    summaryTime = ctx.getString(R.string.common_duration_minutes, nb.getDestinationETAMins());
                }

            }
            else {
                if (nb.isTrackingAvailable() && nb.shouldBeStarted(System.currentTimeMillis()) == false){
                    if (nb.getPickupETAMins() < 0){
                        summaryTime = _getNextBookingDisplayPickupTime(nb);
                    }
                    else{
                        int t = nb.getPickupETAMins();
                        summaryTime = ctx.getString(R.string.common_duration_minutes, t < 1 ? 1 : t);
                    }
                }
                else {
                    summaryTime = _getNextBookingDisplayPickupTime(nb);
                }
            }
        }
        return summaryTime;
    }
    /**
     * Formats the server pickup time as 24-hour HH:MM in the server's pickup time zone, for
     * example 18:05.
     */
    private String _getNextBookingDisplayPickupTime(Booking nb){
        Calendar cal = GregorianCalendar.getInstance(nb.getServerPickupTimezone());
        cal.setTimeInMillis(nb.getServerPickupTS());
        return String.format("%1$tH:%1$tM", cal);
    }
}
