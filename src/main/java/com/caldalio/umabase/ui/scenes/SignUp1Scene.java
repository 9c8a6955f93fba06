/*
 * First sign-up step: collects an email, a phone number with an international prefix, and a
 * password typed twice, pre-filling whatever the current user already has. Pressing next runs the
 * checks in order and stops at the first failure, which gets a field error, a toast and a usage
 * event. On success it writes the email, phone and prefix into the current or a new user, sets the
 * password and moves to the second step. Prefix changes and touches on the prefix spinner are also
 * reported as usage events.
 */
package com.caldalio.umabase.ui.scenes;

import android.content.res.Resources;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.NamedObjectArraySpinnerAdapter;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.util.NamedObject;
import com.caldalio.umabase.util.PhoneUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class SignUp1Scene extends Scene implements View.OnClickListener, View.OnTouchListener {
    private Spinner spnPhonePrefix;
	/**
	 * Last prefix seen by the selection listener, so that only real changes are tracked.
	 */
	private String currentPrefix;

	private EditText etPhone;
	private EditText etPass1;
	private EditText etPass2;
	private AutoCompleteTextView etEmail;

	public SignUp1Scene(TakseeUIController uiController) {
		// PARENT_OVERRIDE (1) turns on the up button, and the action bar shows the mini logo.
		super(uiController, R.layout.scn_signup1, R.string.signup_title, R.drawable.minilogo, PARENT_OVERRIDE, NO_MENU, true);
		Resources res = getContext().getResources();
		User user = tuiController.getCurrentUser();
		etEmail = (AutoCompleteTextView)findViewById(R.id.signup_et_email);

		etEmail.setAdapter(FormUtils.buildEmailAutoCompleteAdapter(getContext()));

        if (user != null)
            etEmail.setText(user.getEmail()  );
		// The paint returned here is passed to the later label calls so that all labels share it.
		Paint boldPaint = SceneUtils.setlabelToTextView(res, etEmail, R.string.signup_email, null);
		
		spnPhonePrefix = (Spinner)findViewById(R.id.signup_spn_phonePrefix);

		// The prefix from resources is the default unless the user already has one.
		String defPhonePrefix = getString(R.string.custom_defaultIntPrefix);

		if (user != null && user.getPhonePrefix() != null)
			defPhonePrefix = user.getPhonePrefix();
		// Each resource entry is parsed into a NamedObject; the spinner starts at the entry whose
		// text equals the default prefix, or at position 0 if none matches.
		String[] allPrefixes = getContext().getResources().getStringArray(R.array.shared_phonePrefixes);
		NamedObject[] namedObjPrefixes = new NamedObject[allPrefixes.length];
		int i=0;
		int selectedPos = 0;
		for (String ps : allPrefixes) {
			namedObjPrefixes[i] = PhoneUtils.parsePhoneIntPrefix(ps);
			if (namedObjPrefixes[i].toString().equals(defPhonePrefix))
				selectedPos = i;
			i++;
		}
		spnPhonePrefix.setAdapter(new NamedObjectArraySpinnerAdapter(getContext(), R.layout.item_spinner_dark, namedObjPrefixes));
		spnPhonePrefix.setSelection(selectedPos);
		spnPhonePrefix.setOnTouchListener(this);
		// Set before the listener is attached; if the default was found, the spinner's first
		// selection callback sees the same prefix and tracks no event.
		currentPrefix = defPhonePrefix;

		spnPhonePrefix.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
				String selectedPrefix = parent.getItemAtPosition(itemPosition).toString();
				// An event is tracked only when the selected prefix differs from the last one
				// seen.
				if (!selectedPrefix.equals(currentPrefix)) {
					tuiController.trackUsageEvent("Prefix selected", "Prefix", PhoneUtils.getPhonePrefixAsNumber(selectedPrefix));
				}
				currentPrefix = selectedPrefix;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		etPhone = (EditText)findViewById(R.id.signup_et_phone);
        if (user != null)
			etPhone.setText(user.getPhone());
		SceneUtils.setlabelToTextView(res, etPhone, R.string.signup_phone, boldPaint);
		etPass1 = (EditText)findViewById(R.id.signup_et_pass1);
		SceneUtils.setlabelToTextView(res, etPass1, R.string.signup_pass1, boldPaint);
		etPass2 = (EditText)findViewById(R.id.signup_et_pass2);
		SceneUtils.setlabelToTextView(res, etPass2, R.string.signup_pass2, boldPaint);

		findViewById(R.id.signup_btn_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		tuiController.hideSWKeyboard();
		if (view.getId() == R.id.signup_btn_next)
			nextSignupStep();
	}

	private void nextSignupStep() {
		if (validateFields()) {
			// The existing user object is updated in place, or a new User is created when there is
			// none.
			User user = this.tuiController.getCurrentUser();
			if (user == null)
				user = new User();
			user.setEmail(etEmail.getText().toString().trim());
			user.setPhone(etPhone.getText().toString().trim());
			// The prefix is stored as the item's text, the same form the constructor compares
			// against.
			user.setPhonePrefix(spnPhonePrefix.getSelectedItem().toString());
			tuiController.updateCurrentUserData(user);

			// The trim leaves the password unchanged, because validation already rejects passwords
			// with leading or trailing spaces.
			tuiController.setCurrentUserPassword(etPass1.getText().toString().trim(), true);
			tuiController.goToSignUp2Step();
		}
	}

	private boolean validateFields() {
		// Each check runs only if the earlier ones passed, so at most one error is shown per
		// attempt.
		boolean isOK = true;

		if (!ValidationUtils.validateEmail(etEmail.getText().toString())) {
			isOK = false;
			etEmail.setError(this.getString(R.string.signup_error_badEmail));
			tuiController.trackUsageValidationErrorEvent("email");
			tuiController.showToast(R.string.signup_error_badEmail, true, 3);
		}

		if (isOK && !ValidationUtils.validateLocalPhone(etPhone.getText().toString())) {
			isOK = false;
			etPhone.setError(this.getString(R.string.signup_error_badPhone));
			tuiController.trackUsageValidationErrorEvent("phone");
			tuiController.showToast(R.string.signup_error_badPhone, true, 3);
		}

		if (isOK) {
			String pass1 = etPass1.getText().toString();
			String pass2 = etPass2.getText().toString();

			// Password rules in order: not empty, no leading or trailing whitespace, at least 4
			// characters, and equal to the confirmation once both are trimmed. For example "abc"
			// fails on length, while "abcd" with a confirmation of "abcd " passes.
			if (pass1 == null || pass1.length() == 0) {
				isOK = false;
				etPass1.setError(this.getString(R.string.signup_error_badPass));
				tuiController.trackUsageValidationErrorEvent("pass-empty");
                tuiController.showToast(R.string.signup_error_badPass, true, 3);

            }else if (!pass1.equals(pass1.trim())) {
				isOK = false;
				etPass1.setError(this.getString(R.string.signup_error_passIncludesEspaces));
				tuiController.trackUsageValidationErrorEvent("pass-emptySpaces");
                tuiController.showToast(R.string.signup_error_passIncludesEspaces, true, 3);

            }else if (pass1.length() < 4) {
				isOK = false;
				etPass1.setError(this.getString(R.string.signup_error_passTooShort));
				tuiController.trackUsageValidationErrorEvent("pass-len");
                tuiController.showToast(R.string.signup_error_passTooShort, true, 3);

            }else if (pass2 == null || ! pass1.trim().equals(pass2.trim())) {
				isOK = false;
				etPass2.setError(this.getString(R.string.signup_error_passwordsDontMatch));
				tuiController.trackUsageValidationErrorEvent("pass-dontMatch");
                tuiController.showToast(R.string.signup_error_passwordsDontMatch, true, 3);

            }
		}
		return isOK;
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		if (view.getId() == R.id.signup_spn_phonePrefix) {
			tuiController.trackUsageScene("a-CountrySelection");
		}
		// Returning false lets the touch go on to open the spinner after the event is tracked.
		return false;
	}
}
