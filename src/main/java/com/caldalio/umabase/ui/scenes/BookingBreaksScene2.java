/*
 * Builds a form with one editor per booking break of the current booking, checks the entered
 * values when the user confirms, and then sends the booking in the background. The constructor
 * fills bbs and editors in the same order, so editors.get(i) always belongs to bbs[i], and
 * _loadAndValidateValues relies on that pairing. Confirming goes through validation and then
 * _processBooking, which puts the validated copies on the booking and calls
 * tuiController.processBooking off the UI thread. onBookingOK or onBookingError then hop back to
 * the UI thread, dismiss the progress dialog, and either hand the booking on or re-enable the
 * button.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.ProductType;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.bookingbreaks.BookingBreakEditor;
import com.caldalio.umabase.ui.scenes.bookingbreaks.TextBookingBreakEditor2;
import com.caldalio.umabase.ui.scenes.bookingbreaks.ValueListBookingBreakEditor2;
import com.caldalio.umabase.ui.scenes.bookingbreaks.WSAutoCompleteTextBookingBreakEditor;
import com.caldalio.umabase.ui.scenes.bookingbreaks.WSSearchBookingBreakEditor2;
import com.caldalio.umabase.ui.util.BookingStateHelper;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.ByOrderBookingBrakeComparator;

import java.util.ArrayList;
import java.util.Arrays;

public class BookingBreaksScene2 extends Scene implements IBackCapableScene, View.OnClickListener, BookingProcessCallback {

	private final static String TAG_BTN_CONFIRM = "BBS.confirm";

	private Booking booking;
	/**
	 * Breaks of the current booking, sorted by order in the constructor; null or empty when there
	 * is nothing to fill, in which case no editors or confirm button are built.
	 */
	private BookingBreak[] bbs;
	/**
	 * One editor per entry of bbs, at the same index; every branch of the type selection creates
	 * one, so the sizes always match.
	 */
	private ArrayList<BookingBreakEditor> editors;
	/**
	 * Stops a second send while a request is in flight; setProcessingBooking mirrors it in the
	 * enabled state of btnConfirm.
	 */
	private boolean processingBooking = false;
	private ProgressDialog progressDialog;
	/**
	 * Only created when bbs is non-empty; setProcessingBooking dereferences it.
	 */
	private Button btnConfirm;

	public BookingBreaksScene2(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_std_bookingbreaks2, R.string.bbreaks_title, R.drawable.minilogo, 1, 0, true);

		LinearLayout bbreaksContainer = (LinearLayout) findViewById(R.id.bbreaks_container);

		this.booking = tuiController.getCurrentBooking();
		this.bbs = booking == null ? null : booking.getBookingBreaks();
		if (bbs != null && bbs.length > 0) {
			if (bbs.length > 1) {
				Arrays.sort(bbs, new ByOrderBookingBrakeComparator());
			}
			editors = new ArrayList<>(bbs.length);
			// Previously entered text values; only regex-type editors receive them.
			ArrayList<String> lastTextValues = tuiController.getBookingBreaksLastValues();
			boolean showTextBBreakUnknownError = false;
			for (BookingBreak bb : bbs) {
				TextView label = (TextView) tuiController.inflateView(R.layout.item_bbreaks_label2, bbreaksContainer, true);
				label.setText(_getTitle(bb));
				BookingBreakEditor editor = null;
				// The type checks run in this order: value list, autocomplete by web service, URL
				// filter search, regex text. Any other type falls back to a plain text editor
				// without last values and raises a single toast after the loop, however many
				// unknown breaks there are.
				if (bb.isTypeValueList()) {
					editor = new ValueListBookingBreakEditor2(tuiController, bb, bbreaksContainer);
				} else if (bb.isTypeTextAutocompleteByWS()) {
					editor = new WSAutoCompleteTextBookingBreakEditor(tuiController, bb, bbreaksContainer);
				} else if (bb.isTypeURLFilter()) {
					editor = new WSSearchBookingBreakEditor2(tuiController, bb, bbreaksContainer);
				} else if (bb.isTypeRegex()) {
					editor = new TextBookingBreakEditor2(tuiController, bb, bbreaksContainer, lastTextValues);
				} else {
					editor = new TextBookingBreakEditor2(tuiController, bb, bbreaksContainer, null);
					showTextBBreakUnknownError = true;
				}
				if (editor != null) {
					editors.add(editor);
				}
				// A separator follows every break, so the confirm button comes after the last
				// separator.
				tuiController.inflateView(R.layout.item_bbreaks_sep2, bbreaksContainer, true);
			}
			btnConfirm = (Button) tuiController.inflateView(R.layout.item_bbreaks_button2, bbreaksContainer, true);
			btnConfirm.setTag(TAG_BTN_CONFIRM);
			btnConfirm.setOnClickListener(this);
			// Labels the button from the selected product type: its external title and subtitle
			// when the title is set, otherwise an ASAP prompt (pickupTS 0) or a scheduled prompt
			// plus the product name, with the pickup date as subtitle. If no product type id
			// matches, the layout's default text stays.
			if (booking != null && booking.getProductTypes() != null && booking.getSelectedProductTypeId() > 0) {
				int ptypePos = _getSelectedPTypePos(booking.getProductTypes(), booking.getSelectedProductTypeId());
				if (ptypePos >= 0) {
					ProductType ptype = booking.getProductTypes()[ptypePos];
					if (StringUtils.isNoEmpty(ptype.getExternalBookingLabelTitle())) {
						btnConfirm.setText(FormUtils.buildTitleAndSubtitle(ptype.getExternalBookingLabelTitle(), ptype.getExternalBookingLabelSubtitle()));
					} else {
						String prompt = getString(booking.getPickupTS() == 0 ? R.string.bookingconfirm_request_asap : R.string.bookingconfirm_request_prog) + " " + ptype.getName();
						String date = BookingStateHelper.getPickpDateSubtitle(booking, getContext());
						btnConfirm.setText(FormUtils.buildTitleAndSubtitle(prompt, date));
					}
				}
			}
			if (showTextBBreakUnknownError) {
				tuiController.showToast(R.string.bbreaks_unkownBBreakTypes, true, 2);
			}
		}

	}

	/**
	 * Linear search for the first index whose id equals selectedId, stopping at the first match,
	 * or -1 if there is none; for ids {4, 7, 7} and selectedId 7 it returns 1.
	 */
	private int _getSelectedPTypePos(ProductType[] ptypes, long selectedId) {
		int result = -1;
		int pos = 0;
		while (result < 0 && pos < ptypes.length) {
			if (selectedId == ptypes[pos].getId()) {
				result = pos;
			}
			pos++;
		}
		return result;
	}

	/**
	 * A null title becomes an empty string, and mandatory breaks get " *" appended, so a mandatory
	 * "Cost center" shows as "Cost center *".
	 */
	private CharSequence _getTitle(BookingBreak bb) {
		String title = bb.getTitle();
		if (title == null) {
			title = "";
		}
		if (bb.isMandatory()) {
			title += " *";
		}
		return title;
	}

	@Override
	public boolean onBack() {
		tuiController.backToPrevState();
		return true;
	}

	@Override
	public void onClick(View view) {
		if (TAG_BTN_CONFIRM.equals(view.getTag())) {
			_validateAndConfirmBooking();
		}
	}

	private void _validateAndConfirmBooking() {
		BookingBreak[] currentBookingBreaks = _loadAndValidateValues();
		if (currentBookingBreaks != null) {
			_processBooking(currentBookingBreaks);
		}
	}

	/**
	 * Checks the breaks in order and stops at the first failure, so only one error is shown at a
	 * time. An empty mandatory value fails before the editor's own validateValue runs. Accepted
	 * values are set on clones rather than on bbs[i]. Returns null when any field fails.
	 */
	private BookingBreak[] _loadAndValidateValues() {
		BookingBreak[] result = new BookingBreak[bbs.length];

		// Collects regex-type values so they can be remembered as last values, but only when the
		// whole form passes.
		ArrayList<String> textValues = new ArrayList<>(6);

		for (int i = 0; i < bbs.length && result != null; i++) {
			BookingBreak bb = bbs[i];
			BookingBreakEditor ed = editors.get(i);

			boolean valid = false;
			String valueErrorStr = null;

			String value = ed.getSelectedValue();
			if (bb.isMandatory() && ValidationUtils.isEmpty(value)) {
				valueErrorStr = getString(R.string.bbreaks_error_mandatoryBB, bb.getTitle());
			} else {
				valueErrorStr = ed.validateValue();
				if (valueErrorStr == null) {
					valid = true;
				}
			}

			if (valid) {
				BookingBreak bbCopy = (BookingBreak)bb.clone();
				bbCopy.setValue(value);
				result[i] = bbCopy;
				if (bbCopy.isTypeRegex()) {
					textValues.add(value);
				}
			} else {
				// Error con el campo
				result = null;
				if (valueErrorStr != null) {
					tuiController.trackUsageValidationErrorEvent("BookingBreak - " + bb.getTitle());
					ed.setError(valueErrorStr);
					tuiController.showToast(valueErrorStr, true, 3);
				}
			}
		}

		// The last values are saved off the UI thread, and only for a fully valid form.
		if (result != null && textValues.size() > 0) {
			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {
					tuiController.addToBookingBreakLastValues(textValues);
				}
			});
		}

		return result;
	}

	/**
	 * A repeated tap while processingBooking is true does nothing. The flag is cleared only in
	 * onBookingError, so after a success the button stays disabled.
	 */
	private void _processBooking(final BookingBreak[] value) {
		if (!processingBooking) {
			setProcessingBooking(true);
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_sendingRequest));
			progressDialog.show();
			// The validated copies replace the booking's breaks before processBooking runs, so the
			// request carries the entered values.
			booking.setBookingBreaks(value);
			final BookingProcessCallback callback = this;
			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {
					tuiController.processBooking(callback, getContext());
				}
			});
		}
	}

	private void setProcessingBooking(boolean processing) {
		this.processingBooking = processing;
		btnConfirm.setEnabled(!processingBooking);
	}

	@Override
	public void onBookingOK() {
		// The callback may arrive on a background thread, so all view work is posted to the UI
		// thread.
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
	public void onBookingError(final String error) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Dismisses the dialog, then re-enables confirm so the user can correct the input
				// and retry.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				setProcessingBooking(false);
				tuiController.showToast(error, true, 3);
			}
		});
	}

	@Override
	public void close() {
		// Editors exist only when the booking had breaks, hence the null check.
		if (editors != null && editors.size() > 0) {
			for (BookingBreakEditor ed : editors) {
				ed.close();
			}
		}
	}
}
