/*
 * Runs the second step of account sign-up: it prefills a form from the controller's current user,
 * tracks phone prefix choices, toggles password visibility, opens the terms, and submits. On
 * submit it validates the fields, copies the form into the controller's user, shows a progress
 * dialog, and runs processUserSignup in the background with this scene as its
 * SignUpProcessCallback. Both callbacks post back to the UI thread and dismiss the dialog. An
 * error re-enables the button; success may link a temporary authorization code in the background,
 * then goes home or to the confirmation-code step. The processingSignup flag and the button's
 * enabled state move together to block a second submission.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Switch;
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

/**
 * The scene is its own click, touch and sign-up callback, so the single onClick has to tell views
 * apart by their id.
 */
public class StdSignUpScene2 extends Scene implements View.OnClickListener, View.OnTouchListener, SignUpProcessCallback {
	/**
	 * Starts false and is flipped only by the eye icon in onClick; it chooses both the icon and
	 * the password input type.
	 */
	private boolean passVisible;
	private AutoCompleteTextView etEmail;
	private Spinner spnPhonePrefix;
	private EditText etPhone;
	private EditText etPass;
	private ImageView imgViewPass;
	private EditText etName;
	private EditText etSurname;
	private EditText etAuthCode;
	private Button btnCreateAccount;
	private Switch chkTos;
	/**
	 * Created in createAccount and dismissed and cleared by either callback; the null checks there
	 * make a second dismissal a no-op.
	 */
	private ProgressDialog progressDialog; 
	
	/**
	 * Becomes true when a submission starts. Only a validation failure or onSignupError clears it;
	 * after onSignupOk it stays true.
	 */
	private boolean processingSignup;
	/**
	 * The last prefix string the selection listener saw, so a tracking event is sent only when the
	 * selection really changes.
	 */
	private String currentPrefix;
	
	//=====================================================================================
	//===  LIFECYCLE METHODS
	//=====================================================================================
	public StdSignUpScene2(TakseeUIController tvController) {	
		super(tvController,R.layout.scn_std_signup2, R.string.signup_title, R.drawable.minilogo, 2, 0, true);

		processingSignup=false;
		passVisible=false;
		// May be null, which is why every prefill below is guarded.
		User proposedUser=tuiController.getCurrentUser();
		
		//===== Dynamic texts
		etEmail=(AutoCompleteTextView) findViewById(R.id.signup2_et_email);
		AutoCompleteTextView autoCompleteTextView = etEmail;
		// This adapter's suggestions also decide, in _isVerifiedEmail, whether an email counts as
		// verified.
		autoCompleteTextView.setAdapter(FormUtils.buildEmailAutoCompleteAdapter(getContext()));
		if (proposedUser!=null) etEmail.setText(proposedUser.getEmail());
		spnPhonePrefix=(Spinner)findViewById(R.id.signup2_spn_phonePrefix);
		String defaultIntPrefix=getString(R.string.custom_defaultIntPrefix);
		if (proposedUser!=null && proposedUser.getPhonePrefix()!=null) defaultIntPrefix=proposedUser.getPhonePrefix();
		// Stays 0 when no parsed prefix's text equals the default, so the first entry is selected.
		// The loop does not break, so if several entries match, the last one wins.
		int iDefault=0;
		final String[] strArrPrefixes = getContext().getResources().getStringArray(R.array.shared_phonePrefixes);
		NamedObject[] listPrefixes=new NamedObject[strArrPrefixes.length];
		for (int i=0;i<strArrPrefixes.length;i++){
	   		listPrefixes[i]=PhoneUtils.parsePhoneIntPrefix(strArrPrefixes[i]);
	   		if (listPrefixes[i].toString().equals(defaultIntPrefix)) iDefault=i;
		}
		spnPhonePrefix.setAdapter(new NamedObjectArraySpinnerAdapter(getContext(), R.layout.item_spinner_signup, listPrefixes));
		spnPhonePrefix.setSelection(iDefault);
		spnPhonePrefix.setOnTouchListener(this);
		// Seeding currentPrefix with the default means a selection callback reporting that same
		// prefix is not tracked. If no entry matched, the first item's text differs and one event
		// is tracked.
		this.currentPrefix=defaultIntPrefix;
		spnPhonePrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
				String newPrefix = parent.getItemAtPosition(position).toString();
				if (!newPrefix.equals(currentPrefix)) {
					tuiController.trackUsageEvent("Prefix selected", "Prefix", PhoneUtils.getPhonePrefixAsNumber(newPrefix));					
				}
				// Updated even when unchanged, so the next comparison is always against the
				// visible selection.
				currentPrefix=newPrefix;
			}
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
		etPhone=(EditText) findViewById(R.id.signup2_et_phone);
		if (proposedUser!=null) etPhone.setText(proposedUser.getPhone());
		
		etPass=(EditText)findViewById(R.id.signup2_et_pass);
		
		imgViewPass=(ImageView)findViewById(R.id.signup2_img_viewpass);
		imgViewPass.setOnClickListener(this);
		
		etName=(EditText)findViewById(R.id.signup2_et_name);
		etSurname=(EditText)findViewById(R.id.signup2_et_surname);
		if (proposedUser!=null) {
			etName.setText(proposedUser.getName());
			etSurname.setText(proposedUser.getSurname());
		}
		if (proposedUser!=null) etName.setText(proposedUser.getName());			
		etAuthCode=(EditText) findViewById(R.id.signup2_et_authcode);
		// Restores a previously stored code, so returning from the terms keeps it.
		if (proposedUser!=null) etAuthCode.setText(proposedUser.getTempAuthCode());

		btnCreateAccount=(Button) findViewById(R.id.signup2_btn_createaccount);
		btnCreateAccount.setOnClickListener(this);
		
		//===== Enlaces terminos 
		chkTos=(Switch) findViewById(R.id.signup2_chk_tosheader);
		// Only the label opens the terms; the switch itself is read just in validateFields.
		TextView label_tos=(TextView) findViewById(R.id.signup2_label_tos);
		label_tos.setClickable(true);
		label_tos.setOnClickListener(this);
	}
	
	//=====================================================================================
	//===  LISTENERS
	//=====================================================================================
	@Override
	public void onClick(View view) {
		// The keyboard is hidden on every handled click, including the eye icon.
		tuiController.hideSWKeyboard();
		if (view.getId() == R.id.signup2_btn_createaccount)
		{
			createAccount();
		}
		else if (view.getId() == R.id.signup2_label_tos)
		{
			_showTOS();
		}
		else if (view.getId() == R.id.signup2_img_viewpass)
		{
			passVisible=!passVisible;
			imgViewPass.setImageResource(passVisible? R.drawable.ic_view_fill : R.drawable.ic_view);
			etPass.setInputType(passVisible ? InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// Changing the input type can move the cursor, so it is put back at the end of the
			// existing text.
			etPass.setSelection(etPass.getText().length()); 			
		}
		
	}
	
	//=====================================================================================
	//===  SCENE LOGIC
	//=====================================================================================
	private void _showTOS() {
		// 1. Store user data
		this._storeUserData();
		// 2. Show TOS
		tuiController.showTOS();
	}

	/**
	 * The flag is set before validation, which disables the button at once. Only a failed
	 * validation clears it here; otherwise it stays set until a callback arrives.
	 */
	private void createAccount() {
		if (!processingSignup) 
		{
			setProcessingSignup(true);
			// 1. Validate and process sign up
			if (validateFields())
			{
				// 1. Store user data
				this._storeUserData();	
				// 2. Process sign up server-side
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage(getString(R.string.common_sendingRequest));
				progressDialog.show();
				// Inside the anonymous Runnable, this would refer to the Runnable, so the scene is
				// captured first to serve as the callback.
				final StdSignUpScene2 callback=this;
				AsyncUtils.execute(new Runnable(){
					@Override public void run() {				
						tuiController.processUserSignup(callback,getContext());
					}
				});
			}
			else
			{
				setProcessingSignup(false);
			}
		}
	}

	/**
	 * If the controller has no user, a new one is filled and handed to updateCurrentUserData.
	 * Every field is trimmed. The password goes to the controller separately rather than onto the
	 * User.
	 */
	private void _storeUserData(){
		User user=tuiController.getCurrentUser();
		if (user==null) {
			Debug.w("SignUp2Scene.nextSignupStep: NO USER!!!");
			user=new User();
		}
		user.setName(etName.getText().toString().trim());
		user.setSurname(etSurname.getText().toString().trim());
		user.setEmail(etEmail.getText().toString().trim());
		user.setPhone(etPhone.getText().toString().trim());
		user.setPhonePrefix(spnPhonePrefix.getSelectedItem().toString());
		// Locale.ROOT keeps the uppercasing independent of the device language; for example, "
		// ab12 " is stored as "AB12".
		user.setTempAuthCode(etAuthCode.getText().toString().toUpperCase(Locale.ROOT).trim());
		boolean verifiedEmail=_isVerifiedEmail(user.getEmail());
		user.setEmailVerified(verifiedEmail);
		// On the submit path, validation has already rejected surrounding spaces, so this trim
		// changes nothing. When called from _showTOS, no validation has run, so it can shorten the
		// password.
		tuiController.setCurrentUserPassword(etPass.getText().toString().trim(), true);
		tuiController.updateCurrentUserData(user);
	}
	
	private boolean _isVerifiedEmail(String email){
		boolean valid=false;
		if (ValidationUtils.isNoEmpty(email)){
			ListAdapter adapter=etEmail.getAdapter();
			if (adapter!=null){
				int size=etEmail.getAdapter().getCount();
				if (size>0) {
					for (int i=0;i<size && !valid;i++){
						valid=email.equals((String)adapter.getItem(i));
					}
				}	
			}
		}
		return valid;
	}
	
	private void setProcessingSignup(boolean processingSignup){
		this.processingSignup=processingSignup;
		this.btnCreateAccount.setEnabled(!processingSignup);
		return;
	}
	
	//==== Form validaters
	private boolean validateFields() {
		boolean valid=true;
		//===============================================================
		//=== E-MAIL VALIDATER
		//===============================================================
		if (!ValidationUtils.validateEmail(etEmail.getText().toString())){
			valid=false;
			etEmail.setError(getString(R.string.signup_error_badEmail));
			tuiController.trackUsageValidationErrorEvent("email");
			tuiController.showToast(R.string.signup_error_badEmail, true, 3);
		}
		//===============================================================
		//=== PHONE VALIDATER
		//===============================================================
		if (valid && !ValidationUtils.validateLocalPhone(etPhone.getText().toString())){
			valid=false;
			etPhone.setError(getString(R.string.signup_error_badPhone));
			tuiController.trackUsageValidationErrorEvent("phone");
			tuiController.showToast(R.string.signup_error_badPhone, true, 3);
		}
		//===============================================================
		//=== NAME VALIDATER
		//===============================================================
		if (valid && ValidationUtils.isEmpty(etName.getText().toString())){
			valid=false;
			etName.setError(getString(R.string.signup_error_noName));
			tuiController.showToast(R.string.signup_error_noName, true, 3);
		}
		//===============================================================
		//=== SUR-NAME VALIDATER
		//===============================================================
		if (valid && ValidationUtils.isEmpty(etSurname.getText().toString())){
			valid=false;
			etSurname.setError(getString(R.string.signup_error_noSurname));
			tuiController.showToast(R.string.signup_error_noSurname, true, 3);
		}
		//===============================================================
		//=== TOS VALIDATER
		//===============================================================
		if (valid && !chkTos.isChecked()){
			valid=false;
			chkTos.setError(getString(R.string.signup_error_acceptTOS));
			tuiController.showToast(R.string.signup_error_acceptTOS, true, 3);
		}
		//===============================================================
		//=== PASS VALIDATER
		//===============================================================
		if (valid){
			String pass=etPass.getText().toString();
			// toString never returns null, so in practice this is an empty-password check.
			if (pass==null || pass.length()==0) {
				valid=false;
				etPass.setError(getString(R.string.signup_error_badPass));
				tuiController.trackUsageValidationErrorEvent("pass-empty");
				tuiController.showToast(R.string.signup_error_badPass, true, 3);
			}
			// 2. Valida espacios iniciales/finales
			else if (!pass.equals(pass.trim())){
				valid=false;
				etPass.setError(getString(R.string.signup_error_passIncludesEspaces));
				tuiController.trackUsageValidationErrorEvent("pass-emptySpaces");
				tuiController.showToast(R.string.signup_error_passIncludesEspaces, true, 3);
			}
			else if (pass.length()<6){
				valid=false;
				etPass.setError(getString(R.string.signup_error_passTooShort));
				tuiController.trackUsageValidationErrorEvent("pass-len");
				tuiController.showToast(R.string.signup_error_passTooShort, true, 3);
			}
		}
		return valid;
	}

	
	//=====================================================================================
	//=====================================================================================
	//===== TOUCH LISTENERS
	//=====================================================================================
	//=====================================================================================
	@Override
	public boolean onTouch(View v, MotionEvent event){
		// Tracked for every touch event that reaches the spinner, so one tap can be tracked more
		// than once.
		if (v.getId() == R.id.signup2_spn_phonePrefix)
			tuiController.trackUsageScene("a-CountrySelection");		
		// Returning false leaves the touch unconsumed, so the spinner still opens its list.
		return false;
	}

	
	//=====================================================================================
	//=====================================================================================
	//===== SIGNUP CALLBACK
	//=====================================================================================
	//=====================================================================================
	@Override
	public void onSignupError(final String msg, final boolean goToLogin) {
		// Callbacks can arrive on the background thread started by AsyncUtils, so all view work is
		// posted to the UI thread.
		tuiController.runOnUIThread(new Runnable(){
			@Override public void run() {						
				// 1. Kill progress dialog
				if (progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				// Re-enables the button so the user can correct the form and submit again.
				setProcessingSignup(false);
				// 2. Show alert
				tuiController.showToast(msg,true,3);
				// 3. Existing user: go to login
				if (goToLogin) {
					tuiController.goToLogin(1);
				}
			}
		});
	}

	@Override
	public void onSignupOk(final User signUpUser) {
		tuiController.runOnUIThread(new Runnable(){
			@Override public void run() {						
				// 1. Kill progress dialog
				if (progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				// 2. Process authBadge (if any)
				if (signUpUser.getTempAuthCode()!=null && signUpUser.getTempAuthCode().length()>0) {
					_addAuthOnBackground(signUpUser);					
				}				
				// 3. Welcome
				if (signUpUser.isValidated()){
					tuiController.showAlert(R.string.signup_title, 
						getString(R.string.login_ok, signUpUser.getName()), 
						1, 
						new Runnable(){
							@Override public void run(){ tuiController.gotoHome(); }
						});					
				}
				else{
					tuiController.goToSignUpConfirmationCodeStep();
				}
			}
		});
	}	
	/**
	 * Runs processLinkAuthorization off the UI thread with the user's temporary code. Success does
	 * nothing here, and the error toast is posted back to the UI thread because the callback may
	 * arrive on a worker thread.
	 */
	private void _addAuthOnBackground(final User user){
		AsyncUtils.execute(new Runnable(){
			@Override public void run() {
				LinkAuthorizationProcessCallback callback=new LinkAuthorizationProcessCallback() {
					@Override
					public void onLinkAuthorizationError(String errorMsg) {
						tuiController.runOnUIThread(new Runnable(){
							@Override public void run() {
								tuiController.showToast(R.string.signup_error_cannotValidateAuthorization, true, 2);
							}
						});
					}

					@Override
					public void onLinkAuthorizationOk(User authUser) {
					}
				};
				// 2. Call background task  
				 tuiController.processLinkAuthorization(callback,getContext(),user.getTempAuthCode());
			}
		});
		
	}	
}
