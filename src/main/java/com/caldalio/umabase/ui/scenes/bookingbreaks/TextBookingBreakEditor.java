/*
 * Builds a plain text field, or an autocomplete field when suggestions are given, for a booking
 * break, and validates its upper-cased text against the break's regex. The regex is compiled anew
 * on each validateValue call, and one that fails to compile is logged and treated as passing.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextBookingBreakEditor extends BookingBreakEditor {

	private Context ctx;

	private String regex;
	
	private BookingBreak bb;
	
	public TextBookingBreakEditor(BookingBreak bbreak, Context ctx, ArrayList<String> valueList) {
		super(_createEditText(bbreak, ctx, valueList));
		this.regex = bbreak.getRegex();
		this.ctx = ctx;
		this.bb = bbreak;
	}

	private static View _createEditText(BookingBreak bb, Context ctx, ArrayList<String> valueList) {

		EditText et = null;
		
		// With at least one suggestion, the autocomplete dropdown opens after a single typed
		// character.
		if(valueList!=null && valueList.size() > 0){
			et = new AutoCompleteTextView(ctx);
			((AutoCompleteTextView)et).setThreshold(1);
	        ((AutoCompleteTextView)et).setAdapter(new ArrayAdapter<String>(ctx, R.layout.item_spinner_dark_dropdown, valueList));
			
		}
		
		if(et==null)
			et = new EditText(ctx);
		
		et.setTextColor(ctx.getResources().getColor(R.color.text_normal));
		et.setHintTextColor(ctx.getResources().getColor(R.color.text_hint));
		
		if(StringUtils.isNoEmpty(bb.getNotes()))
			et.setHint(bb.getNotes());
		
		
		// Input is forced to capitals while typing, and getSelectedValue upper-cases again with
		// the default locale.
		et.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		
		return et;
	}

	@Override
	public String getSelectedValue() {
		return ((EditText) getView()).getText().toString().toUpperCase(Locale.getDefault());
	}

	@Override
	public void close() {
	}

	/**
	 * Returns null when there is no regex, the value is empty, the value matches, or compiling
	 * throws. Otherwise it returns a message naming the title, with ": " and the notes appended
	 * when notes are present.
	 */
	@Override
	public String validateValue() {
		String msg = null;
		if(regex!=null && regex.length()>0){
			String val = getSelectedValue();
			if(ValidationUtils.isEmpty(val) == false){
				try{
					Pattern pattern = Pattern.compile(_normalizeRegex(regex));
					
					Matcher matcher = pattern.matcher(val);

					if(matcher==null || matcher.matches()==false){
						if(StringUtils.isEmpty(bb.getNotes()))
							msg = ctx.getString(R.string.bbreaks_error_regex, bb.getTitle());
						else
							msg = ctx.getString(R.string.bbreaks_error_regex, bb.getTitle()) + ": " + bb.getNotes();
					}
				}
				catch(Exception e) {
					Debug.e("Error compiling regex [" + _normalizeRegex(regex) + "]. Ignoring validation for booking break id=[" + bb.getId() + "]" , e);
				}
			}
		}
		return msg;
	}

	@Override
	public void setError(String msg) {
		((EditText)getView()).setError(msg);
	}
	
	/**
	 * Turns a slash-delimited pattern into an anchored one, e.g. "/[0-9]+/" becomes "^[0-9]+$".
	 * Strings of length two or less, such as "//", pass through unchanged.
	 */
	private String _normalizeRegex(String regex) {
		String res = regex;
		
		if(regex!=null){
			if(regex.length() > 2){
				if(regex.startsWith("/") && regex.endsWith("/")){
					res = "^" + regex.substring(1, regex.length() - 1) + "$";
				}
			}
		}
		
		return res;
	}
}
