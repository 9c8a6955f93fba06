/*
 * Common base for booking-break value editors: it holds the input view given at construction,
 * while subclasses supply the selected value, validation, error display and close.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.view.View;

public abstract class  BookingBreakEditor  {

	private View view;

	protected BookingBreakEditor(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public abstract void close();
	
	public abstract String getSelectedValue();

	public abstract String validateValue();
	
	public abstract void setError(String message);

}
