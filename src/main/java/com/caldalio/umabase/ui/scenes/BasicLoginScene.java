/*
 * Login screen that gathers a user id and password and sends a login or password-reset request on
 * a background thread through AsyncUtils. A progress dialog shows while the request runs. The
 * controller reports the outcome through this scene's callback methods, and each one posts its
 * work to the UI thread before touching views. The processingLogin flag and the disabled login
 * button block a second submit until an error arrives.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.LoginProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RecoverPasswordProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.DialogRunnable;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class BasicLoginScene extends Scene implements View.OnClickListener, LoginProcessCallback, RecoverPasswordProcessCallback {

	/**
	 * Shared by login and reset requests; whichever callback arrives dismisses and clears it.
	 */
	private ProgressDialog progressDialog;
		
	private AutoCompleteTextView etUserID;
	private EditText etPass;
	private Button btnLogin;
	private ArrayAdapter<String> emailAutoCompleteAdapter;

	/**
	 * Set before validation and cleared on a validation failure or a login or recovery error;
	 * success leaves it set.
	 */
	private boolean processingLogin = false;
	/**
	 * 0 is the only value assigned here. With it, the user id field is taken as an email for
	 * password reset, and it is passed unchanged to processUserLogin.
	 */
	private int userIdType = 0;

	public BasicLoginScene(TakseeUIController tuiController, int gradientResourceId) {
		super(tuiController, R.layout.scn_basic_login, R.string.login_title, R.drawable.minilogo, gradientResourceId, R.menu.menulogin, true);
		etUserID = (AutoCompleteTextView)findViewById(R.id.login_et_userid);
		emailAutoCompleteAdapter = FormUtils.buildEmailAutoCompleteAdapter(getContext());
		etUserID.setAdapter(emailAutoCompleteAdapter);
		SceneUtils.setlabelToTextView(getContext().getResources(), etUserID, R.string.login_email, null);
		etPass = (EditText)findViewById(R.id.login_et_pass);
		SceneUtils.setlabelToTextView(getContext().getResources(), etPass, R.string.login_pass, null);
		btnLogin = (Button)findViewById(R.id.login_btn_login);
		btnLogin.setOnClickListener(this);
		findViewById(R.id.login_btn_signup).setOnClickListener(this);
		findViewById(R.id.login_txt_resetPass).setOnClickListener(this);
	}

	@Override					
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.login_menu_signup) {
			tuiController.goToSignUpStart();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any action, so dialogs and toasts are not covered.
		tuiController.hideSWKeyboard();
		int id = v.getId();
		if (id == R.id.login_btn_login) {
			processLogin();
		} else if (id == R.id.login_btn_signup) {
			tuiController.goToSignUpStart();
		} else if (id == R.id.login_txt_resetPass) {
			askForEmailToResetPassword();
		}
	}

	private void askForEmailToResetPassword() {
		String userEmail = userIdType != 0 ? null : etUserID.getText().toString();
		if (userEmail != null && !ValidationUtils.validateEmail(userEmail)) {
			userEmail = null;
		}
		if (userEmail != null) {
			processResetPassword(userEmail);
		} else {
			View layout = uiController.inflateView(R.layout.dlg_resetpass);
			final EditText etRecoveryEmail = (EditText)layout.findViewById(R.id.resetpass_et_email);
			// The dialog is dismissed only on a valid email; an invalid one shows a toast and
			// leaves the dialog open for correction.
			DialogRunnable dr = new DialogRunnable() {
				@Override
				public void run(AlertDialog dialog) {
					String email = etRecoveryEmail.getText().toString();
					if (ValidationUtils.validateEmail(email)) {
						dialog.dismiss();
						processResetPassword(email);
					} else {
						tuiController.showToast(R.string.signup_error_badEmail, true, 3);
					}
				}
			};
			tuiController.askForConfirmation(R.string.resetpass_resetPassTitle, layout, R.string.common_accept, R.string.common_cancel, dr);			
		}
	}
	private void processResetPassword(final String email) {
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.common_sendingRequest));
		progressDialog.show();
		// Inside the anonymous Runnable, this would refer to the Runnable, so the scene is
		// captured here as the callback.
		final BasicLoginScene callback = this;
		AsyncUtils.execute(new Runnable() {
			@Override
			public void run() {
				tuiController.processUserPasswordRecovery(callback, getContext(), email);
			}
		});
	}
	
	private void processLogin() {
		// The flag and button are set before validation, so taps during the request are ignored;
		// failed validation resets them.
		if (!processingLogin) {
			setProcessingLogin(true);
			if (validateFields()) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage(getString(R.string.common_sendingRequest));
				progressDialog.show();
				// Values are read on the UI thread and captured as finals, because the Runnable
				// runs on another thread.
				final String userId = etUserID.getText().toString().trim();
				final String pass = etPass.getText().toString().trim();
				final BasicLoginScene callback = this;
				AsyncUtils.execute(new Runnable() {
					@Override
					public void run() {
						tuiController.processUserLogin(callback, getContext(), userIdType, userId, pass, null, true);
					}
				});
			} else {
				setProcessingLogin(false);
			}
		}
	}
	
	private void setProcessingLogin(boolean processing) {
		this.processingLogin = processing;
		// The button state mirrors the flag, so it is disabled exactly while a login is pending.
		btnLogin.setEnabled(!processing);
	}

	/**
	 * Stops at the first empty field, so at most one error mark and one toast are shown.
	 */
	private boolean validateFields() {
		boolean valid = true;
		String userID = etUserID.getText().toString();
		if (ValidationUtils.isEmpty(userID)) {
			etUserID.setError(getString(R.string.signup_error_requiredField));
			tuiController.showToast(R.string.signup_error_requiredField, true, 3);
			valid = false;
		}
		if (valid) {
			String pass = etPass.getText().toString();
			if (ValidationUtils.isEmpty(pass)) {
				etPass.setError(getString(R.string.signup_error_requiredField));
				tuiController.showToast(R.string.signup_error_requiredField, true, 3);
				valid = false;
			}
		}
		return valid;
	}
	
	@Override
	public void onLoginOK(final User u) {
		// May be called off the UI thread, so all dialog and navigation work is posted there.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// The flag stays set, so login stays disabled until the alert's action navigates
				// home.
				tuiController.showAlert(R.string.login_title, getString(R.string.login_ok, u.getName()), 1, new Runnable() {
					@Override
					public void run() {
						tuiController.gotoHome();	
					}
				});				
			}
		});
	}
	@Override
	public void onLoginError(final String errorCode) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				setProcessingLogin(false);
				// errorCode is ignored here; every login failure shows the same bad-credentials
				// message.
				tuiController.showToast(R.string.login_error_badCredentials, true, 3);
			}
		});
	}
	@Override
	public void onRecoverPasswordOK() {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// After a successful reset request the scene stays on the login screen.
				tuiController.showAlert(R.string.login_title, getString(R.string.resetpass_passwordRecoverySentOK), 1, null);
			}
		});
	}
	@Override
	public void onRecoverPasswordError(final String errorCode) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				setProcessingLogin(false);
				// Unlike login errors, the recovery errorCode text is shown to the user as is.
				tuiController.showToast(errorCode, true, 3);
			}
		});
	}

}
