/*
 * Shows a summary of the current booking (pickup, destination, payment method, time of the first
 * fleet offer and passenger fields) and then either sends it or moves on to the booking breaks
 * scene. The constructor fills the views only when the booking has at least one fleet offer;
 * otherwise it disables the confirm button, hides the share panel and leaves the view fields null.
 * On confirm, onClick copies comments and the non-empty passenger fields into the booking. It then
 * calls gotoBookingBreaksScene or _processBooking, which runs processBooking in the background
 * with this scene as callback. For business bookings with sharing enabled, the booking is marked
 * shared by default and a background search for compatible bookings may open a list dialog.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.FleetBookingOffer;
import com.caldalio.umabase.model.booking.PaymentMethods;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SharedCompatibleBookingsCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.SharedBookingListAdapter;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.ArrayList;

public class BookingConfirmationScene extends Scene implements View.OnClickListener, AdapterView.OnItemSelectedListener, BookingProcessCallback, CompoundButton.OnCheckedChangeListener, SharedCompatibleBookingsCallback {

	private Booking booking;
	private Spinner spnFleetOffer;
	/**
	 * Same order as the spinner items, so a spinner position indexes this array directly.
	 */
	private FleetBookingOffer[] fleetOffers;
	private TextView txtWhen;
	private EditText etComments;
	private EditText etPassengerName;
	private EditText etPassengerPhone;
	private Button btnConfirm;
	private boolean processingBooking = false;
	private ProgressDialog progressDialog;
	/**
	 * True when the booking needs booking breaks; confirm then leads to BookingBreaksScene2
	 * instead of sending.
	 */
	private boolean enableBookingBreaks;

	public BookingConfirmationScene(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_bookingconfirm, R.string.bookingconfirm_title, R.drawable.minilogo, 1, 0, true);
		this.booking = tuiController.getCurrentBooking();
		// All view setup below needs at least one fleet offer; the else branch only disables
		// confirming.
		if (booking != null && booking.getFleetOffers() != null && booking.getFleetOffers().length > 0) {
			fleetOffers = booking.getFleetOffers();
			String [] fleetNames = new String[fleetOffers.length];
			for (int i = 0; i < fleetOffers.length; i++) {
				fleetNames[i] = fleetOffers[i].getName();
			}
			TextView txtPickup = (TextView) findViewById(R.id.bookingconfirm_txt_pickup);
			if (booking.getPickup() != null && booking.getPickup().getDesc() != null) {
				txtPickup.setText(booking.getPickup().getDesc());
				// The first offer's pickup description is appended and makes the pickup text
				// clickable; "Main St 5" with "Gate B" shows "Main St 5 - (Gate B)". Without a
				// description the pickup icon is shown instead.
				if (fleetOffers != null && fleetOffers.length > 0 && ValidationUtils.isNoEmpty(fleetOffers[0].getPickupDescription())) {
					txtPickup.setText(booking.getPickup().getDesc() + " - (" + fleetOffers[0].getPickupDescription() + ")");
					txtPickup.setOnClickListener(this);
				} else {
					txtPickup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_pickup, 0, 0, 0);
				}
			}
			TextView txtDest = (TextView) findViewById(R.id.bookingconfirm_txt_dest);
			if (booking.getDestination() != null && booking.getDestination().getDesc() != null) {
				txtDest.setText(booking.getDestination().getDesc());
			}
			TextView txtPMName = (TextView) findViewById(R.id.bookingconfirm_txt_pm_name);
			TextView txtPMSubtitle = (TextView) findViewById(R.id.bookingconfirm_txt_pm_subtitle);
			ImageView imgPMIcon = (ImageView) findViewById(R.id.bookingconfirm_img_pm_icon);
			// A bank card counts only for a non-null id above 0. Its display name is preferred,
			// and StdHomeScene.getPMDesc is the fallback when the user or the card is not found.
			boolean boBankCard = booking.getBankCardId() != null && booking.getBankCardId() > 0;
			String pmName = null;
			if (boBankCard) {
				User user = tuiController.getCurrentUser();
				if (user != null) {
					CreditCard card = user.findBankCardById(booking.getBankCardId());
					if (card != null) {
						pmName = card.getDisplayName();
					}
				}
			}
			txtPMName.setText(pmName != null ? pmName : StdHomeScene.getPMDesc(booking.getPaymentMethod(), booking.getAuthorization(), getContext()));
			imgPMIcon.setImageResource(PaymentMethods.getIcon(booking.getPaymentMethod(), boBankCard));
			// Subtitle precedence: card, then no authorization (pay in taxi), then an authorized
			// pay-in-taxi method (method name plus the pay-in-taxi text), otherwise the
			// authorization subtitle.
			if (boBankCard) {
				txtPMSubtitle.setText(R.string.paymentmethods_cardSubtitle);
			} else if (booking.getAuthorization() == null) {
				txtPMSubtitle.setText(R.string.paymentmethods_payInTaxiSubtitle);
			} else if (PaymentMethods.isPayInTaxiMethod(booking.getPaymentMethod())) {
				txtPMSubtitle.setText(PaymentMethods.getPMName(getContext(), booking.getPaymentMethod()) + " - " + getString(R.string.paymentmethods_payInTaxiSubtitle));
			} else {
				txtPMSubtitle.setText(R.string.paymentmethods_authSubtitle);
			}
			txtWhen = (TextView) findViewById(R.id.bookingconfirm_txt_when);
			etComments = (EditText) findViewById(R.id.bookingconfirm_et_comments);
			etPassengerName = (EditText) findViewById(R.id.bookingconfirm_et_passengerName);
			User user = tuiController.getCurrentUser();
			String pname = booking.getPassengerName();
			// Prefills from the user only when the booking value is null; a non-null value on the
			// booking, even an empty one, is kept.
			etPassengerName.setText(pname == null && user != null ? user.getName() : pname);
			String ppnumber = booking.getPhoneNumberPassenger();
			// User phone prefix and number are joined, with each null turned into text by noNull.
			String ppnumberPassengerForm = ppnumber == null && user != null ? StringUtils.noNull(user.getPhonePrefix())
					+ StringUtils.noNull(user.getPhone()) : ppnumber;
			etPassengerPhone = (EditText) findViewById(R.id.bookingconfirm_et_passengerPhone);
			etPassengerPhone.setText(ppnumberPassengerForm);
			btnConfirm = (Button) findViewById(R.id.bookingconfirm_btn_confirm);
			btnConfirm.setOnClickListener(this);
			spnFleetOffer = (Spinner) findViewById(R.id.bookingconfirm_spn_fleet);
			ArrayAdapter adap = new ArrayAdapter(getContext(), R.layout.item_spinner_dark, fleetNames);
			adap.setDropDownViewResource(R.layout.item_spinner_dark_dropdown);
			spnFleetOffer.setAdapter(adap);
			spnFleetOffer.setOnItemSelectedListener(this);
			// Called by hand with position 0 so txtWhen shows the first offer's time before any
			// selection event; txtWhen must already be assigned.
			onItemSelected(spnFleetOffer, spnFleetOffer, 0, 0);
			View spinnerPanel = findViewById(R.id.bookingconfirm_panel_fleetSelector);
			// The user cannot change the offer from this screen, so the spinner keeps position 0.
			spinnerPanel.setVisibility(View.GONE);
			// With the fleet selector hidden, the booking data scroll is aligned to the top
			View scrollBookingData = findViewById(R.id.bookingconfirm_scroll_bookingdata);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollBookingData.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			scrollBookingData.setLayoutParams(lp);
			enableBookingBreaks = tuiController.hasToFillBookingBreaks(booking);
			if (enableBookingBreaks) {
				((Button)findViewById(R.id.bookingconfirm_btn_confirm)).setText(R.string.bookingconfirm_continue);
			}

			if (tuiController.getAppCustomization().enableSharedBookings() && booking.isBusinessBooking()) {
				Switch chkShare = (Switch) findViewById(R.id.bookingconfirm_chk_share);
				// Sharing is on by default, and the switch listener keeps booking.isShared in step
				// with it.
				booking.setShared(true);
				chkShare.setChecked(true);
				chkShare.setOnCheckedChangeListener(this);
				findViewById(R.id.bookingconfirm_txt_share).setOnClickListener(this);
				findViewById(R.id.bookingconfirm_img_share).setOnClickListener(this);
				final SharedCompatibleBookingsCallback callback = this;
				// The search runs off the UI thread; results arrive in onSharedBookingsFound.
				AsyncUtils.execute(new Runnable() {
					@Override
					public void run() {
						tuiController.requestSharedCompatibleBookings(callback, booking);
					}
				});
			} else {
				findViewById(R.id.bookingconfirm_panel_share).setVisibility(View.GONE);
			}
		} else {
			// With no offers the view fields stay null; disabling confirm keeps onClick from
			// reaching them.
			findViewById(R.id.bookingconfirm_btn_confirm).setEnabled(false);
			findViewById(R.id.bookingconfirm_panel_share).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.bookingconfirm_btn_confirm) {
			// Comments are always overwritten, even with an empty text, but the passenger fields
			// are written only when non-empty, so existing booking values are not cleared.
			booking.setComments(etComments.getText().toString());
			String pname = etPassengerName.getText().toString();
			if (ValidationUtils.isNoEmpty(pname)) {
				booking.setPassengerName(pname);
			}
			String ppnumber = etPassengerPhone.getText().toString();
			if (ValidationUtils.isNoEmpty(ppnumber)) {
				booking.setPhoneNumberPassenger(ppnumber);
			}
			// BookingBreaksScene2 reads its booking from getCurrentBooking, so this scene's
			// booking is put back there if it has been cleared.
			if (tuiController.getCurrentBooking() == null) {
				tuiController._restoreCurrentBooking(booking);
			}
			if (enableBookingBreaks) {
				tuiController.gotoBookingBreaksScene();
			} else {
				_processBooking();
			}
		} else if (view.getId() == R.id.bookingconfirm_txt_pickup) {
			// Looks up the description on the currently selected offer, which indexes fleetOffers
			// by spinner position.
			int pos = spnFleetOffer.getSelectedItemPosition();
			String desc = fleetOffers[pos].getPickupDescription();
			if (ValidationUtils.isNoEmpty(desc)) {
				tuiController.showStaticInfoDialog(desc);
			}
		} else if (view.getId() == R.id.bookingconfirm_txt_share || view.getId() == R.id.bookingconfirm_img_share) {
			tuiController.showStaticInfoDialog(R.string.bookingconfirm_share_help);
		}
	}

	/**
	 * The flag is set before validation so a double tap cannot send twice; a validation error
	 * resets it right away.
	 */
	private void _processBooking() {
		if (!processingBooking) {
			setProcessingBooking(true);
			String errorProc = validateBooking();
			if (errorProc != null) {
				setProcessingBooking(false);
				tuiController.showToast(errorProc, true, 3);
			} else {
				// The dialog stays up until a callback dismisses it.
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

	private void setProcessingBooking(boolean processing) {
		this.processingBooking = processing;
		btnConfirm.setEnabled(!processingBooking);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The adapter was built from fleetOffers, so the position maps straight to the offer.
		FleetBookingOffer fb = fleetOffers[position];
		txtWhen.setText(fb.getTimeServiceStart());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onBookingOK() {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				String alertMsg = null;
				// The confirmation text includes the pickup description only when it is non-empty.
				if (booking.getPickupDescription() != null && ValidationUtils.isNoEmpty(booking.getPickupDescription())) {
					alertMsg = getString(R.string.bookingconfirm_bookingConfirmedWithAddressDesc, booking.getPickupDescription());
				} else {
					alertMsg = getString(R.string.bookingconfirm_bookingConfirmed);
				}
				// startNewBooking runs before the alert, but this scene still holds booking, so
				// the alert's callback can pass it on.
				tuiController.startNewBooking();
				tuiController.showAlert(R.string.bookingconfirm_bookingConfirmed_title, alertMsg, 1, new Runnable() {
					@Override
					public void run() {
						tuiController.gotoBookingProcessEndedOK(booking);
					}
				});
			}
		});
	}

	@Override
	public void onBookingError(final String error) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Re-enables confirm so the booking can be sent again after the error toast.
				setProcessingBooking(false);
				tuiController.showToast(error, true, 3);
			}
		});
	}

	private String validateBooking() {
		// No form validation yet: the booking is always considered valid
		return null;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		// Only the share switch is handled, and only when a booking exists.
		if (compoundButton.getId() == R.id.bookingconfirm_chk_share && booking != null) {
			booking.setShared(checked);
		}
	}

	@Override
	public void onSharedBookingsFound(ArrayList<Booking> bookings) {
		if (bookings != null && bookings.size() > 0) {
			tuiController.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					// Lists the compatible bookings in a cancelable dialog that closes from its
					// close button or by cancel.
					AppCompatDialog dialog = new AppCompatDialog(getContext(), R.style.TTheme);
					dialog.setContentView(R.layout.dlg_sharedbookingslist);
					dialog.findViewById(R.id.sharedbookingslist_btn_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.cancel();
						}
					});
					ListView lstSharedBookings = (ListView) dialog.findViewById(R.id.sharedbookingslist_list);
					lstSharedBookings.setAdapter(new SharedBookingListAdapter(tuiController, bookings.toArray(new Booking[bookings.size()])));
					dialog.setCancelable(true);
					dialog.show();
				}
			});
		}
	}
}
