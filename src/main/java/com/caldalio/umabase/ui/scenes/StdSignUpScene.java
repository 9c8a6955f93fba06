/*
 * Collects the sign-up data (email, phone prefix and number, name, password, authorization code
 * and terms acceptance), validates it, stores it on the current user and runs the sign-up request
 * on a background task. The constructor prefills the fields from the current user and preselects
 * the user's stored phone prefix, or the default prefix when none is stored. createAccount blocks
 * double submission through processingSignup and the button's enabled state, shows a progress
 * dialog, and passes this scene as the SignUpProcessCallback. Both callbacks post their work to
 * the UI thread, close the dialog and navigate. On success with a temporary authorization code,
 * linking starts on a separate background task, and a failure there only shows a toast.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.LinkAuthorizationProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.SignUpProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.NamedObjectArraySpinnerAdapter;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.NamedObject;
import com.caldalio.umabase.util.PhoneUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.Locale;

public class StdSignUpScene extends Scene implements View.OnClickListener, View.OnTouchListener, SignUpProcessCallback {
    private Button btnCreateAccount;

    private Spinner spnPhonePrefix;

    private AutoCompleteTextView etEmail;
    private EditText etAuthCode;
    private EditText etName;
    private EditText etPhone;
    private EditText etPass;

    private CheckBox chkTos;
    /**
     * Last prefix seen by the spinner listener, used so that only real changes are tracked. The
     * constructor's local variable of the same name holds the default prefix, not this field.
     */
    private String currentPrefix;
    /**
     * Set from submission until validation fails or onSignupError arrives. onSignupOk does not
     * clear it, so the button stays disabled while the scene navigates away.
     */
    private boolean processingSignup;

    private ProgressDialog progressDialog;

    public StdSignUpScene(TakseeUIController takseeUIController) {
        super(takseeUIController, R.layout.scn_std_signup, R.string.signup_title, R.drawable.minilogo, 2, 0, true);

        processingSignup = false;
        final User u = tuiController.getCurrentUser();

        etEmail = (AutoCompleteTextView) findViewById(R.id.signup_et_email);
        etEmail.setAdapter(FormUtils.buildEmailAutoCompleteAdapter(getContext()));
        if (u != null) {
            etEmail.setText(u.getEmail());
        }

        spnPhonePrefix = (Spinner) findViewById(R.id.signup_spn_phonePrefix);
        // Default international prefix from resources, replaced by the user's stored prefix when
        // one is present.
        final String currentPrefix = getString(R.string.custom_defaultIntPrefix);
        String forcedPrefix = currentPrefix;
        if (u != null && u.getPhonePrefix() != null) {
            forcedPrefix = u.getPhonePrefix();
        }

        final String[] prefixes = getContext().getResources().getStringArray(R.array.shared_phonePrefixes);
        final NamedObject[] prefixesO = new NamedObject[prefixes.length];
        int selection = 0;
        // Each resource string is parsed into a NamedObject. selection ends at the last index
        // whose text equals forcedPrefix and stays 0, the first entry, when nothing matches.
        // Example: if the third entry equals the stored prefix, selection becomes 2.
        for (int i = 0, size = prefixes.length; i < size; i++) {
            prefixesO[i] = PhoneUtils.parsePhoneIntPrefix(prefixes[i]);
            if (prefixesO[i].toString().equals(forcedPrefix)) {
                selection = i;
            }
        }
        spnPhonePrefix.setAdapter(new NamedObjectArraySpinnerAdapter(getContext(), R.layout.item_spinner_signup, prefixesO));
        spnPhonePrefix.setSelection(selection);
        // The touch listener returns false, so the spinner still opens normally; the listener only
        // records a usage event.
        spnPhonePrefix.setOnTouchListener(this);

        // Set before the listener is attached. When a match was found, the spinner's report of its
        // preselected item equals this value, so no tracking event is sent.
        this.currentPrefix = forcedPrefix;
        spnPhonePrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                final String newPrefix = adapterView.getItemAtPosition(position).toString();
                // Only a change to a different prefix is tracked; the field is updated either way.
                if (!newPrefix.equals(StdSignUpScene.this.currentPrefix)) {
                    tuiController.trackUsageEvent("Prefix selected", "Prefix", PhoneUtils.getPhonePrefixAsNumber(newPrefix));
                }
                StdSignUpScene.this.currentPrefix = newPrefix;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        etPhone = (EditText) findViewById(R.id.signup_et_phone);
        if (u != null) {
            etPhone.setText(u.getPhone());
        }

        etPass = (EditText) findViewById(R.id.signup_et_pass1);

        etName = (EditText) findViewById(R.id.signup_et_name);
        if (u != null) {
            etName.setText(u.getName());
        }
        etAuthCode = (EditText) findViewById(R.id.signup_et_authcode);
        if (u != null) {
            etAuthCode.setText(u.getTempAuthCode());
        }

        btnCreateAccount = (Button) findViewById(R.id.signup_btn_createaccount);
        btnCreateAccount.setOnClickListener(this);

        chkTos = (CheckBox) findViewById(R.id.signup_chk_tosheader);
        final TextView tv = (TextView) findViewById(R.id.signup_link_tos);
        tv.setClickable(true);
        tv.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {

        //hide keyboard
        tuiController.hideSWKeyboard();

        // The keyboard is hidden before either action runs.
        if (view.getId() == R.id.signup_btn_createaccount) {
            createAccount();
        } else if (view.getId() == R.id.signup_link_tos) {
            _showTOS();
        }
    }

    private void _showTOS() {
        // Stores the entered values on the current user first, so they are kept while the terms
        // are shown.
        _storeUserData();
        tuiController.showTOS();
    }

    private void createAccount() {
        // A second tap while a request is pending returns at once; setProcessingSignup also
        // disables the button.
        if (!processingSignup) {
            setProcessingSignup(true);
        } else {
            return;
        }

        if (validateFields()) {
            _storeUserData();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.common_sendingRequest));
            progressDialog.show();
            final StdSignUpScene callback = this;
            // The request runs off the UI thread, and its result comes back through onSignupError
            // or onSignupOk.
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    tuiController.processUserSignup(callback, getContext());
                }
            });
        } else {
            // A validation failure re-enables the button so the user can correct the fields and
            // retry.
            setProcessingSignup(false);
        }
    }

    private void _storeUserData() {
        User u = tuiController.getCurrentUser();
        // With no current user, a fresh User is filled in and then handed to
        // updateCurrentUserData.
        if (u == null) {
            Debug.w("SignUp2Scene.nextSignupStep: NO USER!!!");
            u = new User();
        }
        u.setName(etName.getText().toString().trim());
        // The surname is cleared because the form has a single name field.
        u.setSurname(null);
        u.setEmail(etEmail.getText().toString().trim());
        u.setPhone(etPhone.getText().toString().trim());
        u.setPhonePrefix(spnPhonePrefix.getSelectedItem().toString());
        // Upper-casing with Locale.ROOT keeps the code independent of the device locale; a Turkish
        // locale, for example, would map i to a dotted capital.
        u.setTempAuthCode(etAuthCode.getText().toString().toUpperCase(Locale.ROOT).trim());
        // The email counts as verified only when it exactly equals one of the autocomplete
        // suggestions.
        u.setEmailVerified(_isVerifiedEmail(u.getEmail()));

        // The password is trimmed here, but validateFields rejects passwords with surrounding
        // spaces, so for a submitted password the trim changes nothing. When reached from
        // _showTOS, no validation has run.
        tuiController.setCurrentUserPassword(etPass.getText().toString().trim(), true);
        tuiController.updateCurrentUserData(u);
    }

    /**
     * Scans the suggestion adapter linearly and stops at the first exact match. An empty email, a
     * missing adapter or an empty adapter gives false.
     */
    private boolean _isVerifiedEmail(final String email) {
        boolean out = false;
        if (ValidationUtils.isNoEmpty(email)) {
            final ListAdapter adapter = etEmail.getAdapter();
            if (adapter != null) {
                final int c = etEmail.getAdapter().getCount();
                if (c > 0) {
                    boolean contIdx = true;
                    int idx = 0;
                    while (contIdx && idx < c) {
                        final String temp = (String) adapter.getItem(idx);
                        if (email.equals(temp)) {
                            out = true;
                            contIdx = false;
                        }
                        idx++;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Keeps the flag and the button's enabled state in step.
     */
    private void setProcessingSignup(final boolean p) {
        this.processingSignup = p;
        btnCreateAccount.setEnabled(!p);
    }

    /**
     * Checks run in the order email, phone, name, terms, password and stop at the first failure,
     * so only one error and one toast appear. Failures of email, phone and password are also
     * tracked as usage events; failures of name and terms are not.
     */
    private boolean validateFields() {
        boolean out = true;

        boolean valid = ValidationUtils.validateEmail(etEmail.getText().toString());
        if (!valid) {
            etEmail.setError(getString(R.string.signup_error_badEmail));
            tuiController.trackUsageValidationErrorEvent("email");
            tuiController.showToast(R.string.signup_error_badEmail, true, 3);
            out = false;
        }

        if (out) {
            valid = ValidationUtils.validateLocalPhone(etPhone.getText().toString());
            if (!valid) {
                etPhone.setError(getString(R.string.signup_error_badPhone));
                tuiController.trackUsageValidationErrorEvent("phone");
                tuiController.showToast(R.string.signup_error_badPhone, true, 3);
                out = false;
            }

            if (out) {
                valid = !ValidationUtils.isEmpty(etName.getText().toString());

                if (!valid) {
                    etName.setError(getString(R.string.signup_error_noName));
                    tuiController.showToast(R.string.signup_error_noName, true, 3);
                    out = false;
                }

                if (out && !chkTos.isChecked()) {
                    chkTos.setError(getString(R.string.signup_error_acceptTOS));
                    tuiController.showToast(R.string.signup_error_acceptTOS, true, 3);
                    out = false;
                }

                if (out) {

                    //new pass verification
                    final String newPass1 = etPass.getText().toString();
                    // Example: "" fails as empty, " abcd" fails the whitespace check, "abc" fails
                    // the length check, and "abcd" passes.
                    if (newPass1 == null || newPass1.length() == 0) {
                        etPass.setError(getString(R.string.signup_error_badPass));
                        tuiController.trackUsageValidationErrorEvent("pass-empty");
                        tuiController.showToast(R.string.signup_error_badPass, true, 3);
                        out = false;
                    } else if (!newPass1.equals(newPass1.trim())) {
                        etPass.setError(getString(R.string.signup_error_passIncludesEspaces));
                        tuiController.trackUsageValidationErrorEvent("pass-emptySpaces");
                        tuiController.showToast(R.string.signup_error_passIncludesEspaces, true, 3);
                        out = false;
                    } else if (newPass1.length() < 4) {
                        etPass.setError(getString(R.string.signup_error_passTooShort));
                        tuiController.trackUsageValidationErrorEvent("pass-len");
                        tuiController.showToast(R.string.signup_error_passTooShort, true, 3);
                        out = false;
                    }
                }
            }
        }
        return out;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        if (view.getId() == R.id.signup_spn_phonePrefix) {
            tuiController.trackUsageScene("a-CountrySelection");
        }
        return false;
    }

    @Override
    public void onSignupError(final String message, final boolean isUserPresent) {
        // The callback can arrive on the background thread, so all dialog, button and navigation
        // work is posted to the UI thread.
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The button is re-enabled so the user can submit again after the error toast.
                setProcessingSignup(false);
                tuiController.showToast(message, true, 3);

                // When the error says the user already exists, the scene goes to login with
                // argument 1.
                if (isUserPresent) {
                    tuiController.goToLogin(1);
                }
            }
        });
    }

    @Override
    public void onSignupOk(final User u) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Linking the authorization code starts whether or not the account is validated,
                // and it runs alongside the navigation below.
                if (u.getTempAuthCode() != null && u.getTempAuthCode().length() > 0) {
                    _addAuthOnBackground(u);
                }
                // A validated user sees a greeting alert and then goes home; otherwise the flow
                // moves to the confirmation code step.
                if (u.isValidated()) {
                    tuiController.showAlert(R.string.signup_title, getString(R.string.login_ok, u.getName()), 1, new Runnable() {
                        @Override
                        public void run() {
                            tuiController.gotoHome();
                        }
                    });
                } else {
                    tuiController.goToSignUpConfirmationCodeStep();
                }
            }
        });
    }

    /**
     * Runs the linking on a background task. Only an error reaches the user, as a toast on the UI
     * thread, and success is ignored.
     */
    private void _addAuthOnBackground(final User u) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                final LinkAuthorizationProcessCallback linkCallback = new LinkAuthorizationProcessCallback() {
                    @Override
                    public void onLinkAuthorizationError(final String message) {
                        tuiController.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                tuiController.showToast(R.string.signup_error_cannotValidateAuthorization, true, 2);
                            }
                        });
                    }

                    @Override
                    public void onLinkAuthorizationOk(final User user) {
                    }
                };
                tuiController.processLinkAuthorization(linkCallback, getContext(), u.getTempAuthCode());
            }
        });
    }
}
