/*
 * Lets the current user edit their name, email, phone, phone prefix and password, with the form
 * pre-filled from the user the controller holds. The menu OK item, back and navigate-up all
 * compare the fields with the stored user first. If nothing changed they simply leave; otherwise
 * they validate and send the update on a background thread, showing a progress dialog that the
 * callbacks dismiss on the UI thread. Changes to email, phone or prefix are detected separately,
 * so the exit prompt can use its own message. The scene also offers logout and, for users who are
 * not yet validated, a jump to the confirmation-code step.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.UpdateUserDataProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.NamedObjectArraySpinnerAdapter;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ComparationUtils;
import com.caldalio.umabase.util.NamedObject;
import com.caldalio.umabase.util.PhoneUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class BasicUserProfileScene extends Scene implements View.OnClickListener, IBackCapableScene, INavigateUpCapableScene, UpdateUserDataProcessCallback, View.OnTouchListener {

	/**
	 * Java evaluates this initializer after the superclass constructor has run and before the body
	 * below; the reference is read once, and every later change check compares against it.
	 */
	private User											user			= tuiController.getCurrentUser();
	private ProgressDialog									progressDialog;
	private EditText										etName, etEmail, etPhone, etPass1, etPass2;
	private Spinner											spnPhonePrefix;
	/**
	 * Last prefix seen by the spinner listener, so a usage event is tracked only when the
	 * selection actually changes.
	 */
	private String													currentPrefix;

	public BasicUserProfileScene(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_basic_userprofile, R.string.userProfile_title, R.drawable.minilogo, 1, R.menu.menuuserprofile, true);

		if (user != null) {
			etName = (EditText) findViewById(R.id.userprofile_et_name);
			etName.setText(user.getFullName());
			etEmail = (EditText) findViewById(R.id.userprofile_et_email);
			etEmail.setText(user.getEmail());
			etPhone = (EditText) findViewById(R.id.userprofile_et_phone);
			etPhone.setText(user.getPhone());
			etPass1 = (EditText) findViewById(R.id.userprofile_et_pass1);
			etPass2 = (EditText) findViewById(R.id.userprofile_et_pass2);

			spnPhonePrefix = (Spinner) findViewById(R.id.userprofile_spn_phonePrefix);
			// Fallback for users with no stored prefix; isValidatedDataUpdated uses the same
			// fallback, so an untouched spinner never counts as a change.
			String userPrefixAsNumber = getString(R.string.custom_defaultIntPrefix);
			if (user != null && user.getPhonePrefix() != null) {
				userPrefixAsNumber = user.getPhonePrefix();
			}

			String[] prefixes = getContext().getResources().getStringArray(R.array.shared_phonePrefixes);
			NamedObject[] np = new NamedObject[prefixes.length];
			int i = 0;
			int prefixPosition = 0;
			// Picks the entry whose parsed text equals the user's prefix; if none matches,
			// position 0 stays selected, and if several match, the last one wins.
			for (String s : prefixes) {
				np[i] = PhoneUtils.parsePhoneIntPrefix(s);
				if (np[i].toString().equals(userPrefixAsNumber))
					prefixPosition = i;
				i++;
			}
			spnPhonePrefix.setAdapter(new NamedObjectArraySpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, np));
			spnPhonePrefix.setSelection(prefixPosition);
			spnPhonePrefix.setOnTouchListener(this);
			// Seeded before the listener is attached, so the spinner's initial selection callback
			// sees an equal value and reports nothing.
			currentPrefix = userPrefixAsNumber;
			spnPhonePrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String selectedPrefix = parent.getItemAtPosition(position).toString();
					if (!selectedPrefix.equals(currentPrefix))
						tuiController.trackUsageEvent("Prefix selected", "Prefix", PhoneUtils.getPhonePrefixAsNumber(selectedPrefix));
					currentPrefix = selectedPrefix;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			findViewById(R.id.userprofile_btn_logout).setOnClickListener(this);
			View v = findViewById(R.id.userprofile_btn_validationCode);
			// Validated users get no validation-code button; for others it is routed to onClick.
			if (user.isValidated())
				v.setVisibility(View.GONE);
			else
				v.setOnClickListener(this);

			if (!user.isValidated())
				tuiController.askForConfirmation(R.string.userprofile_userNotValidatedTitle, R.string.userprofile_userNotValidatedQuestion, new Runnable() {
					@Override
					public void run() {
						tuiController.goToSignUpConfirmationCodeStep();
					}
				});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so the menu event is always consumed even when it is not
		// the OK item.
		if (item.getItemId() == R.id.userprofile_menu_ok)
			_saveAndBack();

		return true;
	}

	private void _saveAndBack() {
		// The validated-field check runs first and short-circuits the rest.
		boolean updated = isValidatedDataUpdated() || isNonValidatedDataUpdated();

		if (!updated)
			tuiController.backToPrevState();
		else {
			if (validateFields())
				_processUpdateUserProfile();
		}
	}

	@Override
	public void onClick(View v) {
		tuiController.hideSWKeyboard();
		final int id = v.getId();
		if (id == R.id.userprofile_btn_logout) {
			tuiController.processUserLogout();
			tuiController.gotoHome();
		} else if (id == R.id.userprofile_btn_validationCode) {
			tuiController.goToSignUpConfirmationCodeStep();
		}
	}

	private boolean isNonValidatedDataUpdated() {
		// A changed name counts as an edit, as does any text in either password field, because
		// both password fields start empty.
		boolean updated = !ComparationUtils.equalStrings(etName.getText().toString(), user.getFullName());

		if (!updated)
			updated = ValidationUtils.isNoEmpty(etPass1.getText().toString());

		if (!updated)
			updated = ValidationUtils.isNoEmpty(etPass2.getText().toString());

		return updated;
	}

	private boolean isValidatedDataUpdated() {
		boolean updated = !ComparationUtils.equalStrings(etPhone.getText().toString(), user.getPhone());

		if (!updated)
			updated = !ComparationUtils.equalStrings(etEmail.getText().toString(), user.getEmail());

		if (!updated)
			updated = !ComparationUtils.equalStrings(spnPhonePrefix.getSelectedItem().toString(), user.getPhonePrefix() != null ? user.getPhonePrefix() : getString(R.string.custom_defaultIntPrefix));

		return updated;
	}

	private boolean validateFields() {
		// Checks run in the order email, phone, passwords. The first failure marks its field, logs
		// a tracking event and shows a toast, and the `ok` guards skip every later check.
		boolean ok = ValidationUtils.validateEmail(etEmail.getText().toString());
		if (!ok) {
			etEmail.setError(getString(R.string.signup_error_badEmail));
			tuiController.trackUsageValidationErrorEvent("email");
			tuiController.showToast(R.string.signup_error_badEmail, true, 3);
		}

		if (ok) {
			ok = ValidationUtils.validateLocalPhone(etPhone.getText().toString());
			if (!ok) {
				etPhone.setError(getString(R.string.signup_error_badPhone));
				tuiController.trackUsageValidationErrorEvent("phone");
				tuiController.showToast(R.string.signup_error_badPhone, true, 3);
			}
		}

		if (ok) {
			String pass1 = etPass1.getText().toString();
			String pass2 = etPass2.getText().toString();

			// Passwords are checked only when either field has text; both empty means the password
			// is left unchanged.
			if (ValidationUtils.isNoEmpty(pass1) || ValidationUtils.isNoEmpty(pass2)) {
				if (pass1 == null || pass1.length() == 0) {
					etPass1.setError(getString(R.string.signup_error_badPass));
					ok = false;
					tuiController.trackUsageValidationErrorEvent("pass-empty");
					tuiController.showToast(R.string.signup_error_badPass, true, 3);
				} else if (!pass1.equals(pass1.trim())) {
					etPass1.setError(getString(R.string.signup_error_passIncludesEspaces));
					ok = false;
					tuiController.trackUsageValidationErrorEvent("pass-emptySpaces");
					tuiController.showToast(R.string.signup_error_passIncludesEspaces, true, 3);
				} else if (pass1.length() < 4) {
					etPass1.setError(getString(R.string.signup_error_passTooShort));
					ok = false;
					tuiController.trackUsageValidationErrorEvent("pass-len");
					tuiController.showToast(R.string.signup_error_passTooShort, true, 3);
				} else if (pass2 == null || !pass1.trim().equals(pass2.trim())) {
					etPass2.setError(getString(R.string.signup_error_passwordsDontMatch));
					ok = false;
					tuiController.trackUsageValidationErrorEvent("pass-dontMatch");
					tuiController.showToast(R.string.signup_error_passwordsDontMatch, true, 3);
				}
			}
		}

		return ok;
	}

	@Override
	public boolean onBack() {
		// Always returns true, since leaving (or asking to save) is handled by _onSceneExit.
		_onSceneExit(new Runnable() {
			@Override
			public void run() {
				tuiController.backToPrevState();
			}
		});

		return true;
	}

	@Override
	public void onNavigateUp() {
		// Captured because `this` inside the anonymous Runnable would mean the Runnable itself.
		final Scene scene = this;
		_onSceneExit(new Runnable() {
			@Override
			public void run() {
				tuiController.defaultNavigateUp(scene);
			}
		});
	}

	private void _onSceneExit(final Runnable backRunnable) {
		// Kept apart from the combined flag so it can choose the prompt text below.
		final boolean validatedFieldsUpdated = this.isValidatedDataUpdated();
		boolean updatedData = validatedFieldsUpdated || isNonValidatedDataUpdated();
		if (!updatedData)
			backRunnable.run();
		else {
			String msg = getString(validatedFieldsUpdated ? R.string.userprofile_saveChangesValidatedFieldsUpdated : R.string.userprofile_saveChanges);
			// Save runs the same validation as the menu OK item. On failure the user stays on the
			// scene with the field error shown; on success navigation happens in onUserUpdatedOK,
			// not through backRunnable.
			Runnable pos = new Runnable() {
				@Override
				public void run() {
					if (validateFields())
						_processUpdateUserProfile();
				}
			};

			// Cancel leaves through the original exit action and discards the edits.
			Runnable neg = backRunnable;
			tuiController.askForConfirmation(R.string.common_confirmationTitle, msg, getString(R.string.common_save), getString(R.string.common_cancel), pos, neg);
		}
	}

	private void _processUpdateUserProfile() {
		// Dismissed and cleared by whichever update callback runs.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.common_sendingRequest));
		progressDialog.show();

		final String name = etName.getText().toString();
		final String email = etEmail.getText().toString();
		final String phone = etPhone.getText().toString();
		// A blank or whitespace-only password is sent as null. Both callers validate first, so any
		// other value has no surrounding spaces.
		String tmpPass = etPass1.getText().toString();
		if (tmpPass != null && tmpPass.trim().length() == 0)
			tmpPass = null;
		final String pass = tmpPass;
		final String phonePrefix = spnPhonePrefix.getSelectedItem().toString();

		final UpdateUserDataProcessCallback callback = this;
		// All field values are read on the UI thread before the work is handed off; the scene
		// itself receives the result callback.
		AsyncUtils.execute(new Runnable() {
			@Override
			public void run() {
				tuiController.processUpdateUserData(callback, getContext(), name, null, email, phone, phonePrefix, pass);
			}
		});
	}

	@Override
	public void onUserUpdatedOK(User user) {
		// The callback may arrive on a background thread, so the dialog and navigation are moved
		// onto the UI thread.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				tuiController.gotoHome();
			}
		});
	}

	@Override
	public void onUserUpdateError(final String error) {
		// On error the scene stays open with the user's edits intact, so the save can be retried.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				tuiController.showToast(error, true, 3);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.userprofile_spn_phonePrefix) {
			tuiController.trackUsageScene("a-CountrySelection");
		}
		// Returning false lets the spinner still handle the touch and open its list.
		return false;
	}
}
