/*
 * Shows one parking booking in a detail scene and lets the user open its location, call the
 * provider or cancel it. The constructor stores the booking and calls _showDynamicBookingData to
 * fill every view. That method runs again after a successful cancellation. Clicks on the three
 * action views all go through onClick. Cancelling opens a confirmation dialog whose positive
 * button shows a progress dialog and starts the controller's cancellation on a background thread
 * via AsyncUtils. Both result callbacks clear the shared volatile cancellationRequested flag, then
 * move to the UI thread to dismiss the progress dialog and either redraw or show the error.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.servicecallbacks.parking.ParkingBookingCancellationProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.ParkingBookingStateHelper;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.FormatterUtils;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Details about a parking booking.
 * <br/><br/>
 * Receives the following fields:
 * <li/> booking: ParkingBooking object
 *
 */
public class StdParkingBookingDetailsScene extends Scene
        implements INavigateUpCapableScene, IBackCapableScene, View.OnClickListener, ParkingBookingCancellationProcessCallback {

    /**
     * Set once in the constructor. It is read on the UI thread and also by the background
     * cancellation task, hence volatile.
     */
    private volatile ParkingBooking booking;

    /**
     * Held only while the confirmation dialog is open. The positive button and the cancel listener
     * both reset it to null.
     */
    private AlertDialog cancellationDialog;
    private ProgressDialog progressDialog;
    /**
     * Shared between the UI thread and the AsyncUtils worker. The worker sets it just before
     * asking the controller to cancel. Either result callback or the dialog's cancel listener
     * clears it. While it is true, taps on the cancel label open no dialog.
     */
    private volatile boolean cancellationRequested = false;

    public StdParkingBookingDetailsScene(TakseeUIController tuiController, ParkingBooking booking) {
        super(tuiController, R.layout.scn_std_parkingbookingdetails, R.string.bookingdetails_title, -1, 1, 0, true);
        this.booking = booking;
        // Views are filled right after super, from the layout id given to it. This same method is
        // called again by onParkingBookingCancellationOk.
        _showDynamicBookingData();
    }

    private void _showDynamicBookingData() {
        // A null booking leaves every view exactly as the layout defines it.
        if (booking != null) {
            TextView txtState = (TextView) findViewById(R.id.parkingbookingdetails_txt_state);
            TextView txtPassengerNotes = (TextView) findViewById(R.id.parkingbookingdetails_txt_passengerNotes);
            TextView txtRef = (TextView) findViewById(R.id.parkingbookingdetails_txt_bookingRef);
            TextView txtParkingName = (TextView) findViewById(R.id.parkingbookingdetails_txt_parkingName);
            TextView txtParkingLocation = (TextView) findViewById(R.id.parkingbookingdetails_txt_parkingLocation);
            TextView txtDateInit = (TextView) findViewById(R.id.parkingbookingdetails_txt_startDate);
            TextView txtDateEnd = (TextView) findViewById(R.id.parkingbookingdetails_txt_endDate);
            TextView txtPaymentTitle = (TextView) findViewById(R.id.parkingbookingdetails_txt_paymentTitle);
            ImageView imgPaymentIcon = (ImageView) findViewById(R.id.parkingbookingdetails_img_paymentIcon);
            TextView txtPaymentPrice = (TextView) findViewById(R.id.parkingbookingdetails_txt_paymentPrice);
            TextView txtContactName = (TextView) findViewById(R.id.parkingbookingdetails_txt_contactName);
            TextView txtContactEmail = (TextView) findViewById(R.id.parkingbookingdetails_txt_contactEmail);
            TextView txtContactPhone = (TextView) findViewById(R.id.parkingbookingdetails_txt_contactPhone);
            TextView txtCancellationTerms = (TextView) findViewById(R.id.parkingbookingdetails_txt_cancellationTerms);
            TextView lblCancellationPolicies = (TextView) findViewById(R.id.parkingbookingdetails_lbl_cancellationTermsTitle);
            TextView lblCallProvider = (TextView) findViewById(R.id.parkingbookingdetails_lbl_callProvider);
            TextView lblCancel = (TextView) findViewById(R.id.parkingbookingdetails_lbl_cancel);


            // State
            int bookingColor = getContext().getResources().getColor(ParkingBookingStateHelper.getParkingBookingColorId(booking));
            txtState.setBackgroundColor(bookingColor);
            // Relative luminance above 0.5 gets dark text, otherwise white. For example, pure
            // yellow is about 0.93 and gets text_dark, while pure blue is about 0.07 and gets
            // white.
            txtState.setTextColor(ColorUtils.calculateLuminance(bookingColor) > .5
                    ? getContext().getResources().getColor(R.color.text_dark)
                    : Color.WHITE);

            // The cancelled flag wins over whatever status text the booking carries.
            if (booking.isCancelled()) {
                txtState.setText(R.string.bookingdetails_state_cancelled);
            }
            else {
                txtState.setText(booking.getStatusText());
            }

            // Passenger notes
            if (StringUtils.isNoEmpty(booking.getPassengerNotes())) {
                txtPassengerNotes.setVisibility(View.VISIBLE);
                txtPassengerNotes.setText(booking.getPassengerNotes());
            }
            else {
                txtPassengerNotes.setVisibility(View.GONE);
            }

            // Ref
            txtRef.setText(Long.toString(booking.getIdSupplierBooking()));

            // Parking info
            txtParkingName.setText(booking.getParkingName());
            txtParkingLocation.setText(booking.getParkingAddress());
            // Coordinates of exactly (0,0) count as "no location". The trailing arrow and the
            // click listener are then removed. _openParkingLocation repeats the same test.
            if (booking.getParkingLat() == 0 && booking.getParkingLon() == 0) {
                txtParkingLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location2, 0, 0, 0);
                txtParkingLocation.setOnClickListener(null);
            }
            else {
                txtParkingLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location2,0, R.drawable.ic_next,0);
                txtParkingLocation.setOnClickListener(this);
            }

            // Dates
            String dateOut = booking.getDateInitFormatted();
            String dateIn = booking.getDateEndFormatted();
            if (StringUtils.isNoEmpty(booking.getTimeZone()) && booking.getDateInitTS() > 0 && booking.getDateEndTS() > 0) {
                try {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of
                    // throwing. An unknown zone therefore formats in GMT rather than falling back.
                    Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone(booking.getTimeZone()));

                    c.setTimeInMillis(booking.getDateInitTS());
				    dateOut = FormatterUtils.formatPickupDate(getContext(), c) + "\n" + FormatterUtils.formatDateTimeHHMM(c);

                    c.setTimeInMillis(booking.getDateEndTS());
				    dateIn = FormatterUtils.formatPickupDate(getContext(), c) + "\n" + FormatterUtils.formatDateTimeHHMM(c);
                } catch (Exception e) {
                    Debug.e("Error formatting parking booking dates", e);
                }
            }
            txtDateInit.setText(dateOut);
            txtDateEnd.setText(dateIn);

            // Contacts
            txtContactName.setText(booking.getCustomerName());
            txtContactEmail.setText(booking.getCustomerEmail());
            txtContactPhone.setText(booking.getCustomerPhone());

            // Payment
            txtPaymentTitle.setText(booking.getPaymentMethodDescription());
            if (StringUtils.isNoEmpty(booking.getPriceFormatted())) {
                txtPaymentPrice.setText(booking.getPriceFormatted());
            }
            else {
                // Fallback when no formatted price exists: format with grouping, two decimals and
                // a euro sign in the default locale. For example, 1234.5 becomes "1,234.50 €" in
                // an English locale. Zero or negative prices show empty text.
                if (booking.getPriceCustomer() > 0) {
                    txtPaymentPrice.setText(String.format("%,.2f \u20ac", booking.getPriceCustomer()));
                }
                else {
                    txtPaymentPrice.setText("");
                }
            }
            String paymentIconUrl = booking.getPaymentMethodIconURL();
            if (ValidationUtils.isNoEmpty(paymentIconUrl)) {
                RemoteFilesCache cache = RemoteFilesCache.getInstance(tuiController.getContext());
                // A cache hit shows the icon at once. A miss sets a null bitmap, clearing the view
                // until the download finishes.
                Bitmap bmp = cache.getCachedBitmapXXHD(paymentIconUrl, tuiController.getContext());

                imgPaymentIcon.setImageBitmap(bmp);
                imgPaymentIcon.setAlpha(0.7f);

                if (bmp == null) {
                    // Only the success callback is overridden. The handler re-reads the bitmap
                    // from the cache by URL and applies it on the UI thread.
                    cache.downloadFile(paymentIconUrl, new RemoteFileDownloadedCallback() {
                        @Override
                        public void onFileDownloadedOK(final String url) {
                            tuiController.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgPaymentIcon.setImageBitmap(cache.getCachedBitmapXXHD(url, tuiController.getContext()));
                                    imgPaymentIcon.setAlpha(0.7f);
                                }
                            });
                        }
                    }, tuiController.getContext());
                }
            }
            else {
                // With no icon URL, any icon left from an earlier fill of this view is cleared.
                imgPaymentIcon.setImageDrawable(null);
            }

            // With no terms, the terms title is hidden too, so no empty section shows.
            if (StringUtils.isNoEmpty(booking.getCancellationTerms())) {
                txtCancellationTerms.setText(booking.getCancellationTerms());
                lblCancellationPolicies.setVisibility(View.VISIBLE);
            }
                else {
                txtCancellationTerms.setText("");
                lblCancellationPolicies.setVisibility(View.GONE);
                }

            // Counts the action labels shown. INVISIBLE rather than GONE keeps their space in the
            // layout. The actions title is hidden only when neither action applies.
            int visibleOptions = 0;
            if (StringUtils.isNoEmpty(booking.getProviderContactPhone())) {
                ++visibleOptions;
                lblCallProvider.setVisibility(View.VISIBLE);
                lblCallProvider.setOnClickListener(this);
            }
            else {
                lblCallProvider.setVisibility(View.INVISIBLE);
                lblCallProvider.setOnClickListener(null);
            }
            // A booking must be both cancellable and not yet cancelled before the cancel action is
            // offered.
            if (booking.isCancellable() && !booking.isCancelled()) {
                ++visibleOptions;
                lblCancel.setVisibility(View.VISIBLE);
                lblCancel.setOnClickListener(this);
            }
            else {
                lblCancel.setVisibility(View.INVISIBLE);
                lblCancel.setOnClickListener(null);
            }
            findViewById(R.id.parkingbookingdetails_lbl_actionsTitle).setVisibility(visibleOptions > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onNavigateUp() {
        // A previous state id above zero means there is a scene to return to. Otherwise the user
        // is sent home.
        if (tuiController.getPrevStateId() > 0) {
            tuiController.backToPrevState();
        }
        else {
            tuiController.gotoHome(true);
        }
    }

    @Override
    public boolean onBack() {
        // Back behaves like navigate-up and always reports the press as handled.
        onNavigateUp();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.parkingbookingdetails_txt_parkingLocation) {
            _openParkingLocation();
        }
        else if (v.getId() == R.id.parkingbookingdetails_lbl_callProvider) {
            _dialProviderPhone();
        }
        else if (v.getId() == R.id.parkingbookingdetails_lbl_cancel) {
            // Ignores taps while a cancellation request is in flight.
            if (!cancellationRequested) {
                this._requestCancellation(null);
            }
        }
    }

    private void _requestCancellation(final String cancellationReason) {

        // Inside the anonymous listeners, "this" would mean the listener. The scene is captured
        // here so the background task can pass it as the result callback.
        final ParkingBookingCancellationProcessCallback callback = this;

        AlertDialog.Builder builder = DialogUtils.getAlertBuilder(getContext());

        builder.setTitle(R.string.bookingdetails_cancel);
        builder.setView(tuiController.inflateView(R.layout.dlg_cancellationconfirm));

        builder.setPositiveButton(R.string.common_yesProceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // dismiss() does not fire the OnCancelListener below, so the flag set by the
                // background task is not cleared by it.
                dialog.dismiss();
                cancellationDialog = null;

                // Created on the UI thread before the background task starts. Whichever result
                // callback arrives dismisses it.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();

                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked and set on the worker thread. It becomes true only
                        // once the controller call is about to be made.
                        if (!cancellationRequested) {
                            cancellationRequested = true;
                            // Result callbacks may arrive on any thread. Both handlers below post
                            // their UI work through runOnUIThread.
                            tuiController.processCancelParkingBooking(callback, getContext(), booking, null);
                        }
                    }
                });
            }
        });

        builder.setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs for the negative button and for dismissing the dialog by back or outside touch,
                // since each path goes through cancel().
                cancellationDialog = null;
                cancellationRequested = false;
            }
        });

        // The lookups below run after show(), once the dialog's content, including the inflated
        // confirmation layout, is in place.
        cancellationDialog = builder.create();
        cancellationDialog.show();
        // The comments field of the shared confirmation layout is hidden, because this scene
        // collects no cancellation text.
        cancellationDialog.findViewById(R.id.dlgcancelconfirm_et_comments).setVisibility(View.GONE);

        // The booking's terms replace the layout's default body text only when they are non-empty.
        if (StringUtils.isNoEmpty(booking.getCancellationTerms())) {
            ((TextView)cancellationDialog.findViewById(R.id.dlgcancelconfirm_txt_body)).setText(booking.getCancellationTerms());
        }
    }

    private void _dialProviderPhone() {
        // Repeats the check behind the label's visibility. Any exception from dialing is logged
        // and swallowed.
        if (booking != null && StringUtils.isNoEmpty(booking.getProviderContactPhone())) {
            try {
                tuiController.dialPhone(booking.getProviderContactPhone());
            } catch (Exception e) {
                Debug.e("Error dialing provider phone", e);
            }
        }
    }

    private void _openParkingLocation() {
        // Either coordinate being non-zero is enough, which mirrors the (0,0) test used when the
        // view is filled.
        if (booking != null && (booking.getParkingLon() != 0 || booking.getParkingLat() != 0)) {
            tuiController.openMapsApp(booking.getParkingLat(), booking.getParkingLon(), booking.getParkingAddress());
        }
    }

    @Override
    public void onParkingBookingCancellationOk(ParkingBooking booking) {
        // Cleared on the callback's thread before the UI work, so a later tap on cancel is
        // accepted again.
        cancellationRequested = false;
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The redraw reads the booking field. The parameter of the same name is not used
                // here.
                _showDynamicBookingData();
            }
        });
    }

    @Override
    public void onParkingBookingCancellationError(ParkingBooking booking, String error) {
        cancellationRequested = false;
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The null check guards against the progress dialog having already been dismissed
                // and cleared.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.showToast(error, true, 3);
            }
        });
    }

}
