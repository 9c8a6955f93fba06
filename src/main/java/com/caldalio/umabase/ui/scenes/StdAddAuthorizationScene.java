/*
 * Collects a six-character authorization code split across six single-character fields and sends
 * it to link an authorization, with a dialog to have the code resent to an email address. Each
 * field moves focus to the next once it holds text, and a click on the add button validates all
 * six before upper-casing and joining them into one code. Both the link request and the resend
 * request show a progress dialog held in one shared field, are started through AsyncUtils.execute,
 * and report back through this scene's callback methods, which dismiss that dialog on the UI
 * thread and then show the outcome.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.Arrays;

public class StdAddAuthorizationScene extends Scene implements
		INavigateUpCapableScene, View.OnClickListener,
		LinkAuthorizationProcessCallback, ResendAuthCodeProcessCallback {

	/**
	 * Set each time either request starts, then dismissed and set to null by whichever callback
	 * answers; every callback checks for null before dismissing.
	 */
	private ProgressDialog progressDialog;

	private EditText etCode1;
	private EditText etCode2;
	private EditText etCode3;
	private EditText etCode4;
	private EditText etCode5;
	private EditText etCode6;

	/**
	 * Must stay in ascending char order because validateChar looks characters up with
	 * Arrays.binarySearch; digits (48 to 57) come before A to Z (65 to 90), so the string as
	 * written is sorted.
	 */
	private final static char[] ALLOWED_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();

	// ================================================================
	// Setup
	// ================================================================

	public StdAddAuthorizationScene(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_std_addauth, R.string.addauth_title,
				R.drawable.minilogo, 1, 0, true);

		// The add button and the resend-code row both go to onClick, which tells them apart by
		// view id.
		findViewById(R.id.addauth_btn_addAuth).setOnClickListener(this);
		findViewById(R.id.addauth_ll_resendCode).setOnClickListener(this);

		etCode1 = (EditText) findViewById(R.id.addauth_et_code1);
		etCode2 = (EditText) findViewById(R.id.addauth_et_code2);
		etCode3 = (EditText) findViewById(R.id.addauth_et_code3);
		etCode4 = (EditText) findViewById(R.id.addauth_et_code4);
		etCode5 = (EditText) findViewById(R.id.addauth_et_code5);
		etCode6 = (EditText) findViewById(R.id.addauth_et_code6);

		// Chains focus from field 1 through field 6; field 6 has no watcher, so focus stays on it
		// after the last character is typed.
		etCode1.addTextChangedListener(new TransferFocusWatcher(etCode2));
		etCode2.addTextChangedListener(new TransferFocusWatcher(etCode3));
		etCode3.addTextChangedListener(new TransferFocusWatcher(etCode4));
		etCode4.addTextChangedListener(new TransferFocusWatcher(etCode5));
		etCode5.addTextChangedListener(new TransferFocusWatcher(etCode6));
	}

	// ================================================================
	// UI Handling
	// ================================================================

	@Override
	public void onClick(View v) {
		// Runs for every click, before either the validation toasts or the resend dialog can
		// appear.
		tuiController.hideSWKeyboard();

		if (v.getId() == R.id.addauth_btn_addAuth) {
			_processValidationCode();
		} else if (v.getId() == R.id.addauth_ll_resendCode) {
			askForEmailToResendCode();
		}
	}

	private void askForEmailToResendCode() {
		View view = uiController.inflateView(R.layout.dlg_resendauthcode);
		final AutoCompleteTextView etEmail = (AutoCompleteTextView) view
				.findViewById(R.id.resendauthcode_et_email);
		etEmail.setAdapter(FormUtils
				.buildEmailAutoCompleteAdapter(getContext()));
		// Runs when the send button is pressed. Only a valid email dismisses the dialog and starts
		// the resend; otherwise an error is set on the email field and the dialog is not dismissed
		// here, so the address can be corrected.
		DialogRunnable resendDialogAction = new DialogRunnable() {
			@Override
			public void run(AlertDialog dialog) {
				String email = etEmail.getText().toString();
				if (ValidationUtils.validateEmail(email)) {
					dialog.dismiss();
					_processResendAuthCode(email);
				} else {
					etEmail.setError(getString(R.string.signup_error_badEmail));
				}
			}
		};
		tuiController.askForConfirmation(
				R.string.addauth_resendauthcodedlg_title, view,
				R.string.addauth_resendauthcodedlg_send, R.string.common_cancel,
				resendDialogAction);
	}

	// ================================================================
	// Process
	// ================================================================

	private void _processResendAuthCode(final String email) {
		// Progress dialog
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.common_sendingRequest));
		progressDialog.show();
		// Process
		final ResendAuthCodeProcessCallback callback = this;
		// The controller call is started through AsyncUtils.execute and answers through
		// onResendAuthCodeOk or onResendAuthCodeError on this scene.
		AsyncUtils.execute(new Runnable() {
			@Override
			public void run() {
				tuiController.processResendAuthCode(callback, getContext(),
						email);
			}
		});
	}

	/**
	 * Does nothing beyond the error markers when any field fails validation, so no progress dialog
	 * or request is started for an incomplete code.
	 */
	private void _processValidationCode() {
		if (validateFields()) {
			// Progress dialog
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_sendingRequest));
			progressDialog.show();
			// Process
			final String code = new StringBuilder(4)
					.append(etCode1.getText().toString().trim().toUpperCase())
					.append(etCode2.getText().toString().trim().toUpperCase())
					.append(etCode3.getText().toString().trim().toUpperCase())
					.append(etCode4.getText().toString().trim().toUpperCase())
					.append(etCode5.getText().toString().trim().toUpperCase())
					.append(etCode6.getText().toString().trim().toUpperCase())
					.toString();
			// The code built above joins the six trimmed, upper-cased fields in order; for
			// example, fields a, b, 3, c, d, 9 give "AB3CD9".
			final LinkAuthorizationProcessCallback callback = this;
			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {
					tuiController.processLinkAuthorization(callback,
							getContext(), code);
				}
			});
		}
	}

	// ================================================================
	// Validation
	// ================================================================

	private boolean validateFields() {
		// Short-circuits at the first failing field, so only that field gets an error marker and a
		// single toast is shown; later fields are not checked until it passes.
		return validateChar(etCode1) && validateChar(etCode2)
				&& validateChar(etCode3) && validateChar(etCode4)
				&& validateChar(etCode5) && validateChar(etCode6);
	}

	/**
	 * Upper-cases before the lookup so lowercase input such as "b" is accepted as 'B'. An empty or
	 * whitespace-only field fails as required; otherwise only the first character is looked up,
	 * and a negative binarySearch result means it is not in ALLOWED_CHARS.
	 */
	private boolean validateChar(EditText et) {
		String s = et.getText().toString().trim().toUpperCase();
		String error = null;
		if (ValidationUtils.isEmpty(s)) {
			error = getString(R.string.addauth_error_requiredField);
		} else if (Arrays.binarySearch(ALLOWED_CHARS, s.charAt(0)) < 0) {
			error = getString(R.string.addauth_error_badValidationCodeChar);
		}
		if (error != null) {
			et.setError(error);
			tuiController.showToast(error, true, 3);
		}
		return (error == null);
	}

	// ================================================================
	// Async Process Callback
	// ================================================================

	@Override
	public void onLinkAuthorizationOk(final User user) {
		// The dialog and alert work is posted with runOnUIThread, whatever thread invokes this
		// callback.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Hide progress
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Show Result
				tuiController.showAlert(R.string.addauth_msg_title,
						getString(R.string.addauth_msg_authLinkedOK),
						1, new Runnable() {
							@Override
							public void run() {
								// Returns to the previous state when the alert runs this Runnable,
								// so the scene stays up while the success message is shown.
								tuiController.backToPrevState();
							}
						});
			}
		});
	}

	@Override
	public void onLinkAuthorizationError(final String errorMsg) {
		// Clears the progress dialog and shows the returned message in a toast; the entered code
		// stays in the fields so it can be corrected and sent again.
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
		// Success is shown only as a toast; the scene stays open so the new code can be entered.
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
	public void onNavigateUp() {
		// Up navigation steps back one state, the same as after a successful link.
		tuiController.backToPrevState();
	}

	// ================================================================
	// Inner Class
	// ================================================================

	private class TransferFocusWatcher implements TextWatcher {

		/**
		 * The field to focus once this watcher's field holds any text; fixed at construction.
		 */
		private View next;

		public TransferFocusWatcher(View next) {
			this.next = next;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any non-empty content moves focus, including pasted text; deleting down to empty
			// keeps focus in this field.
			if (s != null && s.length() > 0) {
				next.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
