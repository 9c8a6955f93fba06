/*
 * Lets the user enter a four-digit confirmation code, one digit per field, to validate the new
 * account, or ask for the code to be sent again. Focus moves forward automatically as each of the
 * first three fields receives text. Validate and resend each show a progress dialog and call the
 * controller on a worker through AsyncUtils, with this scene as the callback. The callbacks return
 * to the UI thread to dismiss the dialog and report the outcome. A flag in the UI config manager
 * is set when the scene is built and cleared on successful validation or on close.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.RequestSendValidationCodeProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ValidateUserProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class SignUpConfirmationCodeScene extends Scene implements View.OnClickListener, RequestSendValidationCodeProcessCallback, ValidateUserProcessCallback {

	/**
	 * Shared by the validate and resend requests. The callback that handles a request dismisses it
	 * and sets it to null.
	 */
	private ProgressDialog progressDialog;
	private EditText etCode1;
	private EditText etCode2;
	private EditText etCode3;
	private EditText etCode4;
	

	public SignUpConfirmationCodeScene(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_signupcode, R.string.signup_title, R.drawable.minilogo, 1, 0, true);

		// Concreta el título de la cabecera con el número de teléfono
		User currentUser = tuiController.getCurrentUser();
		if(currentUser!=null) {
			TextView txtHeader = (TextView) findViewById(R.id.signup_txt_header);
			// The header shows the phone prefix and number joined with no separator.
			txtHeader.setText(getString(R.string.signup_confcode_header, currentUser.getPhonePrefix()+currentUser.getPhone()));
		}
		
		// Enlace de reenvío del código
		findViewById(R.id.signup_txt_resendCode).setOnClickListener(this);
		
		// Botón de validación del código
		findViewById(R.id.signup_btn_validate).setOnClickListener(this);
		
		// Controles de introducción del código
		etCode1 = (EditText) findViewById(R.id.signup_et_code1);
		etCode2 = (EditText) findViewById(R.id.signup_et_code2);
		etCode3 = (EditText) findViewById(R.id.signup_et_code3);
		etCode4 = (EditText) findViewById(R.id.signup_et_code4);
		// Chains field 1 to 2, 2 to 3 and 3 to 4. The last field has no watcher, so typing there
		// leaves focus in place.
		etCode1.addTextChangedListener(new TransferFocusWatcher(etCode2));
		etCode2.addTextChangedListener(new TransferFocusWatcher(etCode3));
		etCode3.addTextChangedListener(new TransferFocusWatcher(etCode4));
	
		// Marcamos que estamos en la pantalla de validación de código
		tuiController.getUiConfigManager().setInValidationCodeScene(true);
		
	}

	@Override
	public void onClick(View v) {

		tuiController.hideSWKeyboard();

		if(v.getId()==R.id.signup_txt_resendCode) {
			_processRequestSendValidationCode();
		}
		else if(v.getId()==R.id.signup_btn_validate) {
			_processValidationCode();
		}
	}
	
	private void _processValidationCode() {
		
		// Nothing is sent unless all four fields hold a single digit. validateDigit has already
		// shown any error.
		if(validateFields()) {
			
			// Obtenemos el código introducido
			StringBuilder sb = new StringBuilder(4);
			// Each field is trimmed and appended in order, so fields holding 1, 2, 3 and 4 give
			// the code "1234".
			sb.append(etCode1.getText().toString().trim()).append(etCode2.getText().toString().trim()).append(etCode3.getText().toString().trim()).append(etCode4.getText().toString().trim());
			final String code = sb.toString();
			
			// Mostramos el diálogo de envío de la petición
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_sendingRequest));
			progressDialog.show();

			// Lanzamos la llamada...
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					tuiController.processValidateUser(SignUpConfirmationCodeScene.this, getContext(), code);
				}
			};
			AsyncUtils.execute(runnable);
			
		}
		
	}

	private boolean validateFields() {
		
		// The && chain short-circuits, so checking stops at the first bad field and only that
		// field gets an error and a toast.
		boolean valid = true
				&& validateDigit(etCode1)
				&& validateDigit(etCode2)
				&& validateDigit(etCode3)
				&& validateDigit(etCode4)
			;
		
		return valid;
	}

	/**
	 * Accepts text that parses as an integer from 0 to 9. "7" passes. "a" throws and leaves digito
	 * at -1, and "12" parses to 12; both get the bad-character message. Empty text gets the
	 * required-field message.
	 */
	private boolean validateDigit(EditText v) {
		
		String str = v.getText().toString();
		
		String errMsg = null;
		
		if(ValidationUtils.isEmpty(str)) {
			errMsg = getString(R.string.signup_error_requiredField); 
		}
		else {
			int digito = -1;
			// Any parse failure keeps the -1 sentinel, which the range check below turns into an
			// error.
			try { digito = Integer.parseInt(str); }  catch(Exception ex) {}
			if(digito<0 || digito>9) {
				errMsg = getString(R.string.signup_error_badValidationCodeChar);
			}
		}
		
		boolean valid = true;
		if(errMsg!=null) {
			valid = false;
			v.setError(errMsg);
			tuiController.showToast(errMsg, true, 3);
		}
		
		return valid;
	}

	/**
	 * Checks no input. It only asks the controller to resend the code, and the outcome comes back
	 * through the RequestSendValidationCode callbacks.
	 */
	private void _processRequestSendValidationCode() {
		
		// Mostramos el diálogo de envío de la petición
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.common_sendingRequest));
		progressDialog.show();

		// Lanzamos la llamada...
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				tuiController.processResendUserValidationCode(SignUpConfirmationCodeScene.this, getContext());
			}
		};
		AsyncUtils.execute(runnable);
		
	}
	

	@Override
	public void onRequestSendValidationCodeError(final String errMsg) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				tuiController.showToast(errMsg, true, 3);
			}
		});
		
	}

	@Override
	public void onRequestSendValidationOk(User userRegistered) {
		
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// Success confirms the resend with a toast and leaves the entered digits as they
				// are.
				tuiController.showToast(R.string.signup_msg_validationCodeSentOK, true, 1);
			}
		});
	}

	@Override
	public void onValidateUserOk(User userValidated) {
		
		// Marcamos que ya no estamos en la pantalla de validación de código
		tuiController.getUiConfigManager().setInValidationCodeScene(false);
		
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				tuiController.showAlert(R.string.signup_title, getString(R.string.signup_msg_userValidatedOK), 1,
						new Runnable() {
					@Override
					public void run() {
						// Home is reached through the alert's runnable after the success message.
						tuiController.gotoHome();
					}
				});
			}
		});
		
	}

	@Override
	public void onValidateUserError(final String errMsg) {
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				tuiController.showToast(errMsg, true, 3);
			}
		});
	}
	
	
	@Override
	public void close() {
		// Marcamos que ya no estamos en la pantalla de validación de código
		tuiController.getUiConfigManager().setInValidationCodeScene(false);
	}


	/**
	 * Moves focus to the given next field once the watched field has any text. Clearing a field
	 * does not move focus back.
	 */
	private class TransferFocusWatcher implements TextWatcher {

		private View v;

		public TransferFocusWatcher(View nextField) {
			this.v = nextField;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(s!=null && s.length()>0) {
				v.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}
	
}
