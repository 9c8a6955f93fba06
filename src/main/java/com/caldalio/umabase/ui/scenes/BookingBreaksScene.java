/*
 * Builds one editor per booking break of the current booking's authorization, in comparator order,
 * with the editor kind chosen by break type, and adds a confirm button at the end. On confirm,
 * each editor's value is checked in order. If all pass, clones carrying the values replace the
 * booking's breaks and the booking is sent on a background thread. Values from regex-type breaks
 * are also saved as last values, and those are offered back to regex editors next time. The
 * processingBooking flag and the disabled button block a second submission until the result
 * arrives.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.user.Authorization;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.bookingbreaks.BookingBreakEditor;
import com.caldalio.umabase.ui.scenes.bookingbreaks.TextBookingBreakEditor;
import com.caldalio.umabase.ui.scenes.bookingbreaks.ValueListBookingBreakEditor;
import com.caldalio.umabase.ui.scenes.bookingbreaks.WSSearchBookingBreakEditor;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.ByOrderBookingBrakeComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BookingBreaksScene extends Scene implements IBackCapableScene, View.OnClickListener, BookingProcessCallback {

	private static final String	TAG_BTN_CONFIRM	= "BBS.confirm";
	/**
	 * Index i here matches editors.get(i), because every branch in the constructor's loop creates
	 * and adds exactly one editor.
	 */
	private BookingBreak[]		bbs;
	private Booking				booking;

	private ProgressDialog		progressDialog;
	private Button				btnConfirm;
	/**
	 * Set on submission and cleared only by onBookingError; after success it stays set.
	 */
	private boolean				processingBooking	= false;
	private ArrayList<BookingBreakEditor>	editors;

	public BookingBreaksScene(final TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_std_bookingbreaks, R.string.bbreaks_title, R.drawable.minilogo, 1, 0, true);

		final LinearLayout v = (LinearLayout) findViewById(R.id.bbreaks_container);

		booking = tuiController.getCurrentBooking();
		Authorization auth = booking == null ? null : booking.getAuthorization();
		bbs = auth == null ? null : auth.getBookingBreaks();

		// With no breaks there are no editors and no confirm button, and editors stays null, which
		// close tolerates.
		if (bbs != null && bbs.length > 0) {
			// Sorted so that editor order on screen, and the index pairing in
			// _loadAndValidateValues, follow the comparator.
			if (bbs.length > 1)
				Arrays.sort(bbs, new ByOrderBookingBrakeComparator());

			editors = new ArrayList<BookingBreakEditor>(bbs.length);
			boolean unknownFounded = false;
			// Previously saved text values, handed only to regex-type editors.
			ArrayList<String> lastValues = tuiController.getBookingBreaksLastValues();
			for (BookingBreak bb : bbs) {
				final TextView tvTitle = (TextView) tuiController.inflateView(R.layout.item_bbreaks_label);
				tvTitle.setText(_getTitle(bb));
				// Title and editor both use height 0 with weight 1, so they share the container's
				// spare height; the gaps and the button have weight 0 and keep a fixed size.
				v.addView(tvTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
				lp.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.bbreaks_editor_right_margin), 0, 0, 0);

				BookingBreakEditor editor = null;
				if (bb.isTypeValueList())
					editor = new ValueListBookingBreakEditor(bb, getContext());
				else if (bb.isTypeURLFilter())
					editor = new WSSearchBookingBreakEditor(tuiController, bb);
				else if (bb.isTypeRegex())
					editor = new TextBookingBreakEditor(bb, getContext(), lastValues);
				else {
					// An unknown type falls back to a plain text editor without saved values; one
					// toast after the loop reports that this happened.
					editor = new TextBookingBreakEditor(bb, getContext(), null);
					unknownFounded = true;
				}

				if (editor != null) {
					editors.add(editor);
					v.addView(editor.getView(), lp);
				}

				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.bbreaks_gap_between_items), 0f);
				v.addView(new View(getContext()), lp);
			}

			btnConfirm = (Button) tuiController.inflateView(R.layout.item_bbreaks_button);
			// The tag is how onClick recognises this button.
			btnConfirm.setTag(TAG_BTN_CONFIRM);
			btnConfirm.setOnClickListener(this);
			v.addView(btnConfirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

			if (unknownFounded)
				tuiController.showToast(R.string.bbreaks_unkownBBreakTypes, true, 2);
		}
	}

	private CharSequence _getTitle(BookingBreak bb) {
		// For example, a mandatory break titled "Cost center" gives "COST CENTER *", and a null
		// title gives "" or " *".
		String t = bb.getTitle();
		if (t == null)
			t = "";
		else
			t = t.toUpperCase(Locale.getDefault());

		if (bb.isMandatory())
			t += " *";

		return t;
	}

	@Override
	public boolean onBack() {
		tuiController.backToPrevState();
		return true;
	}

	@Override
	public void onClick(final View v) {
		final Object tag = v.getTag();
		if (TAG_BTN_CONFIRM.equals(tag))
			_validateAndConfirmBooking();
	}

	private void _validateAndConfirmBooking() {
		BookingBreak[] values = _loadAndValidateValues();
		if (values != null)
			_processBooking(values);
	}

	private BookingBreak[] _loadAndValidateValues() {
		// Set to null on the first failing break, which also ends the loop, so null means invalid
		// input.
		BookingBreak[] tmp = new BookingBreak[bbs.length];

		ArrayList<String> textValues = new ArrayList<String>(6);

		for (int i = 0; i < bbs.length && tmp != null; i++) {
			BookingBreak bbi = bbs[i];
			BookingBreakEditor editor = editors.get(i);
			String newValue = editor.getSelectedValue();

			final String errMsg;
			boolean ok;

			if (bbi.isMandatory() && ValidationUtils.isEmpty(newValue)) {
				errMsg = getString(R.string.bbreaks_error_mandatoryBB, bbi.getTitle());
				ok = false;
			} else {
				// The editor returns null when the value is acceptable; in the mandatory branch
				// errMsg is always set.
				errMsg = editor.validateValue();
				ok = errMsg == null;
			}

			if (ok) {
				// Values go on clones, so a failed attempt leaves bbs untouched for the next try.
				BookingBreak copy = (BookingBreak) bbi.clone();
				copy.setValue(newValue);
				tmp[i] = copy;

				if (copy.isTypeRegex())
					textValues.add(newValue);
			} else {
				tmp = null;
				if (errMsg != null) {
					tuiController.trackUsageValidationErrorEvent("BookingBreak - " + bbi.getTitle());
					editor.setError(errMsg);
					tuiController.showToast(errMsg, true, 3);
				}
			}
		}

		// Text values are saved in the background as soon as validation passes, before the booking
		// result is known.
		if (tmp != null && textValues.size() > 0) {
			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {
					tuiController.addToBookingBreakLastValues(textValues);
				}
			});
		}

		return tmp;
	}

	private void _processBooking(final BookingBreak[] values) {
		// Repeated confirms are ignored while a request is in flight.
		if (!processingBooking) {
			setProcessingBooking(true);

			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_sendingRequest));
			progressDialog.show();

			// The validated clones replace the booking's breaks before it is sent.
			booking.setBookingBreaks(values);

			final BookingProcessCallback callback = this;
			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {
					tuiController.processBooking(callback, getContext());
				}
			});
		}
	}

	private void setProcessingBooking(boolean flag) {
		processingBooking = flag;
		btnConfirm.setEnabled(!flag);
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

				// The pickup description is included in the message only when it is non-null and
				// not empty.
				String msg = booking.getPickupDescription() != null && ValidationUtils.isNoEmpty(booking.getPickupDescription()) ? getString(R.string.bookingconfirm_bookingConfirmedWithAddressDesc,
						booking.getPickupDescription()) : getString(R.string.bookingconfirm_bookingConfirmed);
				// The booking field still refers to the confirmed booking, which is then passed to
				// the alert's runnable.
				tuiController.startNewBooking();
				tuiController.showAlert(R.string.bookingconfirm_bookingConfirmed_title, msg, 1, new Runnable() {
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
				// Re-enables the confirm button so the user can correct the input and retry.
				setProcessingBooking(false);
				tuiController.showToast(error, true, 3);
			}
		});
	}

	@Override
	public void close() {
		// Each editor is closed when the scene closes.
		if (editors != null && editors.size() > 0) {
			for (BookingBreakEditor e : editors)
				e.close();
		}
	}
}
