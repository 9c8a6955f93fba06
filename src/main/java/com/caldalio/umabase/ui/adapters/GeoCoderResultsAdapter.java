/*
 * Shows geocoder entries as single text rows. The base adapter fills the text view, using each
 * entry's toString, and this class adds a left-hand icon chosen from the entry's place flags.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.GeoCoderResultEntry;

import java.util.List;

public class GeoCoderResultsAdapter extends ArrayAdapter<GeoCoderResultEntry> {
	public GeoCoderResultsAdapter(Context context, List<GeoCoderResultEntry> resultsList) {
		super(context, R.layout.item_geocoderresultentry, R.id.geocoderresultentry_txt, resultsList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if(view!=null){
			TextView tv = (TextView)view.findViewById(R.id.geocoderresultentry_txt);
			GeoCoderResultEntry ge = getItem(position);
			// Default icon for null entries and entries with none of the flags. The checks below
			// run in priority order, so an entry flagged both airport and train gets the airport
			// icon.
			int iconId = R.drawable.ic_search;
			if(ge!=null){
				if(ge.isAirport())
					iconId = R.drawable.ic_airport;
				else if(ge.isTrainStation())
					iconId = R.drawable.ic_train;
				else if(ge.isSubwayStation())
					iconId = R.drawable.ic_subway;
				else if(ge.isBusStation())
					iconId = R.drawable.ic_bus;
				else if(ge.isEstablishment())
					iconId = R.drawable.ic_establisment;
			}
			// Zeros for the top, right and bottom slots clear any drawables a recycled view
			// carried there.
			tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		}
		return view;
	}

}
