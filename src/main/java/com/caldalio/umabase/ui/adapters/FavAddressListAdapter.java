/*
 * Shows favorite addresses from the array given to the base adapter, each row holding the alias as
 * title, the address below it and a delete icon. Rows are inflated and recycled here instead of by
 * the base class, and the delete click hands the row's address to the scene's _deleteFav.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.FavAddress;
import com.caldalio.umabase.ui.scenes.FavAddressesScene2;

public class FavAddressListAdapter extends ArrayAdapter<FavAddress> implements ListAdapter {
	private final FavAddressesScene2 callback;
	private final int itemLayout;
	private final LayoutInflater inflater;
	
	public FavAddressListAdapter(Context ctx, FavAddress[] items, FavAddressesScene2 callback) {
		super(ctx, R.layout.item_favaddress, items);
		this.callback=callback;
		itemLayout=R.layout.item_favaddress;
		inflater= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view==null)
			view=inflater.inflate(itemLayout,parent, false);
		if(view!=null){
			// Final so the click listener below can capture it; a new listener per bind keeps a
			// recycled row tied to the address it now shows.
			final FavAddress entry = getItem(position);
			final TextView title = (TextView)view.findViewById(R.id.itemfavaddress_txt_title);
			TextView address = (TextView)view.findViewById(R.id.itemfavaddress_txt_address);
			ImageView delete = (ImageView)view.findViewById(R.id.itemfavaddress_img_delete);
			
			title.setText(entry.getAlias());
			address.setText(entry.getAddress());
			
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback._deleteFav(entry);
				}
			});
		}
		return view;
	}
}
