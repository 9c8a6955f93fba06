/*
 * Spinner adapter over NamedObject values whose drop-down rows show the wrapped object's text and
 * get extra padding.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.util.NamedObject;

/**
 * An implementation of ArrayAdapter<NamedObject>, useful when your Spinner is a List of objects 
 * that have a .toString() method with custom implementation. */
public class NamedObjectArraySpinnerAdapter extends ArrayAdapter<NamedObject> implements SpinnerAdapter {

	public NamedObjectArraySpinnerAdapter(Context context, int textViewResourceId, NamedObject[] objects) {
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// This is checked before super.getView, because afterwards the row always exists and a
		// recycled row could not be told apart from a new one.
		boolean newView = convertView == null;
		
		// The drop-down reuses the closed-spinner row built by getView, so both use the same
		// layout resource.
		TextView view = (TextView)super.getView(position, convertView, parent);
		
		NamedObject item = getItem(position);
		// This overwrites the text that ArrayAdapter set from the NamedObject itself with the
		// wrapped object's toString.
		view.setText(item.getObject().toString());
		
		if (newView){
			Resources r = view.getContext().getResources();
			// Padding of 8 dp left, 13 top, 4 right and 13 bottom is converted to pixels. It is
			// applied only to new rows, since recycled rows already carry it.
			view.setPadding((int)SceneUtils.dp2px(r, 8), 
					(int)SceneUtils.dp2px(r, 13), 
					(int)SceneUtils.dp2px(r, 4), 
					(int)SceneUtils.dp2px(r, 13));	
		}
		
		return view;
	}
	
}
