/*
 * A single-field version of the confirmation-code step: the whole code is typed into one field and
 * only checked for being non-empty before it is sent. A tap on the help image asks for the code to
 * be sent again. Validate and resend each show a progress dialog and call the controller on a
 * worker through AsyncUtils, with this scene as the callback. The callbacks dismiss the dialog on
 * the UI thread. The in-validation-code-scene flag is set in the constructor and cleared on
 * successful validation or close.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.RequestSendValidationCodeProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ValidateUserProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.AsyncUtils;

public class SignUpConfirmationCodeScene2 extends Scene implements View.OnClickListener, RequestSendValidationCodeProcessCallback, ValidateUserProcessCallback {

	/**
	 * One dialog field serves both requests, and the callbacks dismiss it and set it to null.
	 */
	private ProgressDialog progressDialog;
	private EditText etCode;
	

	public SignUpConfirmationCodeScene2(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_signupcode2, R.string.signup_title, R.drawable.minilogo, 1, 0, true);

		// Concreta el título de la cabecera con el número de teléfono
		User currentUser = tuiController.getCurrentUser();
		if(currentUser!=null) {
			TextView txtHeader = (TextView) findViewById(R.id.signup_txt_header);
			txtHeader.setText(getString(R.string.signup_confcode_header, currentUser.getPhonePrefix()+currentUser.getPhone()));
		}
		
		// Enlace de reenvío del código
		findViewById(R.id.signup_img_codehelp).setOnClickListener(this);
		
		// Botón de validación del código
		findViewById(R.id.signup_btn_validate).setOnClickListener(this);
		
		// Control de introducción del código
		etCode = (EditText) findViewById(R.id.signup_et_code);
	
		// Marcamos que estamos en la pantalla de validación de código
		tuiController.getUiConfigManager().setInValidationCodeScene(true);
		
	}

	@Override
	public void onClick(View v) {

		tuiController.hideSWKeyboard();

		if(v.getId()==R.id.signup_img_codehelp) {
			_processRequestSendValidationCode();
		}
		else if(v.getId()==R.id.signup_btn_validate) {
			_processValidationCode();
		}
	}
	
	private void _processValidationCode() {
		
		if(validateFields()) {
			
			// Obtenemos el código introducido
			final String code = etCode.getText().toString().trim();
			
			// Mostramos el diálogo de envío de la petición
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_sendingRequest));
			progressDialog.show();

			// Lanzamos la llamada...
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					tuiController.processValidateUser(SignUpConfirmationCodeScene2.this, getContext(), code);
				}
			};
			AsyncUtils.execute(runnable);
			
		}
		
	}

	private boolean validateFields() {
		
		boolean valid = true;

		// Trimmed before the length test, so input made only of spaces counts as empty and gets
		// the required-field error.
		String str = etCode.getText().toString().trim();
		String errMsg = null;
		
		if(str.length()==0) {
			errMsg = getString(R.string.signup_error_requiredField); 
		}
		

		if(errMsg!=null) {
			valid = false;
			etCode.setError(errMsg);
			tuiController.showToast(errMsg, true, 3);
		}
		
		return valid;
	}

	/**
	 * Sends no input. The result arrives in onRequestSendValidationOk or
	 * onRequestSendValidationCodeError.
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
				tuiController.processResendUserValidationCode(SignUpConfirmationCodeScene2.this, getContext());
			}
		};
		AsyncUtils.execute(runnable);
		
	}
	

	@Override
	public void onRequestSendValidationCodeError(final String errMsg) {
		// Posted to the UI thread because the callback may run on the worker.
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
				
				// Going home waits for the alert's runnable.
				tuiController.showAlert(R.string.signup_title, getString(R.string.signup_msg_userValidatedOK), 1,
						new Runnable() {
					@Override
					public void run() {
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


}
