/*
 * Renders payment-method descriptors as rows with a name, an icon and an optional delete button
 * that hands the descriptor to the payment-methods scene. Every row uses one layout: the separator
 * text is hidden, and a divider line is drawn after every row except the last. A private helper
 * picks a group header string for a position by comparing an entry with the one before it. It
 * yields an authorizations header, a cards header, a pay-in-cab header, or 0 for none.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.util.PaymentMethodDescriptor;
import com.caldalio.umabase.ui.scenes.StdPaymentMethodsScene;

public class PaymentMethodListAdapter extends ArrayAdapter<PaymentMethodDescriptor> {

	private final StdPaymentMethodsScene pmScene;
	/**
	 * Deletion needs this flag and the entry's own canBeDeleted to both be true.
	 */
	private final boolean enableDeletePMs;
	private int itemLayout;
	private LayoutInflater inflater;
	
	/**
	 * Loaded once from a string resource when the adapter is built.
	 */
	private String payInTaxi;

	public PaymentMethodListAdapter(Context context, PaymentMethodDescriptor[] items, StdPaymentMethodsScene pmScene, boolean enableDeletePMs) {
		super(context, R.layout.item_paymentmethod_withheader, items);
		this.pmScene = pmScene;
		this.enableDeletePMs = enableDeletePMs;
		this.itemLayout = R.layout.item_paymentmethod_withheader;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.payInTaxi = getContext().getString(R.string.paymentmethods_payInTaxiSubtitle);
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v==null) v = inflater.inflate(itemLayout, parent, false);

		if (v != null){ 		
			final PaymentMethodDescriptor entry = getItem(position);
			
			TextView txtSep = (TextView)v.findViewById(R.id.pmlistitem_txt_separator);
			// The separator label is hidden on every row, whatever the position.
			txtSep.setVisibility(View.GONE);
			
			View vSep = v.findViewById(R.id.pmlistitem_v_separator);
			
			// With 3 items, rows 0 and 1 show the divider and row 2, the last, does not.
			if (position < getCount()-1){
				vSep.setVisibility(View.VISIBLE);
			}else{
				vSep.setVisibility(View.GONE);
			}
			
			TextView txtLine1 = (TextView)v.findViewById(R.id.pmlistitem_txt_name);
			ImageView imgIcon = (ImageView)v.findViewById(R.id.pmlistitem_img_icon);
			ImageView imgDelete = (ImageView)v.findViewById(R.id.pmlistitem_img_delete);

			txtLine1.setText(entry.getName());
			
			// An icon id of 0 means no resource, so the image is cleared instead of keeping a
			// recycled row's icon.
			if (entry.getIcon() != 0){
				imgIcon.setImageResource(entry.getIcon());
			} else {
				imgIcon.setImageDrawable(null);
			}
			
			// Payment method deletion
			if (enableDeletePMs && entry.canBeDeleted()){
				imgDelete.setVisibility(View.VISIBLE);

				// The listener is set again on every bind, so a recycled row deletes its current
				// entry and not the one it showed before.
				imgDelete.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						pmScene._deleteCard(entry);
					}
				});
			} else {
				// INVISIBLE keeps the button's space, so names line up whether or not a row can be
				// deleted.
				imgDelete.setVisibility(View.INVISIBLE);
			}
		}
		
		return v;
	}

	/**
	 * Returns a specific PaymentMethod's header etiquette if it must be selected as part of a group. */
	private int getHeader(int position, PaymentMethodDescriptor entry){
		if ( (position == 0 && entry.getAuthorization() != null ) ||
				(position > 0 && 
						(entry.getAuthorization() != null && getItem(position-1).getAuthorization() == null ) )
				){
			// First authorization
			return R.string.paymentmethods_authorizationsTitle;
		} else if ( (position == 0 && entry.getCreditCard() != null ) ||
				(position > 0 && 
						(entry.getCreditCard() != null && getItem(position-1).getCreditCard() == null ) )
				){
			// First card
			return R.string.paymentmethods_cardsTitle;
		} else {
			// PayInTaxi: Show only in the first one
			if (position != 0){
				if (position > 0){
					if ((entry.getCreditCard() == null && entry.getAuthorization() == null) &&
							(getItem(position-1).getCreditCard() != null || getItem(position-1).getAuthorization()!=null )){
						// First wayToPay
						return R.string.paymentmethods_payInCabTitle;	
					}
				}
				return 0;
			} else {
				return R.string.paymentmethods_payInCabTitle;	
			}
		}
	}

}
