/*
 * Shows one booking's details and keeps them current while the scene is open. The constructor
 * fills the fixed fields (pickup, destination, payment method, pickup time) and wires the repeat
 * and tracking buttons. It then draws the state-dependent part through _showDynamicBookingData and
 * starts a thread that asks the controller to sync the booking. The update, tracking and sync
 * callbacks swap in a newer Booking with the same id on the UI thread and redraw that part; the
 * closed flag stops redrawing once close() has run. Cancel and delete both go through a
 * confirmation dialog, and cancellation reports back through callbacks that dismiss the progress
 * dialog.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.PaymentMethods;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingCancellationProcessCallback;
import com.caldalio.umabase.ui.UIController;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.ValidationUtils;

public class StdBookingDetailsSceneOld extends Scene implements View.OnClickListener, INavigateUpCapableScene, BookingCancellationProcessCallback, IBookingUpdateListenerScene {

    private TextView txtState;
    /**
     * Replaced on the UI thread whenever a callback delivers a Booking with the same id; the state
     * header, toolbar and click handling always read this field, not the constructor argument.
     */
    private volatile Booking booking;
    private ProgressDialog progressDialog;
    private LinearLayout llToolbar;
    /**
     * Number dialled by the call button; recomputed on each redraw and left null when the booking
     * is not alive or no number was found.
     */
    private String phoneToCall;
    /**
     * Tags set on the toolbar and repeat views so onClick can tell them apart; the tracking button
     * is matched by its id instead.
     */
    private static final String TAG_BTN_DELETE = "del";
    private static final String TAG_BTN_PHONECALL = "phc";
    private static final String TAG_BTN_REPEAT = "rpt";
    /**
     * State seen at the last redraw, -1 until the first one; _onBookingSync compares against it to
     * decide whether to play the update sound.
     */
    private volatile int prevState = -1;
    private Button btnTaxiTracking;
    /**
     * Set by close(); once true, _showDynamicBookingData no longer touches the views, so callbacks
     * that arrive later have no visible effect.
     */
    private boolean closed;

    public StdBookingDetailsSceneOld(UIController controller, Booking booking) {
        super(controller, R.layout.scn_std_bookingdetails_old, R.string.bookingdetails_title, R.drawable.minilogo, 1, 0, true);
        this.booking = booking;
        // With a null booking the scene keeps its layout, but no field is filled, no listener is
        // set and no sync is started.
        if (booking != null) {
            txtState = (TextView) findViewById(R.id.bookingdetails_txt_header);
            TextView txtPickup = (TextView) findViewById(R.id.bookingdetails_txt_pickup);
            txtPickup.setText(booking.getPickup().getDesc());
            // A non-empty pickup description is appended in parentheses after the address, e.g.
            // "Main St 5 - (gate B)".
            if (booking.getPickupDescription() != null && ValidationUtils.isNoEmpty(booking.getPickupDescription())) {
                txtPickup.setText(booking.getPickup().getDesc() + " - (" + booking.getPickupDescription() + ")");
            }
            TextView txtDest = (TextView) findViewById(R.id.bookingdetails_txt_dest);
            if (booking.getDestination() == null) {
                txtDest.setText(R.string.bookingconfirm_noAddress);
            } else {
                txtDest.setText(booking.getDestination().getDesc());
            }

            TextView txtPm = (TextView) findViewById(R.id.bookingdetails_txt_pm);
            TextView txtPmSubtitle = (TextView) findViewById(R.id.bookingdetails_txt_pm_subtitle);
            ImageView imgPm = (ImageView) findViewById(R.id.bookingdetails_img_pm);
            txtPm.setText(StdHomeScene.getPMDesc(booking.getPaymentMethod(), booking.getAuthorization(), getContext()));

            imgPm.setImageResource(PaymentMethods.getIcon(booking.getPaymentMethod(), false));
            // With no authorization the subtitle says pay in taxi; with an authorization and a
            // pay-in-taxi method the method name is put in front of that text; any other
            // authorized method gets the authorization subtitle.
            if (booking.getAuthorization() == null) {
                txtPmSubtitle.setText(R.string.paymentmethods_payInTaxiSubtitle);
            } else if (PaymentMethods.isPayInTaxiMethod(booking.getPaymentMethod())) {
                txtPmSubtitle.setText(PaymentMethods.getPMName(getContext(), booking.getPaymentMethod()) + " - " + getString(R.string.paymentmethods_payInTaxiSubtitle));
            } else {
                txtPmSubtitle.setText(R.string.paymentmethods_authSubtitle);
            }

            TextView txtWhen = (TextView) findViewById(R.id.bookingdetails_txt_when);
            if (booking.getFormattedPickupTime() != null) {
                txtWhen.setText(booking.getFormattedPickupTime());
            } else {
                txtWhen.setText("");
            }

            llToolbar = (LinearLayout) findViewById(R.id.bookingdetails_toolbar);

            findViewById(R.id.bookingdetails_btn_repeat).setOnClickListener(this);
            findViewById(R.id.bookingdetails_btn_repeat).setTag(TAG_BTN_REPEAT);

            btnTaxiTracking = (Button) findViewById(R.id.bookingdetails_btn_taxitracking);
            btnTaxiTracking.setOnClickListener(this);

            // The first display uses the same method as the later callbacks, so the initial view
            // and later updates are built the same way.
            _showDynamicBookingData();

            // The sync runs on its own named thread using the constructor argument; its result is
            // not read here and any exception is only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tuiController.syncBooking(booking);
                    } catch (Exception e) {
                        Debug.e("Error syncing remote booking data", e);
                    }
                }
            }, "Booking details sync").start();
        }
    }

    /**
     * Rebuilds the state-dependent views from the current booking: header text and background,
     * toolbar actions, the call number and the visibility of the tracking button.
     */
    private void _showDynamicBookingData() {
        if (!closed) {
            prevState = booking.getState();
            txtState.setText(_getStateDesc(booking.getState()));
            txtState.setBackgroundResource(_getStateBG(booking.getState()));
            // Child 0 of the toolbar is kept and everything after it is removed from the end. Each
            // _addButtonToToolbar call adds two children, so an alive booking with a phone number
            // leaves 5 children, and the next redraw removes indices 4 down to 1.
            int count = llToolbar.getChildCount();
            if (count > 1) {
                for (int i = count - 1; i > 0; i--) {
                    llToolbar.removeViewAt(i);
                }
            }
            phoneToCall = null;
            // Only alive bookings get the cancel and call buttons; the others get the delete button.
            if (booking.isAlive()) {
                _addButtonToToolbar(TAG_BTN_DELETE, R.string.bookingdetails_cancel, R.drawable.ic_cancel);
                // The driver's number is preferred; otherwise, if the booking has a supplier
                // number, the app customization decides which number to dial, so it may differ
                // from the supplier's number.
                if (ValidationUtils.isNoEmpty(booking.getPhoneNumberTaxiDriver())) {
                    phoneToCall = booking.getPhoneNumberTaxiDriver();
                } else if (ValidationUtils.isNoEmpty(booking.getPhoneNumberSupplier())) {
                    phoneToCall = tuiController.getAppCustomization().getBookingContactPhoneNumber(booking, tuiController.getContext());
                }
                // The call button is added only when that lookup produced a non-empty number.
                if (ValidationUtils.isNoEmpty(phoneToCall)) {
                    _addButtonToToolbar(TAG_BTN_PHONECALL, R.string.bookingdetails_phonecall, R.drawable.ic_phone);
                }
            } else {
                _addButtonToToolbar(TAG_BTN_DELETE, R.string.common_delete, R.drawable.ic_cancel);
            }
            if (tuiController.isTaxiTrackingAvailable(booking)) {
                btnTaxiTracking.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                btnTaxiTracking.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Appends a full-height divider followed by an inflated action view that shares the toolbar
     * width with the other actions (width 0, weight 1); the tag is what onClick uses to identify
     * it.
     */
    private void _addButtonToToolbar(String tag, int textRes, int iconResource) {
        Resources res = getContext().getResources();
        int margin = res.getDimensionPixelSize(R.dimen.bookingdetails_btn_margin);
        int div_w = res.getDimensionPixelSize(R.dimen.one_dp);
        View divider = new View(getContext());
        divider.setBackgroundColor(0x10000000);
        LinearLayout.LayoutParams divparams = new LinearLayout.LayoutParams(div_w, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        divparams.topMargin = margin * 2;
        llToolbar.addView(divider, divparams);

        TextView txtView = (TextView) tuiController.inflateView(R.layout.btn_bookingdetailsaction);
        txtView.setText(textRes);
        txtView.setCompoundDrawablesWithIntrinsicBounds(0, iconResource, 0, 0);
        txtView.setTag(tag);
        txtView.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        llToolbar.addView(txtView, params);
    }

    /**
     * Maps states 1 to 4 to the sent, confirmed, cancelled and done texts; any other value yields
     * an empty string.
     */
    private CharSequence _getStateDesc(int state) {
        String desc = "";
        switch (state) {
            case 1:
                desc = getString(R.string.bookingdetails_state_sent);
                break;
            case 2:
                desc = getString(R.string.bookingdetails_state_confirmed);
                break;
            case 3:
                desc = getString(R.string.bookingdetails_state_cancelled);
                break;
            case 4:
                desc = getString(R.string.bookingdetails_state_done);
                break;
        }
        return desc;
    }


    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }

    @Override
    public void onClick(View v) {
        // Tags are checked first; only a view without a matching tag falls through to the id check
        // for the tracking button.
        String tag = (String) v.getTag();
        if (TAG_BTN_DELETE.equals(tag)) {
            // What the delete button does is decided again at click time from isAlive. This
            // matches the label given at the last redraw: cancel for alive bookings, delete
            // otherwise.
            if (booking.isAlive()) {
                tuiController.trackUsageEvent("a-BookingDetail", "action", "cancel");
                _requestCancellation();
            } else {
                tuiController.trackUsageEvent("a-BookingDetail", "action", "delete");
                _requestDeletion();
            }
        } else if (TAG_BTN_REPEAT.equals(tag)) {
            tuiController.trackUsageEvent("a-BookingDetail", "action", "repeat");
            // Repeat starts a new booking from this one and goes to home instead of returning to
            // the previous scene.
            tuiController.startNewBooking(booking, false);
            tuiController.gotoHome();
        } else if (TAG_BTN_PHONECALL.equals(tag)) {
            if (ValidationUtils.isNoEmpty(phoneToCall)) {
                tuiController.requestDialPhone(phoneToCall);
            }
        } else if (v.getId() == R.id.bookingdetails_btn_taxitracking) {
            tuiController.gotoTaxiTrackingScene(booking);
        }
    }

    /**
     * After confirmation the booking is removed from history and the scene goes back, since there
     * is nothing left to show.
     */
    private void _requestDeletion() {
        Runnable ok = new Runnable() {
            @Override
            public void run() {
                tuiController.removeBookingFromHistory(booking);
                tuiController.backToPrevState();
            }
        };
        tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.bookingdetails_deletionConfirmation, R.string.common_yesProceed, R.string.common_no, ok);
    }

    /**
     * After confirmation a progress dialog is shown and the cancel request is handed to AsyncUtils
     * with this scene as the callback. onBookingCancelledOK or onBookingCancellationError later
     * closes the dialog.
     */
    private void _requestCancellation() {
        final BookingCancellationProcessCallback callback = this;
        Runnable ok = new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        tuiController.processCancelBooking(callback, getContext(), booking, null);
                    }
                });
            }
        };
        tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.bookingdetails_cancellationConfirmation, R.string.common_yesProceed, R.string.common_no, ok);
    }

    @Override
    public void onBookingCancelledOK() {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is nulled after dismissal so a repeated callback does not dismiss it
                // again.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.backToPrevState();
            }
        });
    }

    @Override
    public void onBookingCancellationError(String error) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.showToast(error, true, 3);
            }
        });
    }

    @Override
    public void onBookingUpdated(final Booking updatedBooking, String msg) {
        // Any update, for any booking, marks the bookings as unsynchronized so the list syncs
        // again later; only an update for the shown booking replaces it and redraws.
        tuiController.setBookingsSynchronized(false);
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (booking.getId() == updatedBooking.getId()) {
                    booking = updatedBooking;
                    tuiController.playSound_BookingUpdated();
                    _showDynamicBookingData();
                }
            }
        });
    }

    @Override
    public void onTaxiTrackingAvailable(final Booking updatedBooking, String msg) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (booking.getId() == updatedBooking.getId()) {
                    booking = updatedBooking;
                    tuiController.playSound_BookingUpdated();
                    _showDynamicBookingData();
                }
            }
        });
    }

    /**
     * Unlike the update callbacks, a sync result plays the sound and marks bookings unsynchronized
     * only when its state differs from the one last drawn. For example, prevState 2 and a synced
     * state of 3 trigger both, while an unchanged state only redraws.
     */
    protected void _onBookingSync(final Booking syncedBooking) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (booking.getId() == syncedBooking.getId()) {
                    booking = syncedBooking;

                    if (prevState != syncedBooking.getState()) {
                        tuiController.playSound_BookingUpdated();
                        tuiController.setBookingsSynchronized(false);
                    }

                    _showDynamicBookingData();
                }
            }
        });
    }

    @Override
    public void close() {
        // closed is set after the superclass close and guards _showDynamicBookingData against
        // callbacks that arrive later.
        super.close();
        closed = true;
    }

    /**
     * Uses the same state numbers as _getStateDesc but for backgrounds; state 4 and any unknown
     * state both get the done background.
     */
    private int _getStateBG(int state) {
        int res = R.drawable.bg_bookingdetails_done;
        switch (state) {
            case 1:
                res = R.drawable.bg_bookingdetails_sent;
                break;
            case 2:
                res = R.drawable.bg_bookingdetails_confirmed;
                break;
            case 3:
                res = R.drawable.bg_bookingdetails_cancelled;
                break;
        }
        return res;
    }
}
