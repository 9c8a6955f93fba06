/*
 * Base for editors that also act as click, editor-action, text-change and list-item listener, so
 * one object can drive a search field and its result list.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.caldalio.umabase.model.util.BookingBreakSearchableValue;

public abstract class AbstractWSSearchBookingBreakEditor extends BookingBreakEditor implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener {

	public AbstractWSSearchBookingBreakEditor(View view) {
		super(view);
	}

	/**
	 * Called by the selection adapter's delete icon, with the adapter's static-list flag passed as
	 * isRecent.
	 */
	public abstract void _deleteEntry(BookingBreakSearchableValue entry, boolean isRecent);
}
