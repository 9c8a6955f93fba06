/*
 * Feeds a list view with searchable values, each row showing a label, an optional section header
 * and a divider. Rows are grouped by whether the value came from the server. A header appears
 * wherever that flag changes from the previous row. Rows that are not server results get a delete
 * icon, and its click hands the entry back to the owning editor through _deleteEntry.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.util.BookingBreakSearchableValue;

public class BookingBreakSearchableValueSelectionAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;
	private BookingBreakSearchableValue[] items;
	private AbstractWSSearchBookingBreakEditor editor;
	/**
	 * Passed to _deleteEntry as its isRecent argument, and can be changed later through
	 * setStaticList.
	 */
	private boolean staticList;

	public BookingBreakSearchableValueSelectionAdapter(Context context,
			BookingBreakSearchableValue[] values,
			AbstractWSSearchBookingBreakEditor editor, boolean staticList) {
		this.context = context;
		this.items = values;
		this.editor = editor;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.staticList = staticList;
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so after setList(null) no rows are requested.
		return items == null ? 0 : items.length;
	}

	@Override
	public BookingBreakSearchableValue getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	/**
	 * Keeps the given array itself rather than a copy, then asks the list to redraw.
	 */
	public void setList(BookingBreakSearchableValue[] values) {
		items = values;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may carry state from another position, so each visibility below is set in
		// both branches.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_bbreaksearchablevalue, parent, false);
		}
		
		if (convertView != null) {
			BookingBreakSearchableValue item = getItem(position);

			int header = getHeader(position, item);

			TextView txtSeparator = (TextView) convertView
					.findViewById(R.id.bbsearchableitem_txt_separator);
			TextView txtLabel = (TextView) convertView
					.findViewById(R.id.bbsearchableitem_txt_name);
			ImageView imgDelete = (ImageView) convertView
					.findViewById(R.id.bbsearchableitem_img_delete);

			if (header != 0) {
				txtSeparator.setText(context.getString(header).toUpperCase());
				txtSeparator.setVisibility(View.VISIBLE);
			} else
				txtSeparator.setVisibility(View.GONE);

			View viewSeparator = convertView
					.findViewById(R.id.bbsearchableitem_v_separator);

			// The divider under a row is hidden when the next row starts a new section (its header
			// is non-zero), and always on the last row.
			if (position < getCount() - 1) {

				int nextHeader = getHeader(position + 1,
						getItem(position + 1));
				if (nextHeader != 0) {
					viewSeparator.setVisibility(View.GONE);
				} else {
					viewSeparator.setVisibility(View.VISIBLE);
				}
			} else
				viewSeparator.setVisibility(View.GONE);

			// Server results cannot be deleted. Other rows get a new listener bound to this item
			// on every draw, replacing any listener left from a recycled row.
			if (item.isResultFromServer()) {
				txtLabel.setText(item.getLabel());
				imgDelete.setVisibility(View.GONE);

			} else {
				String s = item.getLabel();
				txtLabel.setText(s);
				imgDelete.setVisibility(View.VISIBLE);
				imgDelete.setOnClickListener(new OnDeleteClickListener(item));
			}
		}

		return convertView;
	}

	/**
	 * Returns a string resource id, or 0 for no header. Example: server flags [false, false, true]
	 * give recently-used at 0, nothing at 1 and search-results at 2.
	 */
	private int getHeader(int position, BookingBreakSearchableValue item) {
		int res = 0;

		if (position == 0
				|| (position > 0 && item.isResultFromServer() != getItem(
						position - 1).isResultFromServer())) {
			if (item.isResultFromServer()) {
				res = R.string.bbreakvaluesearch_header_searchresults;
			} else {
				res = R.string.bbreakvaluesearch_header_recentlyused;
			}
		}

		return res;
	}
	
	public class OnDeleteClickListener implements View.OnClickListener {

		private BookingBreakSearchableValue entry;

		public OnDeleteClickListener(BookingBreakSearchableValue entry) {
			this.entry = entry;

		}

		@Override
		public void onClick(View view) {
			editor._deleteEntry(entry, isStaticList());
		}

	}

	public void setStaticList(boolean staticList) {
		this.staticList = staticList;
	}
	public boolean isStaticList() {
		return staticList;
	}
}
