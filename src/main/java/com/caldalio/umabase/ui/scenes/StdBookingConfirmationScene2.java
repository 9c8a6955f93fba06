/*
 * Shows the final confirmation step for the controller's current booking. It draws a map with
 * pickup and destination markers, places a panel with the passenger's details beside the pickup
 * marker, and offers a pager for choosing a product type. The constructor builds all of this only
 * when the booking has at least one product type; otherwise it just disables the confirm button.
 * Selecting a page writes the chosen product id back into the booking and relabels the confirm
 * button. Pressing confirm then opens the product's external booking URL, moves on to the booking
 * breaks scene, or sends the booking through the controller in the background. Results of the
 * booking request and of the shared bookings lookup come back through the callback methods, which
 * post their UI work to the UI thread.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AppCompatDialog;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.booking.ProductType;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SharedCompatibleBookingsCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.ProductTypePagerAdapter;
import com.caldalio.umabase.ui.adapters.SharedBookingListAdapter;
import com.caldalio.umabase.ui.util.BookingStateHelper;
import com.caldalio.umabase.ui.util.DisplayUtils;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.ui.util.MapMarker;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Implementation of the Booking confirmation scene, redesigned
 */
public class StdBookingConfirmationScene2 extends Scene implements View.OnClickListener, INavigateUpCapableScene,
        BookingProcessCallback, SharedCompatibleBookingsCallback, OnMapReadyCallback, ViewPager.OnPageChangeListener {

    /**
     * Set only in onMapReady and null until then, so addMapMarker adds nothing before the map
     * arrives.
     */
    private GoogleMap map;
    /**
     * Markers added so far, in insertion order; the camera fit reads all of them, so each added
     * marker widens the framed area.
     */
    private volatile ArrayList<Marker> markers;
    private MapView mapView;
    /**
     * Set when a camera fit has been started. The camera move listener repositions the info panel
     * only while it is true, and a failed fit clears it until the retry.
     */
    private volatile boolean cameraInitialized;
    private View panelMarkerInfo;
    private ProductType[] productTypes;
    private Booking booking;
    private Button btnConfirm;
    private ProgressDialog progressDialog;
    /**
     * Guards against sending the booking twice; it stays true after a successful request, which
     * keeps the confirm button disabled.
     */
    private boolean processingBooking = false;
    private TextView txtProductTypeMessage;
    private ViewPager pager;
    private ProductTypePagerAdapter adapter;
    /**
     * Looked up lazily, the first time a notification message is shown on Lollipop or later, to
     * serve as the root of the bounds transition.
     */
    private ViewGroup infoPanel;
    /**
     * False until the constructor asks the controller, so page selections made earlier in the
     * constructor take the request-label branch.
     */
    private boolean enableBookingBreaks;

    public StdBookingConfirmationScene2(final TakseeUIController tuiController) {
        super(tuiController, R.layout.scn_bookingconfirm2, R.string.bookingconfirm_title, -1,
                1, 0,
                false);
        booking = tuiController.getCurrentBooking();
        markers = new ArrayList<>(2);
        // Everything below needs at least one product type; a booking without any only gets a
        // disabled confirm button.
        if (booking != null && booking.getProductTypes() != null && booking.getProductTypes().length > 0) {
            productTypes = booking.getProductTypes();
            // Map
            mapView = (MapView) findViewById(R.id.bookingconfirm2_map);
            // MapView needs its host's lifecycle calls forwarded to it; creating and resuming it
            // here lets it draw while the scene is built.
            mapView.onCreate(null);
            mapView.onResume();
            // Marker info panel
            panelMarkerInfo = findViewById(R.id.bookingconfirm2_panel_markerinfo);
            ((TextView) findViewById(R.id.bookingconfirm2_txt_markerinfo_title)).setText(booking.getPassengerName());
            ((TextView) findViewById(R.id.bookingconfirm2_txt_markerinfo_subtitle)).setText(booking.getPhoneNumberPassenger());
            ((TextView) findViewById(R.id.bookingconfirm2_txt_markerinfo_comments)).setText(
                    ValidationUtils.isEmpty(booking.getComments()) ?
                            getString(R.string.bookingconfirm_noComments) :
                            StringUtils.wrapLines(booking.getComments(),30, 2));
            findViewById(R.id.bookingconfirm2_btn_markerinfo_edit).setOnClickListener(this);
            // Force background resource recalculation
            panelMarkerInfo.setBackgroundResource(R.drawable.bg_markerinfo);
            panelMarkerInfo.invalidate();
            // Init map
            try {
                // A failure here is only logged; onMapReady initializes again and reports the
                // error from there.
                MapsInitializer.initialize(getContext());
            }catch (Exception ex) {
                Debug.e("Error initializing map 1", ex);
            }
            // onMapReady is called back once the map is available, and the markers are added there
            // rather than here.
            mapView.getMapAsync(this);
            // Buttons
            btnConfirm = (Button) findViewById(R.id.bookingconfirm2_btn_confirm);
            btnConfirm.setOnClickListener(this);
            findViewById(R.id.bookingconfirm2_btn_back).setOnClickListener(this);
            // Texts
            txtProductTypeMessage = (TextView) findViewById(R.id.bookingconfirm2_txt_ptypeinfo);
            // ProductTypes pager
            pager = (ViewPager) findViewById(R.id.bookingconfirm2_pager_ptype);
            adapter = new ProductTypePagerAdapter(tuiController, productTypes);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(this);
            // Pages are faded and shrunk by their distance from position 0.5. At 0.5 a page is
            // full size and opaque. At 0 or 1 the factor is 1 - 0.5 = 0.5, giving alpha 0.4 + 0.6
            // * 0.5 = 0.7 and scale 0.7 + 0.3 * 0.5 = 0.85. At -0.5, at 1.5 and beyond, the page
            // stays at the minimums of 0.4 alpha and 0.7 scale.
            pager.setPageTransformer(true, new ViewPager.PageTransformer() {
                private static final float MIN_SCALE = 0.7f;
                private static final float MIN_ALPHA = 0.4f;
                public void transformPage(View view, float position) {

                    float scaleFactor = Math.abs(position-.5f);
                    if (scaleFactor < 0)
                        scaleFactor = -scaleFactor;
                    if (scaleFactor >= 1) {
                        view.setAlpha(MIN_ALPHA);
                        view.setScaleX(MIN_SCALE);
                        view.setScaleY(MIN_SCALE);
                    }else {
                        scaleFactor = 1 - scaleFactor;
                        view.setAlpha(MIN_ALPHA + (1 - MIN_ALPHA) * scaleFactor);
                        view.setScaleX(MIN_SCALE + (1 - MIN_SCALE) * scaleFactor);
                        view.setScaleY(MIN_SCALE + (1 - MIN_SCALE) * scaleFactor);
                    }
                }
            });
            // Without a stored id, the first product type is selected and its id written into the
            // booking.
            if (booking.getSelectedProductTypeId() != null) {
                final int selectedPos = _getSelectedPTypePos(productTypes, booking.getSelectedProductTypeId());
                // A stored id that matches no product type skips the selection entirely, so the
                // booking keeps that id and the button label is never set by onPageSelected.
                if (selectedPos >= 0) {
                    // onPageSelected is also called directly so the button and message are set
                    // even when the pager reports no change, as when the selected position is
                    // already 0.
                    pager.setCurrentItem(selectedPos, true);
                    onPageSelected(selectedPos);
                }
            }else
                onPageSelected(0);
            // Callback to update UI with booking confirm and shared items if needed
            enableBookingBreaks = tuiController.hasToFillBookingBreaks(booking);
            // The shared bookings lookup runs through AsyncUtils; any compatible bookings found
            // come back in onSharedBookingsFound, which lists them in a dialog.
            if (tuiController.getAppCustomization().enableSharedBookings() &&
                    booking.isShared()) {
                final StdBookingConfirmationScene2 callback = this;
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        tuiController.requestSharedCompatibleBookings(
                                callback,
                                booking);
                    }
                });
            }
            // Unless the shown product has an external booking label, this replaces the request
            // title written by the earlier onPageSelected call, which ran while
            // enableBookingBreaks was still false.
            final int shownPos = booking.getSelectedProductTypeId() == null ? -1 :
                    _getSelectedPTypePos(productTypes, booking.getSelectedProductTypeId());
            if (enableBookingBreaks && (shownPos < 0 ||
                    !StringUtils.isNoEmpty(productTypes[shownPos].getExternalBookingLabelTitle()))) {
                String pickDateTitle = BookingStateHelper.getPickpDateSubtitle(booking, getContext());
                btnConfirm.setText(FormUtils.buildTitleAndSubtitle(getString(R.string.bookingconfirm_continue), pickDateTitle));
            }
        }else {
            // No click listeners are attached on this path, so the back button, map and pager stay
            // inert as well.
            findViewById(R.id.bookingconfirm2_btn_confirm).setEnabled(false);
        }
    }

    /**
     * Linear search returning the index of the first product type whose id equals pTypeId, or -1
     * when none does; the loop stops as soon as a match is found. Callers hold a boxed id that is
     * unboxed here, so they check it for null first.
     */
    private int _getSelectedPTypePos(ProductType[] productTypes, long pTypeId) {
        int selectedPos = -1;
        for (int i = 0; selectedPos < 0 && i < productTypes.length; i++)
            if (pTypeId == productTypes[i].getId())
                selectedPos = i;
        return selectedPos;
    }

    /**
     * Adds a marker to the map
     */
    public Marker addMapMarker(MapMarker item) {
        Marker ret = null;
        // Before onMapReady has set the map, this returns null and adds nothing; otherwise each
        // call re-fits the camera to every marker added so far.
        if (map != null) {
            ret = _addMapMarker(item);
            _adjustZoomToShowAllItems();
        }
        return ret;
    }

    /**
     * Adds the marker, records it in markers and stores the MapMarker type as its tag, which
     * onMapReady sets to 1 for pickup and 2 for destination. With a custom icon, the anchor is set
     * to the icon's bottom centre so its tip sits on the coordinates.
     */
    private Marker _addMapMarker(final MapMarker mapMarker) {
        MarkerOptions markerOpts = new MarkerOptions().position(new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()));
        if (mapMarker.getIcon() != null)
            markerOpts = markerOpts.icon(mapMarker.getIcon()).anchor(0.5f, 1.0f);
        Marker marker = map.addMarker(markerOpts);
        marker.setTag(mapMarker.getType());
        markers.add(marker);
        return marker;
    }

    /**
     * Fits the camera to the bounding box of every marker, grown on each side by a margin so no
     * marker sits on the edge. For a single marker at 40.0, -3.0 the box becomes 39.997 to 40.003
     * latitude and -3.003 to -2.997 longitude; with two or more markers the margin shrinks to
     * 0.0005.
     */
    private void _adjustZoomToShowAllItems() {
        if (markers.size() > 0 && mapView != null) {
            // Obtain min and max lat and lon
            double minLat = Double.MAX_VALUE;
            double maxLat = Double.NEGATIVE_INFINITY;
            double maxLon = Double.NEGATIVE_INFINITY;
            double minLon = Double.MAX_VALUE;
            for (Marker mapMarker : markers) {
                double latitude = mapMarker.getPosition().latitude;
                double longitude = mapMarker.getPosition().longitude;
                maxLat = Math.max(latitude, maxLat);
                minLat = Math.min(latitude, minLat);
                maxLon = Math.max(longitude, maxLon);
                minLon = Math.min(longitude, minLon);
            }
            // Set before the animation so the camera move listener moves the info panel along with
            // the camera.
            cameraInitialized = true;
            // Calculate camera target zoom
            final double MAX_DIFF = 0.0005;
            if (markers.size() == 1) {
                maxLat += 0.003;
                maxLon += 0.003;
                minLat -= 0.003;
                minLon -= 0.003;
            }else {
                maxLat += MAX_DIFF;
                maxLon += MAX_DIFF;
                minLat -= MAX_DIFF;
                minLon -= MAX_DIFF;
            }
            LatLng southwest = new LatLng(minLat, minLon);
            LatLng northeast = new LatLng(maxLat, maxLon);
            LatLngBounds bounds = new LatLngBounds(southwest, northeast);
            // Padding is a sixth of the map's shorter side, 100 px for a 1080 x 600 map, or 30 px
            // when the view has not been measured yet.
            int mapW = mapView.getWidth();
            int mapH = mapView.getHeight();
            int padding;
            if (mapH > 0 && mapW > 0) {
                padding = Math.min(mapW, mapH) / 6;
            } else { // or use these defaults
                padding = 30;
            }
            // Any exception from the bounds update, for example when the map has no size yet,
            // leaves the camera where it was, and the fit is tried again on the next layout pass.
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                map.animateCamera(cu);
            } catch (Exception e) {
                cameraInitialized = false;
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so each failure schedules exactly one
                        // retry on the next layout pass.
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        _adjustZoomToShowAllItems();
                    }
                });
            }
        }
    }

    /**
     * On failure, the map error handling is deferred to the next layout pass. On success, location
     * tracking is requested and a grayscale style applied, while zoom controls and zoom, rotate
     * and tilt gestures are turned off. The pickup and destination markers are then added, each
     * one re-fitting the camera.
     */
    @Override
    public void onMapReady(GoogleMap googlemap) {
        map = googlemap;
        boolean ok = true;
        if (map == null) {
            ok = false;
            _processMapErrorOnSceneLoadCompleted();
        }else try {
            // Initialization is tried again here; if it throws, the scene reports the map error
            // and skips marker setup.
            MapsInitializer.initialize(getContext());
        }catch (Exception ex) {
            Debug.e("GooglePlayServicesNotAvailable", ex);
            ok = false;
            _processMapErrorOnSceneLoadCompleted();
        }
        if (ok) {
            tuiController.requestUILocationTracking();
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_grayscale));
            UiSettings settings = map.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);
            settings.setZoomGesturesEnabled(false);
            // Add markers
            BookingAddress address = booking.getPickup();
            // An address without coordinates gets no marker. With neither marker, the camera is
            // never fitted and cameraInitialized stays false, so the info panel is never moved.
            if (address != null && address.hasCoords())
                addMapMarker(
                        new MapMarker(address.getLatitude(), address.getLongitude(),
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pickup2_inv), 1)
                );
            address = booking.getDestination();
            if (address != null && address.hasCoords())
                addMapMarker(
                        new MapMarker(address.getLatitude(), address.getLongitude(),
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_location_dest2_inv), 2));
            // Reposition the marker info panel when the camera moves
            map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    if (cameraInitialized)
                        _updateMarkerInfoLocation();
                }
            });
        }
    }

    /**
     * Projects the pickup coordinates to pixels and compares them with half the display width. On
     * a 1080 px wide display, a marker at x 700 is past 540, so the panel goes to its left with
     * its right edge 25 dp short of the marker; a marker at x 300 gets the panel 25 dp to its
     * right. Either way the panel is centred vertically on the marker, raised 35 dp, and given the
     * background drawable for that side.
     */
    private void _updateMarkerInfoLocation() {
        // Reposition marker info box depending on whether the pickup position is at left or at right
        BookingAddress address = booking.getPickup();
        if (address != null && address.hasCoords()) {
            Point markerPos = map.getProjection().toScreenLocation(new LatLng(
                    address.getLatitude(), address.getLongitude()));
            Point screenSize = DisplayUtils.getDisplaySize(getContext());
            if (markerPos.x > screenSize.x / 2) { // Marker at right, info panel at left
                panelMarkerInfo.setBackgroundResource(R.drawable.bg_markerinfo_dark);
                panelMarkerInfo.setX(markerPos.x - panelMarkerInfo.getWidth() - DisplayUtils.dp2px(getContext().getResources(), 25.0f));
                panelMarkerInfo.setY(markerPos.y - panelMarkerInfo.getHeight() / 2 - DisplayUtils.dp2px(getContext().getResources(), 35.0f));
            }else { // Marker at left, info panel at right
                panelMarkerInfo.setBackgroundResource(R.drawable.bg_markerinfo_right_dark);
                panelMarkerInfo.setX(markerPos.x + DisplayUtils.dp2px(getContext().getResources(), 25.0f));
                panelMarkerInfo.setY(markerPos.y - panelMarkerInfo.getHeight() / 2 - DisplayUtils.dp2px(getContext().getResources(), 35.0f));
            }
        }
    }

    /**
     * Waits for the next layout of the scene root, so the message appears once the scene is on
     * screen, then removes itself so it runs once. If the controller's Play Services check passes,
     * a no-map toast is shown; if it throws, the Play Services error dialog for the reported error
     * code is shown instead.
     */
    private void _processMapErrorOnSceneLoadCompleted() {
        final ViewGroup root = (ViewGroup) findViewById(R.id.bookingconfirm2_root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    tuiController.areGooglePlayServicesAvailable();
                    tuiController.showToast(R.string.bookingmap_errorNoMap, true, 3);
                } catch (GooglePlayServicesNotAvailableException exc) {
                    GooglePlayServicesUtil.getErrorDialog(exc.errorCode, tuiController.getActivity(),
                            3).show();
                }
            }
        });
    }

    /**
     * For the confirm button, the booking is first put back into the controller when it has none.
     * An external booking URL on the selected product type then takes precedence over the booking
     * breaks scene, and only when neither applies is the booking sent from this scene.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bookingconfirm2_btn_back)
            tuiController.backToPrevState();
        else if (view.getId() == R.id.bookingconfirm2_btn_markerinfo_edit)
            tuiController.gotoEditPreBooking();
        else if (view.getId() == R.id.bookingconfirm2_btn_confirm) {
            // Request booking and manage thread visual indicator
            if (tuiController.getCurrentBooking() == null)
                tuiController._restoreCurrentBooking(booking);
            // Stays null when the booking has no selected id or the id matches no product type,
            // which falls through to the other branches.
            ProductType pType = null;
            if (booking.getSelectedProductTypeId() != null) {
                final int selectedPos = _getSelectedPTypePos(productTypes, booking.getSelectedProductTypeId());
                if (selectedPos >= 0)
                    pType = productTypes[selectedPos];
            }
            if (pType != null && ValidationUtils.isNoEmpty(pType.getExternalBookingUrl())) // Go to web
                tuiController.openWeb(pType.getExternalBookingUrl());
            else if (enableBookingBreaks)
                tuiController.gotoBookingBreaksScene();
            else
                _processBooking();
        }
    }

    /**
     * The flag and the disabled button block a second request while one is in flight. A validation
     * message is shown as a toast and re-enables the button. Otherwise a progress dialog opens and
     * the controller processes the booking through AsyncUtils, answering through onBookingOK or
     * onBookingError.
     */
    private void _processBooking() {
        if (!processingBooking) {
            setProcessingBooking(true);
            final String bookingError = validateBooking();
            if (bookingError != null) {
                setProcessingBooking(false);
                tuiController.showToast(bookingError, true, 3);
            }else {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();
                final BookingProcessCallback callback = this;
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        tuiController.processBooking(callback, getContext());
                    }
                });
            }
        }
    }

    /**
     * Keeps the flag and the confirm button's enabled state in step.
     */
    private void setProcessingBooking(boolean processingBooking) {
        this.processingBooking = processingBooking;
        btnConfirm.setEnabled(!processingBooking);
    }

    // BookingProcessCallback impl methods
    @Override
    public void onBookingOK() {
        // The work is posted to the UI thread because the request was started through AsyncUtils.
        // processingBooking is left true here, so the confirm button stays disabled after success.
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.onNewBookingConfirmedOK(booking);
            }
        });
    }

    @Override
    public void onBookingError(final String errorMessage) {
        // Unlike success, failure clears processingBooking so the button can be pressed again, and
        // the error text is shown as a toast.
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                setProcessingBooking(false);
                tuiController.showToast(errorMessage, true, 3);
            }
        });
    }

    @Override
    public void onSharedBookingsFound(final ArrayList<Booking> sharedBookings) {
        // A null or empty result shows nothing. Otherwise a cancelable dialog lists the bookings,
        // copied into an array for SharedBookingListAdapter, and its close button cancels it.
        if (sharedBookings != null && sharedBookings.size() > 0) {
            tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Create a dialog with the list of shared items
                    final AppCompatDialog dlg = new AppCompatDialog(getContext(), R.style.TTheme);
                    dlg.setContentView(R.layout.dlg_sharedbookingslist);
                    dlg.setTitle(R.string.sharedbookingslist_dialogtitle);
                    dlg.findViewById(R.id.sharedbookingslist_btn_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dlg.cancel();
                        }
                    });
                    final ListView list = (ListView) dlg.findViewById(R.id.sharedbookingslist_list);
                    list.setAdapter(new SharedBookingListAdapter(tuiController, sharedBookings.toArray(new Booking[sharedBookings.size()])));
                    dlg.setCancelable(true);
                    dlg.show();
                }
            });
        }
    }

    /**
     * Same effect as the back button.
     */
    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not required
    }

    /**
     * Called by the pager on each page change and directly by the constructor. It records the
     * product type's id in the booking, which is where the confirm handler reads the pager's
     * choice from. It then sets the button label, enables the button from the product's
     * availability, and shows or hides the notification message.
     */
    @Override
    public void onPageSelected(int position) {
        // position must be a valid index into productTypes, the same array the pager adapter was
        // built from.
        ProductType pType = productTypes[position];
        booking.setSelectedProductTypeId(pType.getId());
        // Update btnConfirm text and state
        if (StringUtils.isNoEmpty(pType.getExternalBookingLabelTitle()))
            btnConfirm.setText(FormUtils.buildTitleAndSubtitle(
                    pType.getExternalBookingLabelTitle(),
                    pType.getExternalBookingLabelSubtitle()));
        else if (!enableBookingBreaks) {
            // Reached only without an external booking label. A pickup timestamp of 0 selects the
            // immediate-request text and any other value the scheduled one, followed by the
            // product name, with the pickup date as subtitle.
            String title = getString(booking.getPickupTS() == 0 ?
                    R.string.bookingconfirm_request_asap : R.string.bookingconfirm_request_prog)
                    + " " + pType.getName();
            String pickDateTitle = BookingStateHelper.getPickpDateSubtitle(booking, getContext());
            btnConfirm.setText(FormUtils.buildTitleAndSubtitle(title, pickDateTitle));
        }else {
            // With booking breaks, the button only continues to the breaks step, still showing the
            // pickup date as subtitle.
            String pickDateTitle = BookingStateHelper.getPickpDateSubtitle(booking, getContext());
            btnConfirm.setText(FormUtils.buildTitleAndSubtitle(getString(R.string.bookingconfirm_continue), pickDateTitle));
        }
        // Runs on every selection, so swiping back to an available product type re-enables a
        // button that an unavailable one disabled.
        btnConfirm.setEnabled(pType.isAvailable());
        // Update text message
        if (pType.getNotification() != null && ValidationUtils.isNoEmpty(pType.getNotification().getMessage())) {
            txtProductTypeMessage.setVisibility(View.VISIBLE);
            if (ValidationUtils.isNoEmpty(pType.getNotification().getColor())) {
                // Color.parseColor throws IllegalArgumentException for a string it can't parse.
                // Text is near-black on light backgrounds and white on dark ones: #FFFF00 has a
                // luminance of about 0.93 and gets dark text, while #000080, at about 0.02, gets
                // white.
                final int pTypeMsgColor = Color.parseColor(pType.getNotification().getColor());
                txtProductTypeMessage.setBackgroundColor(pTypeMsgColor);
                txtProductTypeMessage.setTextColor(
                        ColorUtils.calculateLuminance(pTypeMsgColor) > 0.5 ? 0xFF0A0A0A : Color.WHITE);
            }else {
                txtProductTypeMessage.setBackgroundColor(Color.TRANSPARENT);
                txtProductTypeMessage.setTextColor(tuiController.getColor(R.color.text_normal));
            }
            // On Lollipop and later, the info panel's bounds change is animated over 300 ms.
            // beginDelayedTransition is called before the text is set, so the resize that follows
            // is captured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (infoPanel == null) {
                    infoPanel = (ViewGroup) findViewById(R.id.bookingconfirm2_infopanel);
                }
                Transition transition = new android.transition.ChangeBounds();
                transition.setDuration(300);
                transition.setInterpolator(new FastOutSlowInInterpolator());
                TransitionManager.beginDelayedTransition(infoPanel, transition);
            }
            txtProductTypeMessage.setText(pType.getNotification().getMessage());
        }else
            txtProductTypeMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Not required
    }

    /**
     * Returns an error message to show, or null to let _processBooking send the request.
     */
    private String validateBooking() {
        return null;
    }
}
