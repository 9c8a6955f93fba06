/*
 * Inflates a text or autocomplete field for a booking break into the given parent and checks its
 * text against the break's regex. The constructor compiles the pattern once. Only if that succeeds
 * does it register this object as the field's text watcher. From then on, each edit turns the text
 * red on a mismatch and back to the original color on a match or on empty text. validateValue
 * reuses the same pattern at submit time and returns the message a caller can pass to setError.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextBookingBreakEditor2 extends BookingBreakEditor implements TextWatcher {

	private final TakseeUIController tuiController;

	private String regex;
	private int normalTextColor;
	private int errorTextColor;
	private BookingBreak bb;
	/**
	 * Set only when a non-empty regex compiles, and stays null otherwise.
	 */
	private Pattern pattern;
		
	public TextBookingBreakEditor2(TakseeUIController tuiController, BookingBreak bb, ViewGroup parent, ArrayList<String> valueList) {
		super(_createEditText(bb, tuiController, valueList, parent));
		this.tuiController = tuiController;
		this.regex = bb.getRegex();
		
		if(regex != null && regex.length() > 0){
			EditText editText = (EditText) getView();
			// Captured before any recoloring, so _checkRegex can restore the layout's own color.
			this.normalTextColor = editText.getCurrentTextColor();
			this.errorTextColor = tuiController.getColor(R.color.booking_red);
			
			// Compiled once here; a malformed regex is logged and validation is skipped.
			try {
				this.pattern = Pattern.compile(_normalizeRegex(regex));
				// Added only after compilation succeeds, so _checkRegex never runs with a null
				// pattern.
				editText.addTextChangedListener(this);
			} catch (PatternSyntaxException e) {
				Debug.e("Error compiling regex [" + _normalizeRegex(regex) + "]. Ignoring validation for booking break id=[" + bb.getId() + "]" , e);
			}
		}
		
		this.bb = bb;
	}

	private static View _createEditText(BookingBreak bb, TakseeUIController tuiController, ArrayList<String> valueList, ViewGroup parent) {

		EditText et;
		
		// The break's own suggestions take precedence over the caller's valueList.
		if(bb.getSuggestions() != null && bb.getSuggestions().length > 0) {
			// En el caso de que bb tenga su propia lista de sugerencias
			valueList = new ArrayList<>(Arrays.asList(bb.getSuggestions()));
		}
		
		if(valueList!=null && valueList.size() > 0){
			et = (AutoCompleteTextView) tuiController.inflateView(R.layout.item_bbreaks_textautocomplete2, parent, true);
			((AutoCompleteTextView)et).setThreshold(1);
	        ((AutoCompleteTextView)et).setAdapter(new ArrayAdapter<String>(tuiController.getContext(), R.layout.item_spinner_dark_dropdown, valueList));
			
		} else {
			et = (EditText) tuiController.inflateView(R.layout.item_bbreaks_text2, parent, true);
		}
		
		if(StringUtils.isNoEmpty(bb.getNotes()))
			et.setHint(bb.getNotes());
		
		// The default text is set during the super call, before the constructor adds the watcher,
		// so it is not recolored until the next edit.
		if(StringUtils.isNoEmpty(bb.getDefaultValue()))
			et.setText(bb.getDefaultValue());
		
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
	 * If the regex was given but failed to compile, pattern is null and matcher throws. The catch
	 * logs the error and returns null, so the value passes.
	 */
	@Override
	public String validateValue() {
		String msg = null;
		if(regex!=null && regex.length()>0){
			String val = getSelectedValue();
			if(ValidationUtils.isEmpty(val) == false){
				try{

					Matcher matcher = pattern.matcher(val);

					// The message is the localized title text, plus ": " and the notes when notes
					// are present.
					if(matcher==null || matcher.matches()==false){
						if(StringUtils.isEmpty(bb.getNotes()))
							msg = tuiController.getString(R.string.bbreaks_error_regex, bb.getTitle());
						else
							msg = tuiController.getString(R.string.bbreaks_error_regex, bb.getTitle()) + ": " + bb.getNotes();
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
	 * Example: "/[A-Z]{3}/" becomes "^[A-Z]{3}$". Inputs of length two or less, or without both
	 * slashes, are returned unchanged.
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

	@Override
	public void afterTextChanged(Editable editable) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		
	}

	/**
	 * Each change re-checks the whole current text, not just the changed range.
	 */
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		
		_checkRegex();
	}
	
	private void _checkRegex() {
		EditText etText = (EditText) getView();
		
		String text = etText.getText().toString();
		
		// Empty text is shown with the normal color
		boolean ok = true;
		if(text!=null && text.length()>0){
			Matcher matcher = pattern.matcher(text);
			ok = matcher.matches();
		}
		
		if(ok == false)
			_updateTextColor(etText, errorTextColor);
		else
			_updateTextColor(etText, normalTextColor);
	}
	
	/**
	 * Skips setTextColor when the color already matches, so keystrokes that keep the same state
	 * cause no color change.
	 */
	private void _updateTextColor(EditText etText, int textColor) {
		int curTextColor = etText.getCurrentTextColor();
		if(curTextColor != textColor)
			etText.setTextColor(textColor);
	}
}
