/*
 * Drives a login form with a user id field offering email autocomplete, a password field, and
 * actions for login, sign-up and password reset. Clicks go through onClick to processLogin or
 * askForEmailToResetPassword. Each of these shows the shared progress dialog and hands a Runnable
 * to AsyncUtils.execute, which asks tuiController to do the work with this scene as callback. The
 * four callback methods post back through runOnUIThread, dismiss and clear that progress dialog,
 * then show the outcome. The processingLogin flag and the login button's enabled state are changed
 * together, so a second login cannot start while one is pending.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.LoginProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RecoverPasswordProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.DialogRunnable;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ValidationUtils;

/**
 * A standard/custom login form.
 */
public class StdLoginScene extends Scene implements View.OnClickListener, LoginProcessCallback,
        RecoverPasswordProcessCallback,
        INavigateUpCapableScene, IBackCapableScene {

    /**
     * Changed only through setProcessingLogin; true from a login click until validation fails or
     * an error callback arrives, and a successful login never clears it.
     */
    private boolean processingLogin = false;
    // 0 means the user id is an email
    private int userIdType = 0;
    /**
     * Its text serves both as the login id and, when it is a valid email, as the address for
     * password reset.
     */
    private AutoCompleteTextView etUserID;
    private ArrayAdapter<String> emailAutoCompleteAdapter;
    private Button btnLogin;
    protected EditText etPass;
    /**
     * Shared by the login and reset flows: each request creates a new one, and whichever callback
     * answers dismisses it and sets it to null, hence the null checks there.
     */
    private ProgressDialog progressDialog;

    /**
     * Protected so subclasses can pass their own layout; any layout used must contain
     * login_et_userid, login_et_pass, login_btn_login, login_btn_signup and login_txt_resetPass,
     * since these are used without null checks, while login_ll_forgotPass is optional. withLabels
     * decides whether both fields get text labels.
     */
    protected StdLoginScene(final TakseeUIController tuiController, final int layoutId,
            final boolean hasNavigation, final boolean withLabels) {
        super(tuiController, layoutId, R.string.login_title, R.drawable.minilogo, -1, 0,
                hasNavigation);

        this.etUserID = (AutoCompleteTextView) this.findViewById(R.id.login_et_userid);
        this.emailAutoCompleteAdapter =
                FormUtils.buildEmailAutoCompleteAdapter(this.getContext());
        this.etUserID.setAdapter(this.emailAutoCompleteAdapter);

        // set labels only when required
        if (withLabels) {
            SceneUtils.setlabelToTextView(this.getContext().getResources(), this.etUserID,
                    R.string.login_email, null, R.color.text_light);
        }

        this.etPass = (EditText) this.findViewById(R.id.login_et_pass);

        if (withLabels) {
            SceneUtils.setlabelToTextView(this.getContext().getResources(), this.etPass,
                    R.string.login_pass, null, R.color.text_light);
        }

        this.btnLogin = (Button) this.findViewById(R.id.login_btn_login);
        this.btnLogin.setOnClickListener(this);

        this.findViewById(R.id.login_btn_signup).setOnClickListener(this);
        this.findViewById(R.id.login_txt_resetPass).setOnClickListener(this);
        final View llForgotPass = this.findViewById(R.id.login_ll_forgotPass);
        // Optional view; when the layout has it, it opens the same reset flow as the reset text.
        if (llForgotPass != null) {
            llForgotPass.setOnClickListener(this);
        }
    }

    public StdLoginScene(final TakseeUIController tuiController) {
        // Standard layout, with navigation and with field labels.
        this(tuiController, R.layout.scn_std_login, true, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.login_menu_signup) {
            this.tuiController.goToSignUpStart();
        }

        // Returns true for every item, including ones not matched above, so any menu selection is
        // reported as handled.
        return true;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        //always hide SW keyboard
        this.tuiController.hideSWKeyboard();

        final int id = v.getId();

        // Ids not matched here do nothing beyond the keyboard hiding above.
        if (id == R.id.login_btn_login) {
            this.processLogin();
        } else if (id == R.id.login_btn_signup) {
            this.tuiController.goToSignUpStart();
        } else if (id == R.id.login_txt_resetPass || id == R.id.login_ll_forgotPass) {
            this.askForEmailToResetPassword();
        }
    }

    /**
     * Uses the entered user id as recovery email if it's a valid email, otherwise asks for one.
     */
    private void askForEmailToResetPassword() {

        String email = null;
        // Nothing in this class changes userIdType from 0. The text is not trimmed here, unlike in
        // processLogin, so it goes to validateEmail exactly as typed.
        if (this.userIdType == 0) {
            // we'll recover pass directly only if it's a valid email
            final String limitedByLongTypeEmail = this.etUserID.getText().toString();
            if (ValidationUtils.validateEmail(limitedByLongTypeEmail)) {
                email = limitedByLongTypeEmail;
            }
        }

        // A user id that is not a valid email, such as a plain name, leads to the dialog asking
        // for an address; a valid email skips the dialog and is sent at once.
        if (email == null) {

            final View dlgView = this.uiController.inflateView(R.layout.dlg_resetpass);
            final EditText etRecoveryEmail = (EditText) dlgView.findViewById(R.id.resetpass_et_email);

            // Dismisses the dialog and starts the reset only when the typed address validates;
            // otherwise it shows the bad-email toast and leaves the dialog to the caller.
            final DialogRunnable dlgRun = new DialogRunnable() {

                @Override
                public void run(final AlertDialog dlg)
                {
                    final String yetUnknowEmail = etRecoveryEmail.getText().toString();

                    if (ValidationUtils.validateEmail(yetUnknowEmail)) {
                        dlg.dismiss();
                        StdLoginScene.this.processResetPassword(yetUnknowEmail);
                    } else {
                        StdLoginScene.this.tuiController.showToast(R.string.signup_error_badEmail, true, 3);
                    }
                }

            };


            this.tuiController.askForConfirmation(R.string.resetpass_resetPassTitle, dlgView,
                    R.string.common_accept, R.string.common_cancel, dlgRun);

        } else {
            this.processResetPassword(email);
        }

    }

    /**
     * Processes password reset for the given email.
     *
     * @param email
     */
    private void processResetPassword(final String email) {


        // show a progressBar
        this.progressDialog = new ProgressDialog(this.getContext());
        // Replaces any earlier reference held in progressDialog.
        this.progressDialog.setMessage(this.getString(R.string.common_sendingRequest));

        //set pass reset callback
        final RecoverPasswordProcessCallback callback = this;

        this.progressDialog.show();

        final Runnable runnable = new Runnable() {

            @Override
            public void run()
            {
                StdLoginScene.this.tuiController.processUserPasswordRecovery(callback,
                        StdLoginScene.this.getContext(), email);
            }
        };

        // The outcome arrives through onRecoverPasswordOK or onRecoverPasswordError; this flow
        // does not set processingLogin.
        AsyncUtils.execute(runnable);
    }

    private void processLogin() {
        // Clicks arriving while a login is pending are ignored.
        if (!this.processingLogin) {

            // Set before validation so the button is disabled at once; it is reset below if
            // validation fails.
            this.setProcessingLogin(true);

            if (this.validateFields()) {
                // show a progressBar
                this.progressDialog = new ProgressDialog(this.getContext());
                this.progressDialog.setMessage(this.getString(R.string.common_sendingRequest));
                // Both values are trimmed and read here, on the calling thread, before the
                // Runnable captures them.
                final String userId = this.etUserID.getText().toString().trim();
                final String pass = this.etPass.getText().toString().trim();

                this.progressDialog.show();

                //set login callback
                final LoginProcessCallback callback = this;

                final Runnable runnable = new Runnable() {

                    @Override
                    public void run()
                    {
                        // ensure that we have a non-null user (ie, may not yet logged in:
                        User curUser = StdLoginScene.this.tuiController.getCurrentUser();
                        // When no user is stored yet, a new User whose email is the entered id is
                        // stored first, so the current user is non-null when processUserLogin
                        // runs.
                        if (curUser == null) {
                            curUser = new User();
                            curUser.setEmail(userId);
                            StdLoginScene.this.tuiController.updateCurrentUserData(curUser);
                        }

                        // The result comes back through onLoginOK or onLoginError on this scene.
                        StdLoginScene.this.tuiController.processUserLogin(callback,
                                StdLoginScene.this.getContext(), StdLoginScene.this.userIdType,
                                userId, pass, null, true);
                    }
                };
                AsyncUtils.execute(runnable);
            } else {
                //allow retry
                this.setProcessingLogin(false);
            }
        }
    }

    /**
     * Keeps the flag and the login button in step: the button is enabled exactly when no login is
     * pending.
     */
    private void setProcessingLogin(final boolean processingLogin) {
        this.processingLogin = processingLogin;
        this.btnLogin.setEnabled(!processingLogin);
    }

    /**
     * Stops at the first empty field: the password is checked only if the user id passed, so at
     * most one error mark and one toast appear. The check uses the untrimmed text.
     */
    private boolean validateFields() {
        boolean validated = true;

        if (ValidationUtils.isEmpty(this.etUserID.getText().toString())) {
            validated = false;
            this.etUserID.setError(this.getString(R.string.signup_error_requiredField));
            this.tuiController.showToast(R.string.signup_error_requiredField, true, 3);
        }

        if (validated && ValidationUtils.isEmpty(this.etPass.getText().toString())) {
            validated = false;
            this.etPass.setError(this.getString(R.string.signup_error_requiredField));
            this.tuiController.showToast(R.string.signup_error_requiredField, true, 3);
        }

        return validated;
    }

    /**
     * @see com.caldalio.umabase.servicecallbacks.user.LoginProcessCallback#onLoginOK(com.caldalio.umabase.model.user.User)
     */
    @Override
    public void onLoginOK(final User user) {
        // Posted through runOnUIThread so the dialog and alert work is done there, whichever
        // thread delivers the callback.
        this.tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run()
            {
                if (StdLoginScene.this.progressDialog != null) {
                    StdLoginScene.this.progressDialog.dismiss();
                    StdLoginScene.this.progressDialog = null;
                }

                // Home is reached only from the alert's Runnable; the login button stays disabled
                // meanwhile.
                StdLoginScene.this.tuiController.showAlert(R.string.login_title,
                        StdLoginScene.this.getString(R.string.login_ok, user.getName()),
                        Toast.LENGTH_LONG, new Runnable() {

                            @Override
                            public void run()
                            {
                                StdLoginScene.this.tuiController.gotoHome();
                            }
                        });
            }
        });
    }

    /**
     * @see com.caldalio.umabase.servicecallbacks.user.LoginProcessCallback#onLoginError(java.lang.String)
     */
    @Override
    public void onLoginError(final String error) {

        this.tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run()
            {
                if (StdLoginScene.this.progressDialog != null) {
                    StdLoginScene.this.progressDialog.dismiss();
                    StdLoginScene.this.progressDialog = null;
                }

                // Re-enables the login button so the user can retry.
                StdLoginScene.this.setProcessingLogin(false);

                final AlertDialog.Builder alertBuilder =
                        DialogUtils.getAlertBuilder(StdLoginScene.this.getContext());

                alertBuilder.setIcon(R.drawable.ic_dialog_error);
                // The error string passed in is not shown; every login failure gets the
                // bad-credentials message, with sign-up offered as the negative button.
                alertBuilder.setMessage(R.string.login_error_badCredentials);
                alertBuilder.setPositiveButton(R.string.common_accept, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                    }
                });
                alertBuilder.setNegativeButton(R.string.login_signupAction, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                        StdLoginScene.this.tuiController.goToSignUpStart();
                    }
                });

                alertBuilder.show();
            }
        });
    }

    /**
     * @see com.caldalio.umabase.servicecallbacks.user.RecoverPasswordProcessCallback#onRecoverPasswordOK()
     */
    @Override
    public void onRecoverPasswordOK() {

        this.tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run()
            {
                if (StdLoginScene.this.progressDialog != null) {
                    StdLoginScene.this.progressDialog.dismiss();
                    StdLoginScene.this.progressDialog = null;
                }

                // A null Runnable means nothing follows the alert; the user stays on this scene.
                StdLoginScene.this.tuiController.showAlert(R.string.login_title,
                        StdLoginScene.this.getString(R.string.resetpass_passwordRecoverySentOK),
                        Toast.LENGTH_LONG, null);
            }
        });
    }

    /**
     * @see com.caldalio.umabase.servicecallbacks.user.RecoverPasswordProcessCallback#onRecoverPasswordError(java.lang.String)
     */
    @Override
    public void onRecoverPasswordError(final String error) {
        this.tuiController.runOnUIThread(new Runnable() {

            @Override
            public void run()
            {
                if (StdLoginScene.this.progressDialog != null) {
                    StdLoginScene.this.progressDialog.dismiss();
                    StdLoginScene.this.progressDialog = null;
                }

                // Re-enables the login button along with closing the progress dialog.
                StdLoginScene.this.setProcessingLogin(false);

                // Unlike login failures, the error text received is shown as is.
                StdLoginScene.this.tuiController.showToast(error, true, 3);
            }
        });
    }

    @Override
    public boolean onBack() {
        // Returns true only when a previous scene existed and was restored; false leaves the back
        // event to the caller.
        boolean back = false;
        if (this.tuiController.isBackToPrevSceneAvailable()) {
            back = true;
            this.tuiController.backToPrevState();
        }
        return back;
    }

    /*
     * (non-Javadoc)
     * @see com.caldalio.umabase.ui.scenes.INavigateUpCapableScene#onNavigateUp()
     */
    @Override
    public void onNavigateUp() {
        // With no previous scene, navigating up does nothing.
        if (this.tuiController.isBackToPrevSceneAvailable()) {
            this.tuiController.backToPrevState();
        }
    }

}
