/*
 * Inflates a spinner into the given parent, listing a booking break's fixed values behind a
 * leading empty choice. It preselects the break's default value when that value appears in the
 * list, and returns the selected string. Validation and error display do nothing.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.Arrays;

public class ValueListBookingBreakEditor2 extends BookingBreakEditor {

	private Spinner spn;
	
	public ValueListBookingBreakEditor2(TakseeUIController controller, BookingBreak bbreak, ViewGroup parent) {
		super(_buildSpinner(bbreak, controller, parent));
		spn = (Spinner) getView();
	}
	
	private static Spinner _buildSpinner(BookingBreak bbreak, TakseeUIController controller, ViewGroup parent) {
		Spinner res = (Spinner) controller.inflateView(R.layout.item_bbreaks_spinner2, parent, true);
		
		String[] values = _buildOptions(bbreak.getValuesList());
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(controller.getContext(), R.layout.item_spinner_dark, values);
		adapter.setDropDownViewResource(R.layout.item_spinner_dark_dropdown);
		
		res.setAdapter(adapter);
		
		// After _buildOptions, values always has at least one entry. indexOf uses equals, so the
		// default must match an option exactly. With no match, no selection is set here and the
		// spinner keeps its initial choice.
		if(StringUtils.isNoEmpty(bbreak.getDefaultValue()) && values.length > 0) {
			
			int defaultIndex = Arrays.asList(values).indexOf(bbreak.getDefaultValue());
			if(defaultIndex >= 0){
				res.setSelection(defaultIndex);
			}
		}
		
		return res;
	}
	
	/**
	 * Same padding as the non-inflated editor: ["X","Y"] becomes ["","X","Y"], so a default of "X"
	 * is selected at index 1.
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
