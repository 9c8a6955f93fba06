/*
 * Shows a booking break's fixed values in a spinner with an empty choice kept first, and returns
 * the chosen string. It does no validation and shows no errors.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.util.ValidationUtils;

public class ValueListBookingBreakEditor extends BookingBreakEditor {

	private Spinner spn;
	
	public ValueListBookingBreakEditor(BookingBreak bbreak, Context ctx) {
		super(_buildSpinner(bbreak, ctx));
		spn = (Spinner) getView();
	}
	
	private static Spinner _buildSpinner(BookingBreak bbreak, Context ctx) {
		Spinner res = new Spinner(ctx);
		
		String[] values = _buildOptions(bbreak.getValuesList());
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.item_spinner_dark, values);
		adapter.setDropDownViewResource(R.layout.item_spinner_dark_dropdown);
		
		res.setAdapter(adapter);
		
		return res;
	}
	
	/**
	 * Makes the options start with an empty entry. Null or empty input gives [""], and ["A","B"]
	 * gives ["","A","B"]. A list whose first entry already counts as empty under
	 * ValidationUtils.isEmpty is kept as is.
	 */
	private static String[] _buildOptions(String[] values) {
		String[] res = values;
		
		if(res==null || res.length==0)
			res = new String[] { "" };
		
		if(ValidationUtils.isEmpty(res[0])==false){
			String[] res2 = new String[res.length + 1];
			res2[0] = "";
			System.arraycopy(res, 0, res2, 1, res.length);
			res = res2;
		}
		
		return res;
	}

	@Override
	public void close() {

	}

	@Override
	public void setError(String msg) {
		
	}

	@Override
	public String validateValue() {
		return null;
	}

	@Override
	public String getSelectedValue() {
		return (String) spn.getSelectedItem();
	}

}
