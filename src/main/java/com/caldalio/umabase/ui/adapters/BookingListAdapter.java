/*
 * Lists bookings with the pickup description, a formatted pickup time, a payment label and a state
 * icon whose colour comes from the booking's state code. Headers assume alive bookings come before
 * the rest: [alive, alive, done, done] gets the alive header at row 0 and the not-alive header at
 * row 2. Each row's repeat button hands its booking to the scene. remove and setContent replace
 * the backing array and notify the list so rows rebind.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.PaymentMethods;
import com.caldalio.umabase.ui.scenes.StdBookingListScene;
import com.caldalio.umabase.util.StringUtils;

public class BookingListAdapter extends BaseAdapter {
	private Booking[] array;
	private LayoutInflater inflater;
	private Context context;
	private StdBookingListScene listScene;
	
	public BookingListAdapter(Context ctx, Booking[] array, StdBookingListScene listScene) {
		super();
		this.context=ctx;
		this.array=array;
		this.listScene=listScene;
		this.inflater= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return (this.array==null)?0:this.array.length;
	}

	@Override
	public Booking getItem(int position) {
		// With no array this returns null; getCount is then 0, so the list does not ask for rows.
		return (this.array==null)?null:this.array[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view==null)
			view=inflater.inflate(R.layout.item_booking,parent, false);
		Booking e = this.getItem(position);
		TextView txtHeader = (TextView) view.findViewById(R.id.bookingitem_txt_header);
		TextView txtDesc = (TextView)view.findViewById(R.id.bookingitem_txt_desc);
		TextView txtWhen = (TextView)view.findViewById(R.id.bookingitem_txt_when);
		TextView txtPM = (TextView)view.findViewById(R.id.bookingitem_txt_pm);
		ImageView icon = (ImageView)view.findViewById(R.id.bookingitem_img_icon);
		ImageView imgRepeat = (ImageView)view.findViewById(R.id.bookingitem_img_repeat);
		
		// Rebuilt per bind so a recycled row repeats the booking it currently shows.
		imgRepeat.setOnClickListener(new OnRepeatClickListener(e));

		int headerRsId = getHeader(position, e);
		if(headerRsId!=0){
			txtHeader.setText(headerRsId);
			txtHeader.setVisibility(View.VISIBLE);
		}
		else{
			txtHeader.setVisibility(View.GONE);
		}
		
		if(e.getPickup()!=null)
			txtDesc.setText(e.getPickup().getDesc());
		else 
			txtDesc.setText("");

		// A dash stands in for a missing pickup time.
		if(e.getFormattedPickupTime()!=null)
			txtWhen.setText(e.getFormattedPickupTime());
		else
			txtWhen.setText("-");

		txtPM.setText(PaymentMethods.getPMName(this.context, e.getPaymentMethod()));
		if(e.getAuthorization()!=null){
			// With an authorization, the label becomes the alias (passed through StringUtils.trim
			// with 19), a dash, then the payment method name already set.
			txtPM.setText(StringUtils.trim(e.getAuthorization().getAlias(), 19)+" - "+txtPM.getText());
		}

		// Status icon
		int stateIcon = R.drawable.ic_bookingstate_grey;
		// State 2 is green and 3 is red. State 1 is green once committed or trackable, otherwise
		// blue. Any other code keeps the grey default.
		switch(e.getState()){
		case 2:
			stateIcon = R.drawable.ic_bookingstate_green;
			break;
		case 3:
			stateIcon = R.drawable.ic_bookingstate_red;
			break;
		case 1:
			if(e.isCommitted() || e.isTrackingAvailable())
				stateIcon = R.drawable.ic_bookingstate_green;
			else
				stateIcon = R.drawable.ic_bookingstate_blue;
			break;
		}
		icon.setImageResource(stateIcon);
		
		return view;
	}

	/**
	 * An alive booking gets a header only at row 0. A not-alive booking gets one at row 0 or right
	 * after an alive row, so unsorted input repeats headers.
	 */
	private int getHeader(int position, Booking b){
		if(b.isAlive()){
			if(position==0)
				return R.string.bookinglist_header_alive;
		}
		else{
			if(position==0 || this.getItem(position-1).isAlive())
				return R.string.bookinglist_header_notalive;
		}
		return 0;
	}
	
	/**
	 * Copies every element except the one at index, shifting later ones down. Length 4 and index 1
	 * keeps old 0, 2, 3 as new 0, 1, 2. The array must be non-null and index within range.
	 */
	public void remove(int index){
		Booking[] newArray = new Booking[this.array.length-1];
		for(int o=0; o<this.array.length; o++ ){
			if(o<index){
				newArray[o]=this.array[o];
			}
			else if(o>index){
				newArray[o-1]=this.array[o];
			}
		}
		this.array=newArray;
		super.notifyDataSetChanged();
	}
	
	/**
	 * Swaps in the caller's array reference; null shows an empty list.
	 */
	public void setContent(Booking[] array){
		this.array=array;
		super.notifyDataSetChanged();
	}
	
	public class OnRepeatClickListener implements View.OnClickListener{
		private Booking entry;
		public OnRepeatClickListener(Booking entry) {
			this.entry=entry;
		}
		
		@Override
		public void onClick(View v) {
			// The scene receives the booking together with a fixed label naming this list as the
			// source.
			listScene.repeatBooking(entry, "a-Booking list action");
		}
		
	}
}
