/*
 * Builds the navigation-drawer row for one parking booking: a coloured strip, the parking name in
 * the state colour, start and end dates, and an optional payment-method label and icon. Dates come
 * from preformatted strings unless a time zone and both timestamps are present; in that case they
 * are reformatted in the booking's own zone. The icon comes from a remote-file cache and is
 * downloaded if absent, and tapping the row closes the drawer and opens the parking booking's
 * details.
 */
package com.caldalio.umabase.ui.navmenu;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.ParkingBookingStateHelper;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.FormatterUtils;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ActiveParkingBookingNavMenuAction extends CustomViewNavigationMenuAction {

	/**
	 * Unlike the taxi row, this booking is dereferenced without null checks, so it must be
	 * non-null.
	 */
	private final ParkingBooking booking;

	public ActiveParkingBookingNavMenuAction(TakseeUIController tuiController, ParkingBooking booking) {
		super(tuiController);
		this.booking = booking;
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.item_activeparkingbooking, container, false);
		View vLeftLine = v.findViewById(R.id.itemactivebooking_v_leftline);
		TextView txtStatus = (TextView) v.findViewById(R.id.itemactivebooking_txt_status);
		TextView txtInfo = (TextView) v.findViewById(R.id.itemactivebooking_txt_info);
		TextView txtPickup = (TextView) v.findViewById(R.id.itemactivebooking_txt_pickup);
		TextView txtDest = (TextView) v.findViewById(R.id.itemactivebooking_txt_dest);
		TextView txtPM = (TextView) v.findViewById(R.id.itemactivebooking_txt_pm);
		final ImageView imgPM = (ImageView) v.findViewById(R.id.itemactivebooking_img_pm);

		int stateColor = tuiController.getColor(ParkingBookingStateHelper.getParkingBookingColorId(booking));
		vLeftLine.setBackgroundColor(stateColor);

		// The status slot shows the parking name instead of a state text, and the info line is
		// left blank.
		txtStatus.setText(booking.getParkingName());
		txtStatus.setTextColor(stateColor);
		txtInfo.setText("");

		// These preformatted strings are the fallback when the timestamp path below is skipped or
		// fails.
		String strDateFrom = booking.getDateInitFormatted();
		String strDateTo = booking.getDateEndFormatted();
		// Reformatting runs only with a non-empty zone id and both timestamps greater than 0; a
		// timestamp of 0 or less keeps the preformatted text.
		if (StringUtils.isNoEmpty(booking.getTimeZone()) && booking.getDateInitTS() > 0 && booking.getDateEndTS() > 0) {
			try {
				// The calendar uses the booking's zone, not the device's. For example, a timestamp
				// stored in UTC is shown as the local time at the parking in that booking's zone.
				// A single calendar is reused for start and end.
				Calendar tmpCal = GregorianCalendar.getInstance(TimeZone.getTimeZone(booking.getTimeZone()));
				tmpCal.setTimeInMillis(booking.getDateInitTS());
				strDateFrom = FormatterUtils.formatPickupDate(tuiController.getContext(), tmpCal) + ", " + FormatterUtils.formatDateTimeHHMM(tmpCal);
				tmpCal.setTimeInMillis(booking.getDateEndTS());
				strDateTo = FormatterUtils.formatPickupDate(tuiController.getContext(), tmpCal) + ", " + FormatterUtils.formatDateTimeHHMM(tmpCal);
			} catch (Exception e) {
				Debug.e("Error formatting parking booking dates", e);
			}
		}
		txtPickup.setText(strDateFrom);
		txtDest.setText(strDateTo);

		// The payment label and icon follow the same rules as the taxi row: INVISIBLE when there
		// is no description, the cached bitmap set immediately, and a download that refreshes the
		// icon on the UI thread.
		if (ValidationUtils.isNoEmpty(booking.getPaymentMethodDescription())) {
			txtPM.setText(booking.getPaymentMethodDescription());
			txtPM.setVisibility(View.VISIBLE);
			final String paymentMethodIconURL = booking.getPaymentMethodIconURL();
			if (ValidationUtils.isNoEmpty(paymentMethodIconURL)) {
				final RemoteFilesCache cache = RemoteFilesCache.getInstance(tuiController.getContext());
				Bitmap cachedBitmap = cache.getCachedBitmapXXHD(paymentMethodIconURL, tuiController.getContext());
				imgPM.setImageBitmap(cachedBitmap);
				if (cachedBitmap == null) {
					cache.downloadFile(paymentMethodIconURL, new RemoteFileDownloadedCallback() {
						@Override
						public void onFileDownloadedOK(final String fileURL) {
							tuiController.runOnUIThread(new Runnable() {
								@Override
								public void run() {
									imgPM.setImageBitmap(cache.getCachedBitmapXXHD(fileURL, tuiController.getContext()));
								}
							});
						}
					}, tuiController.getContext());
				}
			} else {
				imgPM.setImageDrawable(null);
			}
		} else {
			imgPM.setImageDrawable(null);
			txtPM.setText("");
			txtPM.setVisibility(View.INVISIBLE);
		}
		v.setClickable(true);
		// The tap closes the drawer before navigating to the parking booking's details.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tuiController.closeNavMenu();
				tuiController.gotoParkingBookingDetails(booking);
			}
		});

		return v;
	}

}
