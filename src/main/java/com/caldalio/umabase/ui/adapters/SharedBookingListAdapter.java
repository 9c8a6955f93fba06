/*
 * Lists bookings shared with the user, showing pickup, destination and a pickup date and time
 * taken in the server's timezone. Call and email buttons are enabled only when the passenger's
 * phone or email is non-empty. Both act through the UI controller: one dials the number, the other
 * sends the share-request email for the booking.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.Debug;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SharedBookingListAdapter extends BaseAdapter {

	private TakseeUIController tuiController;
	/**
	 * A null array is treated as an empty list by getCount.
	 */
	private Booking[] array = null;
	private LayoutInflater inflater;

	public SharedBookingListAdapter(TakseeUIController tuiController, Booking[] items) {
		super();
		this.tuiController = tuiController;
		this.array = items;
		inflater = (LayoutInflater)tuiController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return array == null? 0 : array.length;
	}

	@Override
	public Booking getItem(int position) {
		return (array == null? null : array[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused, so each button's enabled state and each text field is written
		// on every bind.
		if (v==null) v = inflater.inflate(R.layout.item_sharedbooking, parent, false);

		final Booking entry = getItem(position);

		TextView txtPickup = (TextView)v.findViewById(R.id.itemsharedbooking_txt_pickup);
		TextView txtDest = (TextView)v.findViewById(R.id.itemsharedbooking_txt_dest);
		TextView txtWhen = (TextView)v.findViewById(R.id.itemsharedbooking_txt_when);
		
		Button btnCall = (Button)v.findViewById(R.id.itemsharedbooking_btn_call);
		Button btnEmail = (Button)v.findViewById(R.id.itemsharedbooking_btn_email);

		// Both null and an empty string disable the call button.
		if (entry.getPhoneNumberPassenger() != null && entry.getPhoneNumberPassenger().length() > 0){
			btnCall.setEnabled(true);
			btnCall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Any exception from dialing is caught and logged, so a failed dial does not
					// end the click handler abnormally.
					try {
						tuiController.dialPhone(entry.getPhoneNumberPassenger());
					} catch (Exception e) {
						Debug.e("Error dialing phone number");
					}
				}
			});
		}else{
			btnCall.setEnabled(false);
		}

		if (entry.getPassengerEmail() != null && entry.getPassengerEmail().length() > 0){
			btnEmail.setEnabled(true);
			btnEmail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tuiController.sendShareRequestEmail(entry);
				}
			});	
		}else{
			btnEmail.setEnabled(false);
		}
		
		// A missing pickup or pickup description gives empty text, so a recycled row's old address
		// is cleared.
		if (entry.getPickup() != null && entry.getPickup().getDesc() != null){
			txtPickup.setText(entry.getPickup().getDesc());
		}else{
			txtPickup.setText("");
		}
		
		if (entry.getDestination() != null && entry.getDestination().getDesc() != null){
			txtDest.setVisibility(View.VISIBLE);
			txtDest.setText(entry.getDestination().getDesc());
		}else{
			// The destination is hidden rather than cleared, so INVISIBLE keeps the row height the
			// same as rows that have one.
			txtDest.setVisibility(View.INVISIBLE);
		}
		
		txtWhen.setText(_getBookingDisplayPickupDatetime(entry));

		return v;
	}
	
	/**
	 * Builds the display text from the booking's server timestamp and timezone. The date part uses
	 * a pattern read from a string resource, and the time part is always 24-hour, so 9:05 pm
	 * appears as 21:05.
	 */
	private String _getBookingDisplayPickupDatetime(Booking b){
		// The calendar is set to the booking's server timezone, so the shown time is that zone's
		// local time, not the device's.
		Calendar c = GregorianCalendar.getInstance(b.getServerPickupTimezone());
		c.setTimeInMillis(b.getServerPickupTS());
		
		String dayStr = String.format(
				tuiController.getString(R.string.common_dateformat_date_long), 
				c);

		String timeStr = String.format("%1$tH:%1$tM", 
				c);
		return dayStr + " " + timeStr;
	}

}
