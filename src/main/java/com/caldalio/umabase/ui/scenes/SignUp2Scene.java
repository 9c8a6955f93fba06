/*
 * Collects the user's name and surname as the second sign-up step, then submits the registration.
 * A click on the next button validates the fields and copies them into the controller's current
 * user. It then shows a progress dialog and runs processUserSignup on a worker through AsyncUtils,
 * passing this scene as the SignUpProcessCallback. The callbacks return to the UI thread and close
 * the dialog. On error they re-enable the button; on success they move on to home or to the
 * confirmation-code step. An optional custom panel adds fields, which are checked and copied after
 * the built-in ones.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.customization.ui.CustomSignup2PanelController;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.SignUpProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.ValidationUtils;

public class SignUp2Scene extends Scene implements View.OnClickListener, SignUpProcessCallback {

	/**
	 * Guards against double submission, and setProcessingSignup keeps it matched to the next
	 * button's enabled state.
	 */
	private boolean processingSignup = false;
	
	/**
	 * A new dialog is created for each submission. The callbacks set it to null once dismissed, so
	 * their null check skips a second dismiss.
	 */
	private ProgressDialog progressDialog;
	private EditText etName;
	private EditText etSurname;
	private Button btnNextStep;

	/**
	 * Null when the UI customization offers no extra sign-up fields, and every use checks for
	 * null.
	 */
	private CustomSignup2PanelController customPanelController;
	
	public SignUp2Scene(TakseeUIController tuiController) {
		super(tuiController, R.layout.scn_signup2, R.string.signup_title, R.drawable.minilogo, 1, 0, true);

		Resources res = getContext().getResources();

		// Prefills the fields from the controller's user, so coming back to this step keeps the
		// earlier values. With no user the fields start empty.
		User currentUser = tuiController.getCurrentUser();

		// Inicializamos los campos con los valores existentes
		etName = (EditText) findViewById(R.id.signup_et_name);
		if(currentUser!=null) etName.setText(currentUser.getName());
		// The Paint returned for the name label is passed into the surname call, so both labels
		// share it.
		Paint paint = SceneUtils.setlabelToTextView(res, etName, R.string.signup_name, null);
		etSurname = (EditText) findViewById(R.id.signup_et_surname);
		if(currentUser!=null) etSurname.setText(currentUser.getSurname());
		SceneUtils.setlabelToTextView(res, etSurname, R.string.signup_surname, paint);
		
		// Boton de continuar
		btnNextStep = (Button) findViewById(R.id.signup_btn_next);
		btnNextStep.setOnClickListener(this);

		// Enlace a los TOS
		TextView link_tos = (TextView) findViewById(R.id.signup_link_tos);
		link_tos.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		link_tos.setClickable(true);
		link_tos.setOnClickListener(this);
		
		// Seccion para personalizar con mas campos el alta de usuario
		this.customPanelController = tuiController.getUICustomization().getCustomSignup2PanelController();
		// The custom panel is initialised with its own container from this layout, only when the
		// customization supplies one.
		if(customPanelController!=null) {
			customPanelController.init(tuiController, findViewById(R.id.signup2_pnl_custom));
		}
		
	}

	@Override
	public void onClick(View v) {

		tuiController.hideSWKeyboard();

		if(v.getId()==R.id.signup_btn_next) {
			nextSignupStep();
		}
		else if(v.getId()==R.id.signup_link_tos) {
			_showTOS();
		}
		
	}

	private void _showTOS() {
		tuiController.showTOS();
	}
	
	private void nextSignupStep() {

		// Proteccion contra el doble click
		if(processingSignup) return;
		
		// Set before validation, so a click during the checks is already blocked. The else branch
		// below undoes it when validation fails.
		setProcessingSignup(true);
		
		if(validateFields()) {
			
			// Obtenemos los datos del usuario
			User currentUser = tuiController.getCurrentUser();
			// Falls back to a fresh User so the submission can still go ahead. The missing user is
			// only logged as a warning.
			if(currentUser==null) {
				Debug.w("SignUp2Scene.nextSignupStep: NO USER!!!");
				currentUser = new User();
			}
			// Stored trimmed, so surrounding spaces never reach the user record.
			currentUser.setName(etName.getText().toString().trim());
			currentUser.setSurname(etSurname.getText().toString().trim());
			
			// Leemos los datos de la seccion de personalizacion
			if(customPanelController!=null) {
				// Runs after the built-in fields are set, so the custom panel works on the same
				// User and can add to it.
				customPanelController.updateUserData(currentUser);
			}
	
			// Actualizamos el usuario en el controlador de la UI
			tuiController.updateCurrentUserData(currentUser);

			// Mostramos el diálogo de carga
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getString(R.string.common_sendingRequest));
			progressDialog.show();

			// Enviamos la petición de hacer el signup
			Runnable runnable = new Runnable() {
				@Override
				public void run() {					
					// Runs on the worker. This scene receives the outcome through onSignupOk or
					// onSignupError.
					tuiController.processUserSignup(SignUp2Scene.this, getContext());
				}
			};
			AsyncUtils.execute(runnable);
		}
		else {
			// Validation failed, so the button is re-enabled straight away and nothing is sent.
			setProcessingSignup(false);
		}			
	}


	/**
	 * True disables the next button and false enables it, keeping the flag and the button
	 * consistent.
	 */
	private void setProcessingSignup(boolean processingSignup) {
		this.processingSignup = processingSignup;
		btnNextStep.setEnabled(!processingSignup);
	}

	/**
	 * Stops at the first failing check, so at most one toast shows. An empty name skips the
	 * surname check, and the custom panel is asked only when both built-in fields pass.
	 */
	private boolean validateFields() {

		boolean valid = true;
		
		if(ValidationUtils.isEmpty(etName.getText().toString())) {
			valid = false;
			etName.setError(getString(R.string.signup_error_noName));
			tuiController.showToast(R.string.signup_error_noName, true, 3);
		}

		if(valid && ValidationUtils.isEmpty(etSurname.getText().toString())) {
			valid = false;
			etSurname.setError(getString(R.string.signup_error_noSurname));
			tuiController.showToast(R.string.signup_error_noSurname, true, 3);
		}

		// Validamos la seccion de personalizacion
		if(valid && customPanelController!=null) {
			valid = customPanelController.validateFields();
		}

		return valid;
	}

	@Override
	public void onSignupError(final String errorMsg, final boolean usuarioYaRegistrado) {
		
		// The callback may arrive from the worker thread, so all view work is posted to the UI
		// thread.
		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// Only the error path re-enables the button. On success the scene navigates away
				// and the flag stays set.
				setProcessingSignup(false);
				tuiController.showToast(errorMsg, true, 3);

				// Si el usuario ya se encuentra registrado pasamos al login
				if(usuarioYaRegistrado) {
					// An already registered user is sent to login after the toast.
					tuiController.goToLogin(1);
				}
			}
		});
		
	}

	@Override
	public void onSignupOk(final User userRegistered) {

		tuiController.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// Validated users see an alert and then reach home through its runnable. Others
				// continue to the confirmation-code step.
				if(userRegistered.isValidated()) {
					tuiController.showAlert(R.string.signup_title, getString(R.string.login_ok, userRegistered.getName()), 1,
							new Runnable() {
						@Override
						public void run() {
							tuiController.gotoHome();
						}
					});					
				}
				else {
					tuiController.goToSignUpConfirmationCodeStep();
				}
			}
		});
		
	}
	
}
