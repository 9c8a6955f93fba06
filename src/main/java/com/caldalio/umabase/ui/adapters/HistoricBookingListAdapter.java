/*
 * Supplies rows for a list of past bookings, filling each row with pickup, destination, pickup
 * time, status, price and payment method. All of getCount, getItem and getView read one booking
 * array, which setContent replaces before asking the list to redraw. Rows come from the
 * historic-booking layout, or a recycled row is reused. Payment-method icons are read from the
 * shared remote files cache. When an icon is missing, a download is started, and on success
 * notifyDataSetChanged is posted to the UI thread so getView runs again and looks the icon up once
 * more.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.StdHistoricBookingsScene;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.ValidationUtils;

public class HistoricBookingListAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * A null array is allowed and means an empty list: getCount then returns 0, so getItem and
	 * getView are never asked for a row.
	 */
	private Booking[] array = null;
	private StdHistoricBookingsScene listScene;
	private LayoutInflater inflater;

	private final TakseeUIController tuiController;
	
	public HistoricBookingListAdapter(Context context, Booking[] items, StdHistoricBookingsScene listScene, TakseeUIController tuiController) {
		super();
		this.context = context;
		this.array = items;
		this.listScene = listScene;
		// The inflater is fetched once here and reused for every new row in getView.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tuiController = tuiController;
	}

	public int getCount() {
		return array == null? 0 : array.length;
	}

	public Booking getItem(int position) {
		// The position is not range-checked; callers must pass an index below getCount.
		return (array == null? null : array[position]);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the array order and change when setContent
		// installs a different array.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row still shows the previous booking, which is why every field below is
		// written on every branch, including empty text and null images.
		if (v==null) v = inflater.inflate(R.layout.item_historicbooking, parent, false);

		final Booking entry = getItem(position);

		TextView txtStatus = (TextView)v.findViewById(R.id.itemhistbooking_txt_status);
		TextView txtPickup = (TextView)v.findViewById(R.id.itemhistbooking_txt_pickup);
		TextView txtDest = (TextView)v.findViewById(R.id.itemhistbooking_txt_dest);
		TextView txtDate = (TextView)v.findViewById(R.id.itemhistbooking_txt_date);
		TextView txtPrice = (TextView)v.findViewById(R.id.itemhistbooking_txt_price);
		TextView txtPm = (TextView)v.findViewById(R.id.itemhistbooking_txt_pm);
		ImageView imgPm = (ImageView)v.findViewById(R.id.itemhistbooking_img_pm);
		
		// Pickup
		txtPickup.setText(entry.getPickup().getDesc());
		
		// Destination
		if (entry.getDestination() != null){
			txtDest.setText(entry.getDestination().getDesc());
		} else {
			// A booking without a destination shows a fixed resource string instead of leaving the
			// old text.
			txtDest.setText(R.string.bookingstate_noDestination);
		}
		// Date
		if (entry.getFormattedPickupTime() != null){
			txtDate.setText(entry.getFormattedPickupTime());
		} else {
			txtDate.setText("");
		}
		
		// Status (3 = cancelled)
		if (entry.getState() == Booking.STATE_CANCELLED){
			txtStatus.setText(R.string.bookingdetails_state_cancelled2);
			txtStatus.setTextColor(context.getResources().getColor(R.color.historicbooking_status_cancelled));
			txtPrice.setTextColor(context.getResources().getColor(R.color.historicbooking_status_cancelled));
		}else{
			txtStatus.setText(R.string.bookingdetails_state_done2);
			txtStatus.setTextColor(context.getResources().getColor(R.color.historicbooking_status_finished));
			txtPrice.setTextColor(context.getResources().getColor(R.color.historicbooking_status_finished));
		}
		
		// Price
		if (entry.getPriceStr() != null){
			txtPrice.setText(entry.getPriceStr());
		} else {
			txtPrice.setText("");
		}
		
		// PM
		if (ValidationUtils.isNoEmpty(entry.getPaymentMethodDescription())){
			txtPm.setText(entry.getPaymentMethodDescription());
			txtPm.setVisibility(View.VISIBLE);
			
			final String iconURL = entry.getPaymentMethodIconURL();
			if (ValidationUtils.isNoEmpty(iconURL)){
				RemoteFilesCache cache = RemoteFilesCache.getInstance(context);
				Bitmap icon = cache.getCachedBitmapXXHD(iconURL, context);
				// The bitmap is set even when it is null, which clears any icon left over from a
				// recycled row.
				imgPm.setImageBitmap(icon);
				if (icon == null){
					// The download callback wraps the refresh in runOnUIThread, so the list is
					// refreshed on the UI thread whichever thread reports the finished file.
					cache.downloadFile(iconURL, new RemoteFileDownloadedCallback() {
						
						@Override
						public void onFileDownloadedOK(final String filePath) {
							tuiController.runOnUIThread(new Runnable() {								
								@Override
								public void run() {
									// The refresh rebinds the visible rows, and each rebind asks
									// the cache for the icon again.
									notifyDataSetChanged();
								}
							});
						}
					}, context);
				}
			} else {
				imgPm.setImageDrawable(null);
			}
		} else {
			imgPm.setImageDrawable(null);
			txtPm.setText("");
			txtPm.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}


	public void setContent(Booking[] data) {
		// Passing null empties the list, since getCount treats a null array as zero rows.
		this.array = data;
		notifyDataSetChanged();
	}
	
}
