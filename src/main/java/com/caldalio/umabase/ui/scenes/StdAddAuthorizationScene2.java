/*
 * Links an authorization from a code typed into a single field, and offers a dialog to have the
 * code resent to an email address. The add button checks only that the field is not blank,
 * upper-cases the code and passes it to the controller through AsyncUtils.execute; the help image
 * opens the resend dialog, prefilled with the current user's email when one is known. Both
 * requests share one progress dialog field that the callbacks dismiss on the UI thread before
 * showing the result, and a successful link returns one or two states depending on the previous
 * state id.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.LinkAuthorizationProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ResendAuthCodeProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.DialogRunnable;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.Locale;

/**
 * Scene to link an authorization by entering a single validation code.
 */
public class StdAddAuthorizationScene2 extends Scene implements
		INavigateUpCapableScene, View.OnClickListener,
		LinkAuthorizationProcessCallback, ResendAuthCodeProcessCallback {

	/**
	 * Set when either request starts; each callback dismisses it and sets it to null, checking for
	 * null first.
	 */
	private ProgressDialog progressDialog;

	private EditText etCode;

	// ================================================================
	// Setup
	// ================================================================

	public StdAddAuthorizationScene2(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_std_addauth2, R.string.addpm_business, R.drawable.minilogo, 1, 0, true);

		findViewById(R.id.addauth_btn_addAuth).setOnClickListener(this);
		// The help image, not a separate resend row, opens the resend-code dialog.
		findViewById(R.id.addauth_img_codehelp).setOnClickListener(this);

		etCode = (EditText)findViewById(R.id.addauth_et_code);
	}

	// ================================================================
	// UI Handling
	// ================================================================

	@Override
	public void onClick(View v) {
		tuiController.hideSWKeyboard();

		if(v.getId() == R.id.addauth_btn_addAuth){
			_processValidationCode();
		}
		else if(v.getId() == R.id.addauth_img_codehelp){
			askForEmailToResendCode();
		}
	}

	private void askForEmailToResendCode(){
		View view = uiController.inflateView(R.layout.dlg_resendauthcode);
		final AutoCompleteTextView etEmail = (AutoCompleteTextView)view.findViewById(R.id.resendauthcode_et_email);
		etEmail.setAdapter(FormUtils.buildEmailAutoCompleteAdapter(getContext()));
		// Prefills the email only when the current user has one; selectAll makes the first
		// keystroke replace it.
		User user = tuiController.getCurrentUser();
		if(user != null && user.getEmail() != null){
			etEmail.setText(user.getEmail());
			etEmail.selectAll();
		}
		// Only a valid email dismisses the dialog and starts the resend; otherwise an error is set
		// on the email field and the dialog is not dismissed here.
		DialogRunnable resendDialogAction = new DialogRunnable(){
			@Override
			public void run(AlertDialog dialog) {
				String email = etEmail.getText().toString();
				if(ValidationUtils.validateEmail(email)){
					dialog.dismiss();
					_processResendAuthCode(email);
				}
				else{
					etEmail.setError(getString(R.string.signup_error_badEmail));
				}
			}
		};
		tuiController.askForConfirmation(R.string.addauth_resendauthcodedlg_title,
				view,
				R.string.addauth_resendauthcodedlg_send,
				R.string.common_cancel,
				resendDialogAction);
	}

	// ================================================================
	// Process
	// ================================================================

	private void _processResendAuthCode(final String email){
		// Progress dialog
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.common_sendingRequest));
		progressDialog.show();
		// Process
		final ResendAuthCodeProcessCallback callback = this;
		// The controller call answers through onResendAuthCodeOk or onResendAuthCodeError on this
		// scene.
		AsyncUtils.execute(new Runnable(){
			@Override
			public void run(){
				tuiController.processResendAuthCode(callback, getContext(), email);
			}
		});
	}

	private void _processValidationCode(){
		if(validateFields()){
			// Progress dialog
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_sendingRequest));
			progressDialog.show();
			// Process
			final String code = etCode.getText().toString().trim().toUpperCase(Locale.ROOT);
			final LinkAuthorizationProcessCallback callback = this;
			AsyncUtils.execute(new Runnable(){
				@Override
				public void run(){
					tuiController.processLinkAuthorization(callback, getContext(), code);
				}
			});
		}
	}

	// ================================================================
	// Validation
	// ================================================================

	private boolean validateFields() {
		String error = null;
		// Only emptiness after trimming is checked; the characters themselves are not restricted,
		// so any non-blank text is sent.
		if(ValidationUtils.isEmpty(etCode.getText().toString().trim())){
			error = getString(R.string.addauth_error_requiredField);
		}
		if(error != null){
			etCode.setError(error);
			tuiController.showToast(error, true, 3);
		}
		return(error == null);
	}

	// ================================================================
	// Async Process Callback
	// ================================================================

	@Override
	public void onLinkAuthorizationOk(final User user){
		// Posted to the UI thread because it touches the progress dialog and shows an alert.
		tuiController.runOnUIThread(new Runnable(){
			@Override
			public void run() {
				// Hide progress
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Show Result
				tuiController.showAlert(R.string.addauth_msg_title,
						getString(R.string.addauth_msg_authLinkedOK),
						1,
						new Runnable(){
							@Override
							public void run(){
								// Coming from state 22: go back two states
								if(tuiController.getPrevStateId() == 22){
									// The two calls run in order, each stepping back one state.
									tuiController.backToPrevState();
									tuiController.backToPrevState();
								}
								else{
									tuiController.backToPrevState();
								}
							}
						});
			}
		});
	}

	@Override
	public void onLinkAuthorizationError(final String errorMsg) {
		// Leaves the entered code in place so it can be corrected and resubmitted.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Hide progress
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Show error
				tuiController.showToast(errorMsg, true, 3);
			}
		});
	}

	@Override
	public void onResendAuthCodeOk() {
		// Success is shown only as a toast; the scene stays open for the code to be entered.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Hide progress
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Show Result
				tuiController.showToast(R.string.addauth_resendcodeOK, true, 1);
			}
		});
	}

	@Override
	public void onResendAuthCodeError(final String errorMsg) {
		// Same handling as a link error: progress dialog cleared, message shown as a toast.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Hide progress
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Show error
				tuiController.showToast(errorMsg, true, 3);
			}
		});
	}

	// ================================================================
	// State
	// ================================================================

	@Override
	public void close() {
		// Clears the UI config manager's validation-code-scene flag whenever this scene closes.
		tuiController.getUiConfigManager().setInValidationCodeScene(false);
	}

	@Override
	public void onNavigateUp(){
		// Up navigation always steps back one state, unlike a successful link coming from state
		// 22.
		tuiController.backToPrevState();
	}
}
