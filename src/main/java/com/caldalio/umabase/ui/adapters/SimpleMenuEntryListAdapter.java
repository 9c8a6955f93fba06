/*
 * Adapts a list of simple menu entries to rows with an icon, a title and a forward arrow. The
 * arrow is shown only for entries whose action opens another scene. Row ids come from each entry's
 * own id, not from its position.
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
import com.caldalio.umabase.ui.util.SimpleMenuEntry;

import java.util.List;

public class SimpleMenuEntryListAdapter extends BaseAdapter {

	private final Context context;
	private final List<SimpleMenuEntry> items;
	private final LayoutInflater inflater;

	/**
	 * These hold the views of whichever row was bound last and are overwritten on every getView
	 * call.
	 */
	private ImageView icon;
	private TextView title;
	private ImageView next;


	public SimpleMenuEntryListAdapter(Context context, List<SimpleMenuEntry> items) {
		super();
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null list yields zero rows, so the list never asks for an item.
		return items == null? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The id comes from the entry, so it stays with the entry even if the list order changes.
		return ((SimpleMenuEntry)getItem(position)).getItemId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v==null) v = inflater.inflate(R.layout.item_settings, parent, false);
		
		if (v != null){
			icon = (ImageView)v.findViewById(R.id.settingsitem_img_icon);
			title = (TextView)v.findViewById(R.id.settingsitem_txt_title);
			next = (ImageView)v.findViewById(R.id.settingsitem_img_next);
			
			SimpleMenuEntry item = items.get(position);
			// Every entry needs a valid icon resource id and title resource id, since both are
			// applied without a check.
			icon.setImageResource(item.getIconResId());
			title.setText(item.getTitleResId());
			if (item.isActionOpenAnotherScene()){
				next.setVisibility(View.VISIBLE);
			}else{
				next.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}

}
