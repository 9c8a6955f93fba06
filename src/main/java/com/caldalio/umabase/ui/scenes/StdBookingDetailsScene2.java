/*
 * Shows one booking on a map screen, with a status panel, pickup, destination and taxi markers,
 * and a toolbar of actions that is rebuilt from the booking's current state. The map is set up
 * asynchronously: the constructor starts the MapView, and onMapReady attaches this scene as the
 * location source, adds the pickup marker after layout, and may start a background sync of the
 * booking. Booking, tracking and request callbacks move onto the UI thread and lead into
 * _showDynamicBookingData. That method redraws the panel, adds the destination marker once,
 * restarts the TaxiTrackingMonitor when its target changes, refits the camera and rebuilds the
 * toolbar. Slow requests such as cancel, share text and call-from-driver run through AsyncUtils
 * and share one progressDialog, which their callbacks close; close, pauseScene and resumeScene tie
 * the map view and tracking to the scene's lifecycle.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.support.v4.app.ShareCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalio.umabase.R;
import com.caldalio.umabase.managers.service.IntercomManager;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingCancellationProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.PreCancelBookingRequestCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.RequestCallFromDriverCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.ShareBookingTextRequestCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.navmenu.NavMenuRunnable;
import com.caldalio.umabase.ui.navmenu.NavigationMenuAction;
import com.caldalio.umabase.ui.util.BookingStateHelper;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.DisplayUtils;
import com.caldalio.umabase.ui.util.ITrackingTaxiListener;
import com.caldalio.umabase.ui.util.MapMarker;
import com.caldalio.umabase.ui.util.TaxiTrackingMonitor;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;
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
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The scene is its own map-ready callback, location source, click listener and server-request
 * callback, so each request passes this as its callback.
 */
public class StdBookingDetailsScene2
        extends Scene
        implements
        LocationSource,
        ILocationScene,
        ITrackingTaxiListener,
        OnMapReadyCallback,
        IBookingUpdateListenerScene,
        View.OnClickListener,
        BookingCancellationProcessCallback,
        INavigateUpCapableScene,
        IBackCapableScene,
        ShareBookingTextRequestCallback,
        PreCancelBookingRequestCallback,
        RequestCallFromDriverCallback

{
    /**
     * The booking on display. Runnables on AsyncUtils threads read it, and onBookingUpdated
     * replaces it on the UI thread, only ever with a non-null booking.
     */
    private volatile Booking booking;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Becomes true once the destination marker is on the map, so the repeated calls to
     * _showDynamicBookingData add it only once. It stays false while the map is not ready, so a
     * later refresh tries again.
     */
    private volatile boolean destinationInMap=false;
    /**
     * Once true, the one-time centring on pickup or destination is skipped. It is set by the first
     * _moveCamera call and by every marker fit in _adjustZoomToShowAllItems.
     */
    private boolean cameraInitialized;
    /**
     * Shared by every asynchronous request. Each request creates a new dialog, and the matching
     * callback dismisses or cancels it and clears the field.
     */
    private ProgressDialog progressDialog;
    private ImageView imgActionMain;
    private ImageView imgActionSecondary;
    private ImageView imgActionOverflow;
    /**
     * Watches the cab either towards the pickup (pickup tracking) or towards the destination.
     * pauseScene stops it but keeps it for resumeScene, while close and a change of target discard
     * it.
     */
    private TaxiTrackingMonitor trackingMonitor;
    /**
     * Created by the first cab position update and moved on later ones.
     */
    private volatile Marker markerTaxi;
    /**
     * Every marker added through _addMapMarker, each tagged with its type. The zoom fitting reads
     * this list. It is created in the constructor, before any code that reads its size.
     */
    private volatile ArrayList<Marker> markers;
    /**
     * The overflow menu popup. onNavigateUp and item clicks dismiss it.
     */
    private PopupWindow popup;
    /**
     * The open cancellation confirmation dialog, kept so the positive button can read the comment
     * field.
     */
    private AlertDialog cancellationDialog;
    /**
     * While true, _rebuildToolbarActions leaves out the cancel action. The dialog's cancel
     * listener and a cancellation error set it back to false.
     */
    private boolean cancellationRequested =false;
    /**
     * Creation time. Update sounds are muted for the first 4000 ms after it.
     */
    private final long detailOpenTS =System.currentTimeMillis();

    /**
     * The listener the map hands over through activate. locationChanged forwards fixes to it.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;

    /**
     * Filled again on every toolbar rebuild. The driver's number is preferred, and basePhoneToCall
     * is only looked up when there is no driver number.
     */
    private String taxiPhoneToCall;
    private String basePhoneToCall;
    private TextView txtMenuIconBadge;
    /**
     * When true, the top-left button opens the navigation menu. Otherwise it goes back to the
     * previous state.
     */
    private boolean sceneActsAsHome;
    /**
     * Set by close. resumeScene then returns to the previous state instead of restoring the map.
     */
    volatile boolean closed=false;

    /**
     * Binds the toolbar views and the menu button, then starts the map only when a booking is
     * given. onMapReady continues the set-up once the map arrives.
     */
    public StdBookingDetailsScene2(TakseeUIController uiController, Booking bk) {
        super(uiController, R.layout.scn_std_bookingdetails2, R.string.bookingdetails_title, -1, 1, 0, false);

        this.booking =bk;

        imgActionMain =(ImageView)findViewById(R.id.bookingdetails2_img_action_main);
        imgActionSecondary =(ImageView)findViewById(R.id.bookingdetails2_img_action_secondary);
        imgActionOverflow =(ImageView)findViewById(R.id.bookingdetails2_img_action_overflow);

        ImageButton btn=(ImageButton)findViewById(R.id.bookingdetails2_btn_menu);
        int prevStateId = uiController.getPrevStateId();
        // The scene counts as home when the previous state id is 0 or below, or is 1, 8 or 17.
        // That choice sets both the icon and what onClick does.
        this.sceneActsAsHome=prevStateId <=0 || prevStateId ==1 || prevStateId ==8
                || prevStateId ==17;
        btn.setImageResource(sceneActsAsHome? R.drawable.ic_menu : R.drawable.ic_back2);
        btn.setOnClickListener(this);

        txtMenuIconBadge=(TextView)findViewById(R.id.bookingdetails2_txt_btnmenubadge);
        _updateActiveBookingsCount();

        // Created before the map request, because marker and zoom code read markers.size()
        // unconditionally.
        this.markers=new ArrayList<>(2);

        if (this.booking !=null){
            mapView = (MapView) findViewById(R.id.bookingdetails2_map);
            // The scene is not an Activity or Fragment, so the MapView's lifecycle is driven by
            // hand. onCreate with no saved state and onResume come now, and onPause, onDestroy and
            // onLowMemory are forwarded later.
            mapView.onCreate(null);
            mapView.onResume();
            try {
                // A failure here is only logged. onMapReady initializes again and reports the map
                // error to the user there.
                MapsInitializer.initialize(this.getContext());
            }
            catch( Exception e ) {
                Debug.e("Error initializing map 1",e);
            }
            // onMapReady receives the GoogleMap later, on the main thread.
            mapView.getMapAsync(this);
        }
    }

    /**
     * Shows the controller's count of active bookings on the menu badge. A count of 0 or below
     * hides it with INVISIBLE, so it keeps its space; a count of 3 shows "3".
     */
    private void _updateActiveBookingsCount(){
        // Called at construction and after every accepted booking update.
        int c=tuiController.getCountActiveBookings();
        if (c<=0)
            txtMenuIconBadge.setVisibility(View.INVISIBLE);
        else {
            String txt="" + Integer.toString(c);
            txtMenuIconBadge.setText(txt);
            txtMenuIconBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Completes map set-up, then always fills the panel and decides whether to sync, even when the
     * map failed.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        boolean processingOK=true;
        // A null map or a failed initialize skips all map configuration. The error is shown later,
        // after the layout pass.
        if (this.map==null){
            processingOK=false;
            this._processMapErrorOnSceneLoadCompleted();
        }
        else{
            try {
                MapsInitializer.initialize(getContext());
            }
            catch( Exception e ) {
                processingOK=false;
                Debug.e("GooglePlayServicesNotAvailable", e);
                this._processMapErrorOnSceneLoadCompleted();
            }
        }
        if (processingOK) {
            // Request location tracking while the map is shown.
            this.tuiController.requestUILocationTracking();
            // Set map style
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_grayscale));
            // With this scene as the location source, the my-location dot moves only when
            // locationChanged pushes fixes to the listener the map gave to activate.
            map.setMyLocationEnabled(true);
            map.setLocationSource(this);
            // Adjust location button.
            UiSettings uiSettings=map.getUiSettings();
            // Hides the built-in my-location button and zoom buttons, while rotation and tilt
            // gestures stay on.
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setRotateGesturesEnabled(true);
            uiSettings.setTiltGesturesEnabled(true);

            // Get last known location and initialize map.
            Location loc = this.tuiController.getLastLocation();

            // Delay the map markers initialization until the layout has been completed.
            ViewGroup rootView =(ViewGroup)this.findViewById(R.id.bookingdetails2_root);
            final ViewTreeObserver vto = rootView.getViewTreeObserver();
            // The listener removes itself, so it runs once, after the first layout. By then the
            // MapView has a size, which the marker fitting uses for its padding; with size 0 it
            // falls back to 30 px.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    vto.removeGlobalOnLayoutListener(this);
                    // Pushing the last known fix first shows the location dot before any live
                    // update arrives.
                    if (loc!=null)
                        StdBookingDetailsScene2.this.locationChanged(loc);
                    // booking is non-null here because the map is only requested when the
                    // constructor got a booking, and onBookingUpdated never replaces it with null.
                    BookingAddress pickup = booking.getPickup();
                    if (pickup!=null && pickup.hasCoords()) {
                        StdBookingDetailsScene2.this.addMapMarker(new MapMarker(pickup.getLatitude(), pickup.getLongitude(),
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pickup2_inv), 1));
                        // Centres only if nothing has positioned the camera yet. A successful
                        // addMapMarker just above runs _adjustZoomToShowAllItems, which sets
                        // cameraInitialized.
                        if (!cameraInitialized) {
                            // Center pickup location if possible
                            StdBookingDetailsScene2.this._moveCamera(pickup.getLatitude(), pickup.getLongitude(), false, false);
                        }
                    }
                }
            });
        }
        // Runs even when map set-up failed, so the text panel and the toolbar still appear.
        this._showDynamicBookingData();

        // If no booking information is available, sync. data with server.
        boolean refresh= ValidationUtils.isEmpty(booking.getStatusText());
        if (!refresh) {
            long now = System.currentTimeMillis();
            if (booking.isAlive()){
                refresh=booking.getLastSyncTS()+30*1000L<now;
            }
            else{
                // If no price is set, refresh and check again
                refresh=booking.getState()==Booking.STATE_DONE && booking.getPriceStr()==null && this.tuiController.getAppCustomization().enableUserAuthorizations();
            }
        }
        if (refresh) {
            // The sync runs off the UI thread. Any exception is only logged.
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        tuiController.syncBooking(booking);
                    }
                    catch (Exception e) {
                        Debug.e("Error refreshing booking", e);
                    }
                }
            });
        }
    }

    /**
     * Central redraw. It is called from onMapReady, resumeScene, onBookingUpdated and
     * onTrackingETAUpdated, and it ends by rebuilding the toolbar.
     */
    private void _showDynamicBookingData(){
        // Muestra info.
        this.basePhoneToCall =null;
        this.taxiPhoneToCall =null;
        // Without a booking the panel is hidden and any tracking is stopped and dropped.
        if (this.booking ==null){
            findViewById(R.id.bookingdetails2_panel_info).setVisibility(View.GONE);
            if (trackingMonitor!=null){
                trackingMonitor.stop(false);
            }
            trackingMonitor =null;
        }
        else {
            // The state colour also backs the state label, so its text colour is picked by
            // contrast just below.
            int stateColorId= BookingStateHelper.getBookingColorId(this.booking);
            findViewById(R.id.bookingdetails2_panel_info).setVisibility(View.VISIBLE);
            TextView txtTimeBig = (TextView)findViewById(R.id.bookingdetails2_txt_time_big);
            TextView txtTimeSubtitle = (TextView)findViewById(R.id.bookingdetails2_txt_time_subtitle);
            TextView txtMainText =(TextView)findViewById(R.id.bookingdetails2_txt_main_text);
            TextView txtSecondaryText =(TextView)findViewById(R.id.bookingdetails2_txt_secondary_text);
            TextView txtPickupDesc=(TextView)findViewById(R.id.bookingdetails2_txt_pickupDesc);
            TextView txtState=(TextView)findViewById(R.id.bookingdetails2_txt_state);

            txtMainText.setText(BookingStateHelper.getBookingMainText(this.getContext(),this.booking));
            txtSecondaryText.setText(BookingStateHelper.getBookingSecondaryText(this.booking));

            String state= BookingStateHelper.getBookingDisplayState(this.getContext(), this.booking, true);
            int stateX=this.getContext().getResources().getColor(stateColorId);
            txtState.setBackgroundColor(stateX);
            double stateLum= ColorUtils.calculateLuminance(stateX);
            // Luminance above 0.5 gets dark text, anything else white. Pure yellow has luminance
            // 0.2126 + 0.7152 = 0.93, so its text is dark; pure blue has 0.0722, so its text is
            // white.
            int stateTxtX = stateLum>0.5? this.getContext().getResources().getColor(R.color.text_dark) : Color.WHITE;
            txtState.setTextColor(stateTxtX);
            txtState.setText(state);

            txtTimeBig.setText(BookingStateHelper.getBookingDisplayTime(this.getContext(),this.booking));
            txtTimeSubtitle.setText(BookingStateHelper.getBookingDisplayTimeSubtitle(this.getContext(),this.booking));

            final String pickupDesc = this.booking.getPickupDescription();
            // The pickup note appears only while the booking is alive and the customer is not yet
            // in the cab. The label gets a trimmed copy (limit 80), and tapping it opens a dialog
            // with the full text.
            if (ValidationUtils.isNoEmpty(pickupDesc) && this.booking.isAlive() && !this.booking.isCustomerTravelling()) {
                String descTrimmed = StringUtils.trim(pickupDesc, 80);
                txtPickupDesc.setText(descTrimmed);
                txtPickupDesc.setVisibility(View.VISIBLE);
                txtPickupDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tuiController.showStaticInfoDialog(pickupDesc);
                    }
                });
            } else {
                txtPickupDesc.setText("");
                txtPickupDesc.setVisibility(View.GONE);
            }

            // Muestra marcadores destino
            if (!this.destinationInMap && this.booking.getDestination()!=null){
                BookingAddress destination = this.booking.getDestination();
                if (destination !=null && destination.hasCoords()) {
                    // Update destination marker
                    this.destinationInMap = StdBookingDetailsScene2.this.addMapMarker(new MapMarker(destination.getLatitude(), destination.getLongitude(),
                            BitmapDescriptorFactory.fromResource(R.drawable.ic_location_dest2_inv), 2)) != null;
                    // The camera centres on the destination only when the customer is already
                    // travelling and nothing has positioned the camera yet.
                    if (!cameraInitialized && this.booking.isCustomerTravelling()) {
                        // Center destination location if customer is in cab and destination is available
                        StdBookingDetailsScene2.this._moveCamera(destination.getLatitude(), destination.getLongitude(),  false, false);
                    }
                }
            }

            // Inicia monitoreo de reserva
            if (trackingMonitor!=null){
                // Compares by reference. A booking replaced by onBookingUpdated is a different
                // object even with the same id, so the monitor is restarted for it.
                Booking book = trackingMonitor.getBooking();
                if (book !=this.booking){
                    trackingMonitor.stop(false);
                    trackingMonitor =null;
                }
                else if (trackingMonitor.isPickupTracking() && this.booking.isCustomerTravelling()){
                    trackingMonitor.stop(false);
                    trackingMonitor =null;
                }
            }

            // Chooses the target for a new monitor: the destination while travelling, the pickup
            // while tracking is available, otherwise none. Coordinates of exactly 0,0 count as
            // missing, so a null destination gives lat = lng = 0, hasCoords false, and no monitor.
            if (trackingMonitor==null){
                boolean pickupTracking=false;
                double lat,lng;
                boolean hasCoords;
                if (this.booking.isCustomerTravelling()){
                    BookingAddress destination = this.booking.getDestination();
                    lat=destination !=null?destination.getLatitude(): 0.0;
                    lng=destination !=null?destination.getLongitude(): 0.0;
                    hasCoords=lat!=0 || lng!=0;
                }
                else if (this.booking.isTrackingAvailable()){
                    pickupTracking =true;
                    BookingAddress pickup = this.booking.getPickup();
                    lat=pickup !=null?pickup.getLatitude(): 0.0;
                    lng=pickup !=null?pickup.getLongitude(): 0.0;
                    hasCoords=lat!=0 || lng!=0;
                }
                else{
                    hasCoords=false;
                    lat=0;
                    lng=0;
                }
                if (hasCoords) {
                    trackingMonitor = new TaxiTrackingMonitor(this.tuiController, lat, lng, this.booking,
                            this, pickupTracking);
                    trackingMonitor.start();
                }
            }
        }
        // Refits the camera to the markers that matter for the current state. This is skipped when
        // no map view was created.
        if (this.mapView!=null) {
            this._adjustZoomToShowAllItems();
        }
        // Rebuilding the toolbar also refreshes taxiPhoneToCall and basePhoneToCall, which the
        // call action reads when clicked.
        this._refreshToolbar(this.booking);
    }

    /**
     * Fills three slots from the ordered action list. Slot 0 is the main icon and slot 1 the
     * secondary one. The overflow slot takes action 2 directly when there are exactly 3 actions,
     * or a button that opens a popup with actions 2 onward when there are 4 or more. With 5
     * actions, the popup lists actions 2, 3 and 4.
     */
    private void _refreshToolbar(final Booking book){
        ArrayList<NavigationMenuAction> actions = this._rebuildToolbarActions(book);
        if (actions==null || actions.size()==0){
            imgActionMain.setVisibility(View.INVISIBLE);
            imgActionSecondary.setVisibility(View.INVISIBLE);
            imgActionOverflow.setVisibility(View.INVISIBLE);
        }
        else {
            // A final copy, so the overflow runnable can capture the list.
            final ArrayList<NavigationMenuAction> actionsFinal = actions;
            this._bindToolbarAction(imgActionMain, actions.get(0));
            if (actions.size()==1){
                imgActionSecondary.setVisibility(View.INVISIBLE);
                imgActionOverflow.setVisibility(View.INVISIBLE);
            }
            else{
                this._bindToolbarAction(imgActionSecondary,actions.get(1));
                if (actions.size()==2)
                    imgActionOverflow.setVisibility(View.INVISIBLE);
                else if (actions.size()==3)
                    this._bindToolbarAction(imgActionOverflow,actions.get(2));
                else{
                    // Si hay más opciones, muestra overflow.
                    NavigationMenuAction overflowAction=new NavigationMenuAction(this.tuiController,
                            "", this.getContext().getResources().getDrawable(R.drawable.ic_overflow2), new NavMenuRunnable() {
                        @Override
                        public void run(TakseeUIController uiController) {
                            _showOverflowActions(actionsFinal);
                        }
                    });
                    this._bindToolbarAction(imgActionOverflow,overflowAction);
                }
            }
        }
    }

    /**
     * Builds a popup with one row per action from index 2, the entries that do not fit in the
     * toolbar. Lists of 2 or fewer show nothing.
     */
    private void _showOverflowActions(ArrayList<NavigationMenuAction> actions){
        if (actions!=null && actions.size()>2){
            View rootView = this.tuiController.inflateView(R.layout.dlg_bookingdetails_overflowmenu);
            LinearLayout rootContainer = (LinearLayout)rootView.findViewById(R.id.overflowmenu_root);
            for (int i=2,_sz=actions.size();i<_sz;++i){
                final NavigationMenuAction action = actions.get(i);
                View item = this.tuiController.inflateView(R.layout.item_bookingdetails_overflowmenu);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is dismissed before the action runs, so a dialog opened by the
                        // action is not left under it.
                        if (popup!=null && popup.isShowing()){
                            popup.dismiss();
                            popup =null;
                        }
                        action.run();
                    }
                });
                ImageView img = (ImageView)item.findViewById(R.id.item_overflowmenu_icon);
                TextView txt = (TextView)item.findViewById(R.id.item_overflowmenu_txt);
                img.setImageDrawable(action.getIconDrawable());
                txt.setText(action.getText());
                rootContainer.addView(item);
            }
            // Being focusable and touchable outside with a transparent background lets a touch
            // outside the popup dismiss it. It is placed from the bottom-left, 20 dp in, and
            // raised by the overflow icon's height.
            popup = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setAnimationStyle(android.R.style.Animation_Dialog);
            popup.showAtLocation(imgActionOverflow, Gravity.BOTTOM|Gravity.LEFT,
                    DisplayUtils.dp2px(this.getContext().getResources(),20),
                    imgActionOverflow.getHeight());
        }
    }

    /**
     * Sets the icon, the click action and visibility. A long press shows the action's label as a
     * toast just below the icon, but only when the label is not empty.
     */
    private void _bindToolbarAction(final ImageView img, final NavigationMenuAction action){
        img.setImageDrawable(action.getIconDrawable());
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action.run();
            }
        });
        img.setVisibility(View.VISIBLE);
        if (action.getText()!=null && action.getText().length()>0){
            img.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast toast = Toast.makeText(getContext(), action.getText(), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM|Gravity.LEFT, (int)img.getX(), (int)img.getY()+img.getHeight());
                    toast.show();
                    return true;
                }
            });
        }
    }

    /**
     * Returns an empty list when there is no booking. Otherwise the order of the adds fixes the
     * slots: call, call request, cancel, repeat, inverse repeat, support, calendar, navigate,
     * edit, share. Repeat is always added, so a non-null booking always gives at least one action.
     */
    private ArrayList<NavigationMenuAction> _rebuildToolbarActions(Booking book){
        ArrayList<NavigationMenuAction> actions=new ArrayList<NavigationMenuAction>(7);
        this.taxiPhoneToCall = null;
        this.basePhoneToCall = null;
        if (this.booking !=null) {
            // The driver's number wins. The base number comes from the customization only when
            // there is no driver number but the booking has a supplier number.
            if (ValidationUtils.isNoEmpty(this.booking.getPhoneNumberTaxiDriver()))
                this.taxiPhoneToCall = this.booking.getPhoneNumberTaxiDriver();
            else if (ValidationUtils.isNoEmpty(this.booking.getPhoneNumberSupplier()))
                this.basePhoneToCall = tuiController.getAppCustomization().getBookingContactPhoneNumber(this.booking, this.tuiController.getContext());
            // Calling is offered only while the booking is alive and one of the two numbers is
            // set.
            if (this.booking.isAlive() && (ValidationUtils.isNoEmpty(this.taxiPhoneToCall) || ValidationUtils.isNoEmpty(this.basePhoneToCall))) {
                actions.add(new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_phonecall),
                        this.getContext().getResources().getDrawable(R.drawable.ic_phone2), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        // Reads the fields at click time, so the numbers from the latest rebuild
                        // are used. When both are set, a chooser dialog opens; otherwise the set
                        // number is dialled.
                        if (ValidationUtils.isNoEmpty(taxiPhoneToCall)){
                            if (ValidationUtils.isNoEmpty(basePhoneToCall))
                                _showPhoneToCallChooser(taxiPhoneToCall,basePhoneToCall);
                            else
                                uiController.requestDialPhone(taxiPhoneToCall);
                        }
                        else if (ValidationUtils.isNoEmpty(basePhoneToCall))
                            uiController.requestDialPhone(basePhoneToCall);

                    }
                }));
            }

            // RequestCallFromDriver action
            if (this.booking.isEnableRequestCallFromDriver()){
                actions.add( new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_requestCallFromDriver),
                        this.getContext().getResources().getDrawable(R.drawable.ic_call2), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        _requestCallFromDriver(StdBookingDetailsScene2.this.booking);
                    }
                }));
            }

            // Cancel appears only for a requested booking with no cancellation dialog pending. The
            // runnable checks again at click time that the booking is alive and the customer is
            // not yet travelling.
            if (!this.cancellationRequested && this.booking !=null && this.booking.isRequested()) {
                actions.add( new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_cancel),
                        this.getContext().getResources().getDrawable(R.drawable.ic_cancel2), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        if (StdBookingDetailsScene2.this.booking.isAlive() && !StdBookingDetailsScene2.this.booking.isCustomerTravelling())
                            _requestCancellation();
                    }
                }));
            }
            actions.add( new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_repeat),
                    this.getContext().getResources().getDrawable(R.drawable.ic_repeat2), new NavMenuRunnable() {
                @Override
                public void run(TakseeUIController uiController) {
                    _repeatBooking(StdBookingDetailsScene2.this.booking);
                }
            }));
            // Repeat inverse booking
            if (book.getDestination()!=null && book.getDestination().hasCoords()){
                actions.add( new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_repeatinverse),
                        this.getContext().getResources().getDrawable(R.drawable.ic_repeat_inverse2), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        _repeatInverseBooking(StdBookingDetailsScene2.this.booking);
                    }
                }));
            }
            // Support is offered when the IntercomManager is enabled or a support email string is
            // configured.
            if (isSupportAvailable()) {
                actions.add(new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_reportproblem),
                        this.getContext().getResources().getDrawable(R.drawable.ic_help2), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        _contactSupport(StdBookingDetailsScene2.this.booking);
                    }
                }));
            }
            // A calendar entry needs calendar API support, a requested booking and a pickup
            // timestamp above 0.
            if (this.tuiController.isCalendarAPISuported() && book.isRequested() && book.getPickupTS()>0){
                actions.add( new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_addtocalendar),
                        this.getContext().getResources().getDrawable(R.drawable.ic_add_calendar2), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        _addToCalendar(StdBookingDetailsScene2.this.booking);
                    }
                }));
            }
            // Navigation is shown when the destination has coordinates and the UI customization
            // enables it. The runnable checks the current booking's destination again before
            // opening the navigation app.
            if (book.getDestination()!=null && book.getDestination().hasCoords() && tuiController.getAppCustomization().getUICustomization().enableNavigateToDestinationOnBookingDetails()){
                actions.add( new NavigationMenuAction(this.tuiController, this.getString(R.string.bookingdetails_route_to_destination),
                        this.getContext().getResources().getDrawable(R.drawable.ic_navigation2), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        if (booking.getDestination()!=null && booking.getDestination().hasCoords()) {
                            uiController.openNavigationApp(booking.getDestination().getLatitude(), booking.getDestination().getLongitude());
                        }
                    }
                }));
            }
            // Editing is offered only for an alive booking when shared bookings are enabled.
            if (book.isAlive() && this.tuiController.getAppCustomization().enableSharedBookings()){
                actions.add( new NavigationMenuAction(this.tuiController, this.getString(R.string.common_edit),
                        this.getContext().getResources().getDrawable(R.drawable.ic_edit), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        uiController.gotoEditBooking(book);
                    }
                }));
            }
            // Sharing appears only when the share body string resource is not empty. That same
            // template is used for the local share text.
            if (ValidationUtils.isNoEmpty(getString(R.string.bookingdetails_share_body))) {
                actions.add(new NavigationMenuAction(this.tuiController, this.getString(R.string.common_share),
                        this.getContext().getResources().getDrawable(R.drawable.ic_share3), new NavMenuRunnable() {
                    @Override
                    public void run(TakseeUIController uiController) {
                        _shareBooking(StdBookingDetailsScene2.this.booking);
                    }
                }));
            }
        }
        return actions;
    }

    /**
     * After confirmation, records a usage event, shows the shared progress dialog and sends the
     * request off the UI thread. onRequestCallFromDriverOk or onRequestCallFromDriverError close
     * the dialog.
     */
    private void _requestCallFromDriver(final Booking book) {
        final RequestCallFromDriverCallback callback = this;
        this.tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.bookingdetails_requestCallFromDriverConfirmationMsg, new Runnable() {
            @Override
            public void run() {
                tuiController.trackUsageEvent("a-BookingDetail", "action", "requestCallFromDriver");
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        tuiController.processRequestCallFromDriver(callback, book);
                    }
                });
            }
        });
    }

    /**
     * After confirmation, starts a new booking from this one. The false flag keeps the same
     * direction. The scene goes home only when startNewBooking reports success.
     */
    private void _repeatBooking(final Booking book){
        this.tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.bookingdetails_repeatConfirmationMsg, new Runnable() {
            @Override
            public void run() {
                if (tuiController.startNewBooking(book, false)) {
                    tuiController.trackUsageEvent("a-BookingDetail", "action", "repeat");
                    tuiController.gotoHome();
                }
            }
        });
    }

    /**
     * Same as _repeatBooking but passes true, the flag used for the inverse trip. It records the
     * same "repeat" usage event.
     */
    private void _repeatInverseBooking(final Booking book){
        this.tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.bookingdetails_repeatinverseConfirmationMsg, new Runnable() {
            @Override
            public void run() {
                if (tuiController.startNewBooking(book, true)) {
                    tuiController.trackUsageEvent("a-BookingDetail", "action", "repeat");
                    tuiController.gotoHome();
                }
            }
        });
    }

    /**
     * A dialog with one button for the driver's number and one for the base's number. Each button
     * closes the dialog before dialling.
     */
    private void _showPhoneToCallChooser(final String taxiPhoneToCall, final String basePhoneToCall){
        AlertDialog.Builder builder = DialogUtils.getAlertBuilder(this.getContext());
        builder.setTitle(this.getString(R.string.bookingdetails_phonecall));
        builder.setView(this.tuiController.inflateView(R.layout.dlg_bookingdetails_phoneselector));
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        // The buttons are looked up only after show(), once the custom layout is inside the
        // dialog's window.
        alert.show();
        Button btnDriver=(Button)alert.findViewById(R.id.dlgselectphone_driver);
        btnDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.cancel();
                tuiController.requestDialPhone(taxiPhoneToCall);
            }
        });
        Button btnBase=(Button)alert.findViewById(R.id.dlgselectphone_base);
        btnBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.cancel();
                tuiController.requestDialPhone(basePhoneToCall);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the menu button is handled. It opens the navigation menu or goes back, depending on
        // sceneActsAsHome from the constructor.
        if (view.getId()==R.id.bookingdetails2_btn_menu){
            if (this.sceneActsAsHome)
                tuiController.openNavMenu();
            else
                tuiController.backToPrevState();
        }
    }

    /**
     * Builds the event time from the server's pickup timestamp in the server's pickup time zone.
     * The event lasts 20 * 60 * 1000 = 1,200,000 ms (20 min). Any exception, such as a booking
     * without a pickup, is only logged.
     */
    private void _addToCalendar(Booking book){
        try{
            TimeZone tz = book.getServerPickupTimezone();
            Calendar calendar = GregorianCalendar.getInstance(tz);
            calendar.setTimeInMillis(book.getServerPickupTS());
            String desc = book.getPickup().getDesc();
            String eventTitle= this.getString(R.string.bookingdetails_calendarevent_title, desc);

            tuiController.addToCalendar(calendar, eventTitle, 20 * 60 * 1000L, desc);

            IntercomManager intercomManager = tuiController.getIntercomManager();
            // The IntercomManager is told about the calendar event only after the entry was handed
            // to the controller.
            intercomManager.onEventAddBookingToCalendar(book);
        }
        catch (Exception e){
            Debug.e("StdBookingDetailsScene._addToCalendar: ", e);
        }
    }

    /**
     * Opens the IntercomManager's message composer when it is enabled. Otherwise it builds a
     * support email with the booking id in the subject and the trip details in the body.
     */
    private  void _contactSupport(Booking book){
        IntercomManager intercomManager = tuiController.getIntercomManager();
        if (intercomManager.isEnabled(true))
            intercomManager.showMessageComposer();
        else if (this.isSupportEmailAvailable()) {
            // Contact support by email
            String[] recipientsArray = new String[]{this.getString(R.string.custom_email_support)};
            String subject = this.getString(R.string.bookingdetails_reportproblem_subject, book.getId());
            String pickup = book.getPickup().getDesc();
            String defDestination = this.getString(R.string.bookingstate_noDestination);
            // A missing destination, or one without a description, uses the no-destination string.
            String destination = book.getDestination() != null && book.getDestination().getDesc() != null ? book.getDestination().getDesc() : defDestination;
            String formattedPickupTime = this.booking.getFormattedPickupTime() != null ? this.booking.getFormattedPickupTime() : "";
            String requestedBy = this.tuiController.getCurrentUser() != null ? this.tuiController.getCurrentUser().getName() : "";
            String appName = this.getString(R.string.app_name);
            String body = this.getString(R.string.bookingdetails_reportproblem_body, pickup, destination, formattedPickupTime, requestedBy, appName, book.getId());
            ShareCompat.IntentBuilder builder = this.tuiController.getShareIntentBuilder(subject, body, recipientsArray);
            Intent intent = builder.getIntent();
            // Tries the named target app first and falls back to the system chooser when that
            // fails.
            boolean ok = this.tuiController.shareWithTargetApp(intent, "gmail");
            if (!ok)
                builder.startChooser();
        }
    }

    private void _shareInRoute(Booking book){
        String subject= this.getString(R.string.bookingdetails_inroute_subject);
        String requestedBy = this.tuiController.getCurrentUser() != null ? this.tuiController.getCurrentUser().getName() : "";
        String body=book.getDestination()!=null && book.getDestination().getDesc()!=null ?
                this.getString(R.string.bookingdetails_inroute_body_dest,book.getDestination().getDesc(),requestedBy,this.getString(R.string.app_name)) :
                this.getString(R.string.bookingdetails_inroute_body_nodest,requestedBy, this.getString(R.string.app_name));
        ShareCompat.IntentBuilder builder = this.tuiController.getShareIntentBuilder(subject, body, null);
        builder.startChooser();
    }

    /**
     * Reports the share to the IntercomManager, shows the progress dialog, then fetches the share
     * text off the UI thread. onShareBookingTextOK and onShareBookingTextError close the dialog
     * and decide which text to use.
     */
    private void _shareBooking(Booking book){
        IntercomManager intercomManager = this.tuiController.getIntercomManager();
        intercomManager.onEventBookingShared(book);

        final ShareBookingTextRequestCallback callback = this;
        this.progressDialog = new ProgressDialog(this.getContext());
        this.progressDialog.setMessage(this.getString(R.string.common_sendingRequest));
        this.progressDialog.show();
        // Make request
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                tuiController.processGetBookingShareText(callback, getContext(), booking);
            }
        });
    }

    /**
     * The server text is used as the body without change; only the subject comes from resources.
     */
    private void _shareBookingWithRemoteText(Booking book, String bodyRaw) {
        String subject= this.getString(R.string.bookingdetails_share_subject);
        _share(subject, bodyRaw);
    }

    /**
     * Fills the local share template in this order: pickup, destination, pickup time, requester,
     * app name. A null destination uses the no-destination string, and a missing time or user
     * becomes an empty string.
     */
    private void _shareBookingWithLocalText(Booking book){
        String subject= this.getString(R.string.bookingdetails_share_subject);
        String pickup = book.getPickup().getDesc();
        String defDestination = this.getString(R.string.bookingstate_noDestination);
        String destination = book.getDestination() != null && book.getDestination().getDesc() != null ? book.getDestination().getDesc() : defDestination;
        String formattedPickupTime = this.booking.getFormattedPickupTime() != null ? this.booking.getFormattedPickupTime() : "";
        String requestedBy = this.tuiController.getCurrentUser() != null ? this.tuiController.getCurrentUser().getName() : "";
        String appName = this.getString(R.string.app_name);
        String body=this.getString(R.string.bookingdetails_share_body,pickup,destination,formattedPickupTime,requestedBy, appName);
        _share(subject, body);
    }

    /**
     * Always opens the system chooser, with no fixed recipients.
     */
    private void _share(String subject, String body) {
        ShareCompat.IntentBuilder builder = this.tuiController.getShareIntentBuilder(subject, body, null);
        builder.startChooser();
    }

    /**
     * First step of cancelling: a pre-cancel request off the UI thread. Both of its callbacks,
     * success or error, go on to the confirmation dialog for the same booking.
     */
    private void _requestCancellation(){
        this.tuiController.trackUsageEvent("a-BookingDetail", "action", "cancel");
        this.progressDialog = new ProgressDialog(this.getContext());
        this.progressDialog.setMessage(this.getString(R.string.common_sendingRequest));
        this.progressDialog.show();
        final PreCancelBookingRequestCallback callback = this;
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                tuiController.processPreCancelBooking(callback, getContext(), booking);
            }
        });
    }

    /**
     * Confirmation dialog with an optional comment field. msg, when not empty, replaces the body
     * text.
     */
    private void _requestCancellation(String msg){
        AlertDialog.Builder builder = DialogUtils.getAlertBuilder(this.getContext());
        builder.setTitle(R.string.bookingdetails_cancel);
        builder.setView(this.tuiController.inflateView(R.layout.dlg_cancellationconfirm));
        final BookingCancellationProcessCallback callback = this;
        builder.setPositiveButton(R.string.common_yesProceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The comment is read before dialog.cancel(), because cancel fires the listener
                // below, which clears cancellationDialog.
                String comments = cancellationDialog==null ? null : ((EditText)cancellationDialog.findViewById(R.id.dlgcancelconfirm_et_comments)).getText().toString();
                dialog.cancel();
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();
                final String cancellationMsg = comments;
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        tuiController.processCancelBooking(callback, getContext(), booking, cancellationMsg);
                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Cancelling the dialog, by the No button, the Yes button or the back key, shows the
        // cancel action again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancellationDialog =null;
                cancellationRequested=false;
                _refreshToolbar(booking);
            }
        });
        // Set before the toolbar rebuild below, so the cancel action is hidden while the dialog is
        // open.
        this.cancellationRequested=true;
        this.cancellationDialog =builder.create();
        cancellationDialog.show();
        // The body view is looked up after show(), when the inflated layout is in the dialog.
        if (StringUtils.isNoEmpty(msg)) {
            TextView txt = (TextView) this.cancellationDialog.findViewById(R.id.dlgcancelconfirm_txt_body);
            txt.setText(msg);
        }
        this._refreshToolbar(this.booking);
    }

    /**
     * Waits for the first layout, then explains the map failure. If Play Services are available, a
     * no-map toast is shown. Otherwise the Play Services error dialog for that error code is
     * shown, with request code 3.
     */
    private void _processMapErrorOnSceneLoadCompleted(){
        // Report the map error once the layout has been completed.
        final ViewGroup rootView =(ViewGroup)this.findViewById(R.id.bookingdetails2_root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    tuiController.areGooglePlayServicesAvailable();
                    tuiController.showToast(R.string.bookingmap_errorNoMap, true, 3);
                }
                catch( GooglePlayServicesNotAvailableException e ) {
                    Dialog dlg = GooglePlayServicesUtil.getErrorDialog(e.errorCode,tuiController.getActivity(),3);
                    dlg.show();
                }
            }
        });
    }

    /* Box life-cycle management */
    @Override
    public void close()
    {
        // Marks the scene closed first, so a later resumeScene goes back instead of touching the
        // map.
        this.closed=true;
        this.tuiController.stopUILocationTracking();
        // Passing false stops the monitor and discards it.
        _stopTaxiTracking(false);

        if (map!=null) {
            // The map is detached from this location source before the reference is dropped.
            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
            map =null;
        }
        if (mapView!=null){
            ViewGroup root =(ViewGroup)findViewById(R.id.bookingdetails2_root);
            // The MapView is removed from the layout before its onLowMemory and onDestroy are
            // forwarded.
            root.removeView(mapView);
            mapView.onLowMemory();
            mapView.onDestroy();
            mapView=null;
        }
        System.gc();
    }

    @Override
    public void pauseScene(){
        // Pausing stops location and cab tracking, but the monitor is kept (true) so resumeScene
        // can start it again.
        super.pauseScene();
        this.tuiController.stopUILocationTracking();
        this._stopTaxiTracking(true);
        if (this.mapView !=null)
            mapView.onPause();
    }

    @Override
    public void resumeScene(){
        // A closed scene cannot be shown again, so it goes back. Without a map view, meaning no
        // booking was given, nothing is resumed.
        if (this.closed)
            this.tuiController.backToPrevState();
        else if (this.mapView !=null) {
            mapView.onResume();
            this.tuiController.requestUILocationTracking();
            // Restarts the monitor that pauseScene kept.
            if (this.trackingMonitor!=null)
                this.trackingMonitor.start();

            // Refresh booking
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        tuiController.syncBooking(booking);
                    }
                    catch (Exception e) {
                        Debug.e("Error refreshing booking", e);
                    }
                }
            });

            this._showDynamicBookingData();
        }
    }

    @Override
    public void onLowMemory(){
        if (this.mapView !=null)
            this.mapView.onLowMemory();
    }

    /* LocationSource listener methods */

    public synchronized void locationChanged(Location location) {
        // Ignored before activate, after deactivate, and for null fixes. It is synchronized
        // together with activate and deactivate, so the listener cannot change while a fix is
        // being delivered.
        if (location!=null && locationChangedListener!=null)
            locationChangedListener.onLocationChanged(location);
    }

    /**
     * Does nothing without a map. The first call always sets zoom 13. Later calls keep the current
     * zoom unless checkZoomLevel is true. forceCameraInitialization picks animate over jump. Every
     * caller in this class passes false, false, so the camera jumps.
     */
    private void _moveCamera(double lat, double lng, boolean checkZoomLevel, boolean forceCameraInitialization) {
        if (map != null) {
            LatLng newPos = new LatLng(lat, lng);
            CameraUpdate update=null;
            if (this.cameraInitialized) {
                if (checkZoomLevel) {
                    CameraPosition tp = new CameraPosition(newPos, 13, 0, 0);
                    update = CameraUpdateFactory.newCameraPosition(tp);
                } else
                    update = CameraUpdateFactory.newLatLng(newPos);
                if (forceCameraInitialization)
                    map.animateCamera(update);
                else
                    map.moveCamera(update);
            } else {
                this.cameraInitialized= true;
                // Center location.
                CameraPosition tp = new CameraPosition(newPos, 13, 0, 0);
                update = CameraUpdateFactory.newCameraPosition(tp);
                if (forceCameraInitialization)
                    map.animateCamera(update);
                else
                    map.moveCamera(update);
            }
        }
    }

    @Override
    public synchronized void activate(LocationSource.OnLocationChangedListener listener) {
        // The map calls this when its my-location layer starts using this source.
        this.locationChangedListener = listener;
    }

    @Override
    public synchronized void deactivate() {
        this.locationChangedListener =null;
    }

    /**
     * Returns null without a map, so callers can tell the marker was not added. A successful add
     * refits the camera.
     */
    public Marker addMapMarker(MapMarker mapMarker){
        Marker marker = map !=null ? _addMapMarker(mapMarker) : null;
        if (marker != null)
            this._adjustZoomToShowAllItems();
        return marker;
    }

    private Marker _addMapMarker(MapMarker mapMarker){
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()));
        if (mapMarker.getIcon() != null) {
            // With a custom icon, the anchor sits at the icon's bottom centre, so the pin's tip
            // marks the coordinate.
            markerOptions=markerOptions.icon(mapMarker.getIcon()).anchor(0.5f, 1);
        }
        Marker marker = this.map.addMarker(markerOptions);
        // The type tag (1 pickup, 2 destination, 3 taxi) is what the zoom filter reads back.
        marker.setTag(mapMarker.getType());
        this.markers.add(marker);
        return marker;
    }

    /**
     * Picks the marker types to fit. While travelling these are destination and taxi, with
     * tracking pickup and taxi. Otherwise the filter is null, which includes every marker.
     */
    private void _adjustZoomToShowAllItems(){
        int[] markerOptionsInclude=null;
        if (this.booking !=null){
            // Marker types: 1 pickup, 2 destination, 3 taxi
            if (this.booking.isCustomerTravelling())
                markerOptionsInclude=new int[]{2, 3};
            else if (this.booking.isTrackingAvailable())
                markerOptionsInclude=new int[]{1, 3};
        }
        this._adjustZoomToShowAllItems(markerOptionsInclude);
    }

    /**
     * Fits the camera to the included markers. Nothing happens with no markers or no map view.
     * cameraInitialized is set before any check of the filter, even if no marker matches it.
     */
    private void _adjustZoomToShowAllItems(int[] markerOptionsInclude){
        if (this.markers.size()>0 && this.mapView!=null){
            // binarySearch below needs a sorted array.
            if (markerOptionsInclude!=null && markerOptionsInclude.length>1)
                Arrays.sort(markerOptionsInclude);

            cameraInitialized=true;
            boolean anyItemInBounds=false;
            double latMax = Double.NEGATIVE_INFINITY;
            double latMin = Double.MAX_VALUE;

            double lngMax = Double.NEGATIVE_INFINITY;
            double lngMin = Double.MAX_VALUE;

            for (Marker m: this.markers){
                boolean addMarker=true;
                if (markerOptionsInclude!=null){
                    int markerType = this._getMarkerType(m);
                    // A negative result means the type is not in the filter, so the marker is left
                    // out.
                    int optionFound = Arrays.binarySearch(markerOptionsInclude, markerType);
                    addMarker=optionFound>=0;
                }

                if (addMarker) {
                    anyItemInBounds = true;
                    double latM = m.getPosition().latitude;
                    double lngM = m.getPosition().longitude;

                    latMax = Math.max(latM, latMax);
                    latMin = Math.min(latM, latMin);

                    lngMax = Math.max(lngM, lngMax);
                    lngMin = Math.min(lngM, lngMin);
                }
            }

            if (anyItemInBounds){
                // The margin depends on how many markers the list holds, not on how many were
                // included. One marker at (40.0, -3.0) uses 0.0035, giving sw (39.9965, -3.0035)
                // and ne (40.0035, -2.9965); with two or more it is 0.0005.
                double delta=this.markers.size()==1 ? 0.0035 : 0.5 * 0.001;
                LatLng sw = new LatLng(latMin-delta, lngMin-delta);
                LatLng ne = new LatLng(latMax+delta, lngMax+delta);
                LatLngBounds bounds = new LatLngBounds(sw, ne);

                int padding;
                int sceneW=mapView.getWidth();
                int sceneH=mapView.getHeight();
                // Before layout, the view size is 0 and a fixed 30 px padding is used. Otherwise
                // the padding is a sixth of the shorter side: 1080 x 1500 px gives 1080 / 6 = 180
                // px.
                if (sceneH<=0 || sceneW<=0)
                    padding=30;
                else{
                    int relevantAxisPx=Math.min(sceneW, sceneH);
                    int pct=6;
                    padding = relevantAxisPx/pct;
                }

                try {
                    // Any exception from building or running the bounds update is swallowed, and
                    // the camera keeps its position.
                    CameraUpdate u = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    map.animateCamera(u);
                }
                catch (Exception e){
                }
            }
        }
    }

    private int _getMarkerType(Marker marker){
        Object tag = marker.getTag();
        // A missing or non-Integer tag gives 0, which no filter contains, so such a marker is left
        // out whenever a filter is active.
        return tag!=null && tag instanceof Integer ? (int)tag : 0;// Unknown
    }

    /**
     * With leavingScene true the monitor is stopped but kept for resumeScene. With false it is
     * also discarded.
     */
    private void _stopTaxiTracking(boolean leavingScene){
        if (this.trackingMonitor!=null){
            this.trackingMonitor.stop(leavingScene);
            if (!leavingScene)
                this.trackingMonitor =null;
        }
    }

    //region *** IBookingUpdateListenerScene ***
    @Override
    public void onBookingUpdated(final Booking book, String errorMsg) {
        // May be called from any thread, so all handling moves onto the UI thread.
        this.tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Accepts an update when no booking is shown yet, or when the ids match. Null
                // updates and other bookings are ignored.
                if ( (booking==null && book!=null) ||
                        (booking!=null && book!=null && booking.getId() == book.getId())) {
                    booking = book;
                    _updateActiveBookingsCount();
                    _showDynamicBookingData();
                    // Play sound, except during the first seconds after the scene was opened.
                    long now = System.currentTimeMillis();
                    // Updates in the first 4000 ms after opening are shown without a sound, so the
                    // initial sync does not chime.
                    if (now>detailOpenTS+4000)
                        tuiController.playSound_BookingUpdated();
                }
            }
        });
    }

    @Override
    public void onTaxiTrackingAvailable(Booking book, String errorMsg) {
        // Handled exactly like a booking update.
        this.onBookingUpdated(book, errorMsg);
    }
    //endregion

    //region BookingCancellationProcessCallback implementation
    @Override
    public void onBookingCancelledOK() {
        // After a successful cancel, closes the progress dialog, shows a long toast and leaves for
        // home.
        this.tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                    progressDialog =null;
                }
                int msgId=R.string.notifications_bookingStateUpdated_cancelled;
                tuiController.showToast(msgId,false,Toast.LENGTH_LONG);
                tuiController.gotoHome();
            }
        });
    }

    @Override
    public void onBookingCancellationError(final String errorMsg) {
        // Shows the error and clears cancellationRequested, so the rebuilt toolbar offers cancel
        // again.
        this.tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                    progressDialog =null;
                }
                tuiController.showToast(errorMsg,true,3);
                cancellationRequested=false;
                _refreshToolbar(booking);
            }
        });
    }
    //endregion

    @Override
    public void onTrackingCabLocationUpdated(final Booking book, final boolean beginTracking, final double latitude, final double longitude) {
        // Shown only when the UI customization enables the incoming cab. The first update creates
        // the taxi marker (type 3); later ones move it and refit. While the map is not ready
        // addMapMarker returns null, so the next update tries again.
        if (this.tuiController.getUICustomization().isEnableShowIncomingCabInTracking()) {
            if (this.markerTaxi == null)
                markerTaxi = this.addMapMarker(new MapMarker(latitude,longitude, (BitmapDescriptorFactory.fromResource(R.drawable.ic_location_taxi2_inv)),3)) ;
            else {
                markerTaxi.setPosition(new LatLng(latitude, longitude));
                _adjustZoomToShowAllItems();
            }
        }
    }

    @Override
    public void onTrackingETAUpdated(final Booking book, final boolean beginTracking) {
        // A new ETA changes the panel text, so the whole panel is redrawn.
        this._showDynamicBookingData();
    }

    @Override
    public void onNavigateUp() {
        // An open overflow popup is closed first, and the scene stays. Otherwise the scene goes
        // back.
        if (popup!=null && popup.isShowing()){
            popup.dismiss();
            popup =null;
        }
        else {
            int prevSceneId = tuiController.getPrevStateId();
            // For previous states 8 and 17 the navigation stack is cleared before going back.
            if (prevSceneId == 8 || prevSceneId == 17) {
                tuiController._clearNavStack();
            }
            tuiController.backToPrevState();
        }
    }

    private boolean isSupportAvailable() {
        IntercomManager intercomManager = this.tuiController.getIntercomManager();
        // Parsed as (manager present and enabled) or support email present.
        return intercomManager != null && intercomManager.isEnabled(true) || this.isSupportEmailAvailable();
    }

    private boolean isSupportEmailAvailable() {
        // A support email counts as available when its string resource is not empty.
        boolean ok = ValidationUtils.isNoEmpty(this.getString(R.string.custom_email_support));
        return ok;
    }

    @Override
    public boolean onBack() {
        // Returns true, so the back key is always consumed here.
        this.onNavigateUp();
        return true;
    }

    //region *** ShareBookingTextRequestCallback implementation ***
    @Override
    public void onShareBookingTextOK(final Booking book, final String text) {
        this.tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                    progressDialog =null;
                }
                // Server text is used when it is not empty. Otherwise the local template text is
                // used.
                if (ValidationUtils.isNoEmpty(text))
                    _shareBookingWithRemoteText(book, text);
                else
                    _shareBookingWithLocalText(book);
            }
        });
    }

    @Override
    public void onShareBookingTextError(final Booking book, final String errorMsg) {
        this.tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                    progressDialog =null;
                }
                // A failed text request still shares, using the local template text.
                _shareBookingWithLocalText(book);
            }
        });
    }
    //endregion

    //region *** PreCancelBookingRequestCallback implementation ***
    @Override
    public void onPreCancelBookingOK(final Booking book, final String msg) {
        // The progress dialog is cancelled on the calling thread, before the confirmation is
        // posted to the UI thread.
        if (this.progressDialog != null){
            this.progressDialog.cancel();
            this.progressDialog =null;
        }
        // The confirmation opens only when the reply is for the booking still on display, matched
        // by id.
        if (book!=null && this.booking!=null && book.getId()==this.booking.getId()){
            this.tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _requestCancellation(msg);
                }
            });
        }
    }

    @Override
    public void onPreCancelBookingError(final Booking book, String errorMsg) {
        if (this.progressDialog != null){
            this.progressDialog.cancel();
            this.progressDialog =null;
        }
        if (book!=null && this.booking!=null && book.getId()==this.booking.getId()){
            this.tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // A pre-cancel error does not block cancelling. The confirmation opens without
                    // a server message.
                    _requestCancellation(null);
                }
            });
        }
    }


    //endregion

    //region *** RequestCallFromDriverCallback implementation ***
    @Override
    public void onRequestCallFromDriverOk(final String msg) {
        if (this.progressDialog != null){
            this.progressDialog.cancel();
            this.progressDialog =null;
        }
        // The confirmation is shown only when the server returned a non-empty message.
        if (ValidationUtils.isNoEmpty(msg)){
            this.tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = DialogUtils.getAlertBuilder(getContext());
                    builder.setCancelable(true);
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.common_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onRequestCallFromDriverError(final String errMsg) {
        if (this.progressDialog != null){
            this.progressDialog.cancel();
            this.progressDialog =null;
        }
        // An empty error message closes the progress dialog but shows nothing.
        if (ValidationUtils.isNoEmpty(errMsg)){
            this.tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    tuiController.showToast(errMsg, true, 3);
                }
            });
        }

    }
    //endregion
}
