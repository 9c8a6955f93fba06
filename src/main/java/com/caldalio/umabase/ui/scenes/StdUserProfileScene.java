/*
 * Shows the signed-in user's profile as an editable form (name, email, phone with an international
 * prefix spinner, optional new password), plus buttons for logout, the validation code, feedback,
 * help and payment methods. Edits are found by comparing field text with the User taken from the
 * controller when the scene is built. The menu's ok item, back and navigate-up all go through
 * these change checks before leaving. A save validates the fields in a fixed order and, if they
 * pass, hands the update to AsyncUtils.execute. The result returns through the callback methods,
 * which post to the UI thread to dismiss the progress dialog and then go home or show the error.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.UpdateUserDataProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.NamedObjectArraySpinnerAdapter;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ComparationUtils;
import com.caldalio.umabase.util.NamedObject;
import com.caldalio.umabase.util.PhoneUtils;
import com.caldalio.umabase.util.ValidationUtils;

/**
 * A page for a std user profile details.
 */
public class StdUserProfileScene extends Scene implements View.OnClickListener, IBackCapableScene,
        INavigateUpCapableScene, UpdateUserDataProcessCallback, View.OnTouchListener {
    /**
     * Snapshot of the current user taken once in the constructor; every change check compares the
     * form against it, and when it is null both checks return false, so leaving needs no
     * confirmation.
     */
    private User user;
    /**
     * Created for each save request and set back to null by whichever callback dismisses it.
     */
    private ProgressDialog progressDialog;
    private EditText etName;
    private AutoCompleteTextView etEmail;
    private EditText etPhone;
    private EditText etPass1;
    private EditText etPass2;
    private Spinner spnPhonePrefix;
    /**
     * Last prefix text seen by the selection listener, so a usage event is tracked only when the
     * selection moves to a different prefix.
     */
    private String currentPrefix;

    public StdUserProfileScene(TakseeUIController owner) {
        super(owner, R.layout.scn_std_userprofile, R.string.userProfile_title, R.drawable.minilogo, 1,
                R.menu.menuuserprofile, true);
        user = tuiController.getCurrentUser();

        // With no current user the constructor stops here: no views are bound and no listeners are
        // set.
        if (this.user == null)
            return;

        etName = (EditText) findViewById(R.id.userprofile_et_name);
        etName.setText(user.getFullName());

        etEmail = (AutoCompleteTextView) findViewById(R.id.userprofile_et_email);
        etEmail.setAdapter(FormUtils.buildEmailAutoCompleteAdapter(getContext()));
        etEmail.setText(user.getEmail());

        etPhone = (EditText) findViewById(R.id.userprofile_et_phone);
        etPhone.setText(user.getPhone());

        etPass1 = (EditText) findViewById(R.id.userprofile_et_pass1);
        etPass2 = (EditText) findViewById(R.id.userprofile_et_pass2);

        spnPhonePrefix = (Spinner) findViewById(R.id.userprofile_spn_phonePrefix);
        int defPrefixPosition = 0;
        // Fallback when the user has no stored prefix; isValidatedDataUpdated uses the same
        // fallback, so leaving the default untouched is not counted as a change.
        String phonePrefix = getString(R.string.custom_defaultIntPrefix);
        if (user != null && user.getPhonePrefix() != null)
            phonePrefix = user.getPhonePrefix();


        //region spinner prefix

        String[] prefixes = getContext().getResources().getStringArray(R.array.shared_phonePrefixes);
        NamedObject[] phonePrefixes = new NamedObject[prefixes.length];
        int i = 0;
        // Each resource entry is parsed into a NamedObject, and the entry whose text equals the
        // user's prefix becomes the preselected position; with no match it stays 0, and with
        // several matches the last one wins.
        for (String s : prefixes) {
            phonePrefixes[i] = PhoneUtils.parsePhoneIntPrefix(s);
            if (phonePrefixes[i].toString().equals(phonePrefix))
                defPrefixPosition = i;
            i++;
        }
        spnPhonePrefix.setAdapter(new NamedObjectArraySpinnerAdapter(getContext(),
                R.layout.item_spinner_light, phonePrefixes));
        spnPhonePrefix.setSelection(defPrefixPosition);
        spnPhonePrefix.setOnTouchListener(this);

        // Starts at the stored prefix, not at the shown item, so if the stored prefix matched no
        // entry, the first prefix seen by the listener counts as a change and is tracked.
        currentPrefix = phonePrefix;
        spnPhonePrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // ########## CAPTURA EL SELECTED ITEM
                String selectedItem = adapterView.getItemAtPosition(i).toString();

                // Reports the numeric form of the prefix only when the text differs from the
                // previous selection.
                if (!selectedItem.equals(currentPrefix))
                    tuiController.trackUsageEvent("Prefix selected", "Prefix",
                            PhoneUtils.getPhonePrefixAsNumber(selectedItem));

                currentPrefix = selectedItem;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


//endregion

        findViewById(R.id.userprofile_btn_logout).setOnClickListener(this);

        View btnValidationCode = findViewById(R.id.userprofile_btn_validationCode);
        // Validated users never see the validation code button; for others it is wired to onClick.
        if (this.user.isValidated())
            btnValidationCode.setVisibility(View.GONE);
        else
            btnValidationCode.setOnClickListener(this);

        // Each time the scene is built for an unvalidated user, a confirmation opens at once
        // offering to go to the confirmation code step.
        if (!this.user.isValidated())
            tuiController.askForConfirmation(
                    R.string.userprofile_userNotValidatedTitle,
                    R.string.userprofile_userNotValidatedQuestion,
                    new Runnable() {
                        @Override
                        public void run() {
                            tuiController.goToSignUpConfirmationCodeStep();
                        }
                    });

        findViewById(R.id.userprofile_btn_feedback).setOnClickListener(this);
        findViewById(R.id.userprofile_btn_help).setOnClickListener(this);
        findViewById(R.id.userprofile_btn_paymentMethods).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden before any button is handled, whichever button it is.
        tuiController.hideSWKeyboard();
        int id = v.getId();
        if (id == R.id.userprofile_btn_logout) {
            // Logout happens only after confirmation; the logout is processed first and only then
            // does the app go home.
            tuiController.askForConfirmation(R.string.common_confirmationTitle,
                    R.string.userprofile_logoutConfirmation,
                    R.string.userprofile_logout, R.string.common_cancel,
                    new Runnable() {
                        @Override
                        public void run() {
                            tuiController.processUserLogout();
                            tuiController.gotoHome();
                        }
                    });
        } else if (id == R.id.userprofile_btn_validationCode) {
            tuiController.goToSignUpConfirmationCodeStep();
        } else if (id == R.id.userprofile_btn_feedback) {
            tuiController.openWeb_Feedback();
        } else if (id == R.id.userprofile_btn_help) {
            tuiController.gotoStdHelp();
        } else if (id == R.id.userprofile_btn_paymentMethods) {
            tuiController.gotoStdPaymentMethods(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.userprofile_menu_ok) {
            _saveAndBack();
        }
        // Returns true for every menu item, so items other than ok are also reported as handled.
        return true;
    }


    /**
     * Nothing changed means a plain step back. Changes that fail validation keep the scene open
     * with the error shown. Valid changes start the update, and navigation waits for
     * onUserUpdatedOK, which goes home rather than back.
     */
    private void _saveAndBack() {
        // Short-circuits, so the non-validated fields are checked only when phone, email and
        // prefix are unchanged.
        boolean userDataUpdated = isValidatedDataUpdated() || isNonValidatedDataUpdated();

        if (userDataUpdated) {
            if (validateFields())
                _processUpdateUserProfile();
        } else
            tuiController.backToPrevState();
    }

    /**
     * Counts a changed name, or any text in either password field. For example, typing only in the
     * second password field makes this true.
     */
    private boolean isNonValidatedDataUpdated() {
        if (user == null)
            return false;
        boolean nonValidatedDataUpdated = !ComparationUtils.equalStrings(etName.getText().toString(), user.getFullName());
        if (!nonValidatedDataUpdated)
            nonValidatedDataUpdated = ValidationUtils.isNoEmpty(etPass1.getText().toString());
        if (!nonValidatedDataUpdated)
            nonValidatedDataUpdated = ValidationUtils.isNoEmpty(etPass2.getText().toString());
        return nonValidatedDataUpdated;
    }

    private boolean isValidatedDataUpdated() {
        if (user == null)
            return false;
        // Compares phone, email and the selected prefix with the stored values. For a user with no
        // stored prefix whose spinner still shows the default, the prefix compares equal and is
        // not a change.
        boolean validatedDataUpdated = !ComparationUtils.equalStrings(etPhone.getText().toString(), user.getPhone());
        if (!validatedDataUpdated)
            validatedDataUpdated = !ComparationUtils.equalStrings(etEmail.getText().toString(), user.getEmail());
        if (!validatedDataUpdated)
            validatedDataUpdated = !ComparationUtils.equalStrings(spnPhonePrefix.getSelectedItem().toString(), user.getPhonePrefix() != null ? user.getPhonePrefix() : getString(R.string.custom_defaultIntPrefix));
        return validatedDataUpdated;
    }

    /**
     * Each check is guarded by formOK, so checking stops at the first failure and only one error,
     * toast and tracking event are produced per attempt.
     */
    private boolean validateFields() {
        boolean formOK = true;

        if (formOK && !ValidationUtils.validateEmail(etEmail.getText().toString())) {
            formOK = false;
            etEmail.setError(getString(R.string.signup_error_badEmail));
            tuiController.trackUsageValidationErrorEvent("email");
            tuiController.showToast(R.string.signup_error_badEmail, true, 3);
        }

        if (formOK && ValidationUtils.isEmpty(etName.getText().toString())) {
            formOK = false;
            etName.setError(getString(R.string.signup_error_noName));
            tuiController.trackUsageValidationErrorEvent("name");
            tuiController.showToast(R.string.signup_error_noName, true, 3);
        }

        if (formOK && !ValidationUtils.validateLocalPhone(etPhone.getText().toString())) {
            formOK = false;
            etPhone.setError(getString(R.string.signup_error_badPhone));
            tuiController.trackUsageValidationErrorEvent("phone");
            tuiController.showToast(R.string.signup_error_badPhone, true, 3);
        }

        if (formOK) {
            String pass1 = etPass1.getText().toString();
            String pass2 = etPass2.getText().toString();

            // Password checks run only if either field has text. For example, an empty first field
            // with "abcd" in the second gives "pass-empty", " abcd" gives the spaces error, "abc"
            // is too short, and "abcd" against "abce" is a mismatch.
            if (ValidationUtils.isNoEmpty(pass1) || ValidationUtils.isNoEmpty(pass2)) {
                if (pass1 == null || pass1.length() == 0) {
                    formOK = false;
                    etPass1.setError(getString(R.string.signup_error_badPass));
                    tuiController.trackUsageValidationErrorEvent("pass-empty");
                    tuiController.showToast(R.string.signup_error_badPass, true, 3);
                } else if (!pass1.equals(pass1.trim())) {
                    formOK = false;
                    etPass1.setError(getString(R.string.signup_error_passIncludesEspaces));
                    tuiController.trackUsageValidationErrorEvent("pass-emptySpaces");
                    tuiController.showToast(R.string.signup_error_passIncludesEspaces, true, 3);
                } else if (pass1.length() < 4) {
                    formOK = false;
                    etPass1.setError(getString(R.string.signup_error_passTooShort));
                    tuiController.trackUsageValidationErrorEvent("pass-len");
                    tuiController.showToast(R.string.signup_error_passTooShort, true, 3);
                } else if (pass2 == null || !pass1.trim().equals(pass2.trim())) {
                    formOK = false;
                    etPass2.setError(getString(R.string.signup_error_passwordsDontMatch));
                    tuiController.trackUsageValidationErrorEvent("pass-dontMatch");
                    tuiController.showToast(R.string.signup_error_passwordsDontMatch, true, 3);
                }
            }
        }
        return formOK;
    }


    /**
     * Always returns true to consume the back event; the real navigation runs inside _onSceneExit,
     * possibly after a dialog.
     */
    @Override
    public boolean onBack() {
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
        // Captured because inside the anonymous Runnable, this refers to the Runnable and not the
        // scene.
        final Scene myScene = this;
        _onSceneExit(new Runnable() {
            @Override
            public void run() {
                tuiController.defaultNavigateUp(myScene);
            }
        });
    }

    /**
     * With changes, asks whether to save, using a stronger message when phone, email or prefix
     * changed. Yes validates and saves without navigating, while cancel runs the given navigation
     * and drops the edits. Without changes, the navigation runs at once.
     */
    private void _onSceneExit(final Runnable actionIfNoChanges) {
        boolean validatedDataUpdated = isValidatedDataUpdated();
        boolean userDataUpdated = validatedDataUpdated || isNonValidatedDataUpdated();

        if (userDataUpdated) {
            String text = getString(validatedDataUpdated ?
                    R.string.userprofile_saveChangesValidatedFieldsUpdated :
                    R.string.userprofile_saveChanges);
            Runnable onYes = new Runnable() {
                @Override
                public void run() {
                    if (validateFields())
                        _processUpdateUserProfile();
                }
            };
            tuiController.askForConfirmation(R.string.common_confirmationTitle, text,
                    getString(R.string.common_save),
                    getString(R.string.common_cancel),
                    onYes, actionIfNoChanges);
        } else
            actionIfNoChanges.run();
    }

    //Service call method
    private void _processUpdateUserProfile() {
        // The dialog is shown before the work is handed off and stays up until one of the two
        // callbacks dismisses it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.common_sendingRequest));
        progressDialog.show();

        final UpdateUserDataProcessCallback callback = this;

        // Field values are read into finals here, so the Runnable sends this snapshot rather than
        // reading the views later.
        final String name = etName.getText().toString();
        final String email = etEmail.getText().toString();
        final String phone = etPhone.getText().toString();
        String pass1 = etPass1.getText().toString();

        // Validation has already rejected a password with surrounding spaces, so only an empty
        // field reaches here; for example "" is sent as null, which the update receives for an
        // unchanged password.
        final String finalPass = (pass1 != null && pass1.trim().length() == 0) ? null : pass1;
        final String phonePrefix = spnPhonePrefix.getSelectedItem().toString();

        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                tuiController.processUpdateUserData(callback, getContext(), name, null, email,
                        phone, phonePrefix, finalPass);
            }
        });
    }


    @Override
    public void onUserUpdatedOK(User user) {
        // The update may report from another thread, so dismissing the dialog and navigating are
        // posted to the UI thread.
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

    /**
     * On error the dialog is dismissed and the message is shown, while the scene and its edits
     * stay in place so the user can retry.
     */
    @Override
    public void onUserUpdateError(final String errorMsg) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.showToast(errorMsg, true, 3);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Tracks the country selection scene for each touch event the spinner receives, and
        // returns false so the spinner still handles the touch and opens.
        if (view.getId() == R.id.userprofile_spn_phonePrefix)
            tuiController.trackUsageScene("a-CountrySelection");
        return false;
    }

}
