/*
 * Builds the navigation-drawer row for one taxi booking: a coloured state strip and status text,
 * the booking's display time, the pickup and destination descriptions, and an optional
 * payment-method label with its icon. Views are inflated fresh on every call, and the icon is
 * filled from a remote-file cache, with a download when it is missing. Tapping the row closes the
 * drawer and opens that booking's details.
 */
package com.caldalio.umabase.ui.navmenu;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.BookingStateHelper;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.ValidationUtils;

public class ActiveBookingNavMenuAction extends CustomViewNavigationMenuAction {

	/**
	 * Booking shown by this row; it may be null, and every field read below checks for that.
	 */
	private final Booking booking;

	public ActiveBookingNavMenuAction(TakseeUIController tuiController, Booking booking) {
		super(tuiController);
		this.booking = booking;
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.item_activebooking, container, false);
		View vLeftLine = v.findViewById(R.id.itemactivebooking_v_leftline);
		TextView txtStatus = (TextView) v.findViewById(R.id.itemactivebooking_txt_status);
		TextView txtInfo = (TextView) v.findViewById(R.id.itemactivebooking_txt_info);
		TextView txtPickup = (TextView) v.findViewById(R.id.itemactivebooking_txt_pickup);
		TextView txtDest = (TextView) v.findViewById(R.id.itemactivebooking_txt_dest);
		TextView txtPM = (TextView) v.findViewById(R.id.itemactivebooking_txt_pm);
		final ImageView imgPM = (ImageView) v.findViewById(R.id.itemactivebooking_img_pm);

		// The colour is resolved before the null check, so BookingStateHelper receives the booking
		// even when it is null. The same colour is used for the left strip and the status text.
		int stateColor = tuiController.getColor(BookingStateHelper.getBookingColorId(booking));
		vLeftLine.setBackgroundColor(stateColor);
		if (booking != null) {
			txtStatus.setText(BookingStateHelper.getBookingDisplayState(tuiController.getContext(), booking, true));
			txtInfo.setText(BookingStateHelper.getBookingDisplayTime(tuiController.getContext(), booking));
		} else {
			txtStatus.setText("");
			txtInfo.setText("");
		}
		txtStatus.setTextColor(stateColor);

		// The pickup needs only a non-null location, while the destination below also needs a
		// non-null description; either way, a missing value shows " - ".
		if (booking != null && booking.getPickup() != null) {
			txtPickup.setText(booking.getPickup().getDesc());
		} else {
			txtPickup.setText(" - ");
		}

		if (booking != null && booking.getDestination() != null && booking.getDestination().getDesc() != null) {
			txtDest.setText(booking.getDestination().getDesc());
		} else {
			txtDest.setText(" - ");
		}

		// The payment label and icon appear only when the description is non-empty. Otherwise the
		// icon is cleared and the label is made INVISIBLE rather than GONE, so the row keeps its
		// layout space.
		if (booking != null && ValidationUtils.isNoEmpty(booking.getPaymentMethodDescription())) {
			txtPM.setText(booking.getPaymentMethodDescription());
			txtPM.setVisibility(View.VISIBLE);
			final String paymentMethodIconURL = booking.getPaymentMethodIconURL();
			if (ValidationUtils.isNoEmpty(paymentMethodIconURL)) {
				final RemoteFilesCache cache = RemoteFilesCache.getInstance(tuiController.getContext());
				Bitmap cachedBitmap = cache.getCachedBitmapXXHD(paymentMethodIconURL, tuiController.getContext());
				// The cached result is set even when it is null, which leaves the icon empty until
				// the download finishes.
				imgPM.setImageBitmap(cachedBitmap);
				if (cachedBitmap == null) {
					// On download success the bitmap is read back from the cache by the returned
					// URL and set on the UI thread, because the callback may arrive on another
					// thread.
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
		// The booking was captured at build time, so a tap opens that booking even if the data
		// changes later.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tuiController.closeNavMenu();
				tuiController.gotoBookingDetails(booking);
			}
		});

		return v;
	}

}
