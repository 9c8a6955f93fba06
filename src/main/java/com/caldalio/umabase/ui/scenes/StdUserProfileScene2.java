/*
 * Lets the current user edit name, surname, email, phone and phone prefix, and sends the changes
 * to the controller. The constructor fills the form from the stored user and builds the prefix
 * spinner. Saving, pressing back and navigating up all compare the form with the stored user, so
 * an unchanged form just leaves the scene. A changed form is validated first, and an email change
 * also needs the password in a dialog. The request then runs in the background, and its result
 * callbacks come back to the UI thread to dismiss the progress dialog.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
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
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.ui.util.FormUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ComparationUtils;
import com.caldalio.umabase.util.NamedObject;
import com.caldalio.umabase.util.PhoneUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class StdUserProfileScene2 extends Scene implements View.OnClickListener, IBackCapableScene, INavigateUpCapableScene, UpdateUserDataProcessCallback, View.OnTouchListener {
  /**
   * Read once when the scene is built. When it is null the constructor sets no view fields and
   * wires no save button, so the save path can't be reached and the exit checks guard on it.
   */
  private User user = tuiController.getCurrentUser();
  
  private EditText etName;
  private EditText etSurname;
  private AutoCompleteTextView etEmail;
  private EditText etPhone;
  private Spinner spnPhonePrefix;
  /**
   * Text of the last prefix the spinner reported. It tells a real change from a repeated or
   * initial selection, so only real changes are tracked.
   */
  private String currentPrefix;
   
  /**
   * Set only while an update request is in flight; both result callbacks dismiss it and clear it
   * to null.
   */
  private ProgressDialog progressDialog;  
  /**
   * Password field of the check dialog. It is looked up after the dialog is shown, because its
   * layout is only inflated then.
   */
  private EditText txtCheckSecFieldPassw;   
  
  public StdUserProfileScene2(TakseeUIController tuiController) {
    super(tuiController, R.layout.scn_std_userprofile2, R.string.userProfile_title,R.drawable.minilogo,20,0,true);

    if(user!=null) {
      etName=((EditText)findViewById(R.id.userprofile2_et_name));
      etName.setText(user.getName());

      etSurname=((EditText)findViewById(R.id.userprofile2_et_surname));
      etSurname.setText(user.getSurname()); 

      etEmail=((AutoCompleteTextView)findViewById(R.id.userprofile2_et_email));
      etEmail.setAdapter(FormUtils.buildEmailAutoCompleteAdapter(getContext()));
      etEmail.setText(user.getEmail());
      
      etPhone=((EditText)findViewById(R.id.userprofile2_et_phone));
      etPhone.setText(user.getPhone()); 
      
      spnPhonePrefix=((Spinner)findViewById(R.id.userprofile2_spn_phonePrefix));
      
      //Set default phone prefix
      String sDefaultPrefix = getString(R.string.custom_defaultIntPrefix);
      // The stored prefix wins over the resource default. If it matches no array entry, the
      // selection below stays at position 0.
      if (user!=null && user.getPhonePrefix() != null) {
        sDefaultPrefix = user.getPhonePrefix();
      }
      String[] sPhonePrefixes = getContext().getResources().getStringArray(R.array.shared_phonePrefixes);
      NamedObject[] noPhonePrefixes = new NamedObject[sPhonePrefixes.length];
      // Stays 0 when no parsed entry's text equals the default, so the first entry is preselected.
      // If several entries match, the last one wins.
      int iSelectedPrefixPos = 0;
      for (int i= 0; i<sPhonePrefixes.length; i++) {
        noPhonePrefixes[i] = PhoneUtils.parsePhoneIntPrefix(sPhonePrefixes[i]);
        if (noPhonePrefixes[i].toString().equals(sDefaultPrefix)) {
          iSelectedPrefixPos = i;
        }             
      }            
      spnPhonePrefix.setAdapter(new NamedObjectArraySpinnerAdapter(getContext(),R.layout.item_spinner_dark, noPhonePrefixes));
      spnPhonePrefix.setSelection(iSelectedPrefixPos);
      spnPhonePrefix.setOnTouchListener(this);
      // Seeding with the default keeps the spinner's first selection event, whose text equals the
      // default, from being tracked as a user choice.
      currentPrefix = sDefaultPrefix;
      
      spnPhonePrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          String prefix = parent.getItemAtPosition(position).toString();
          if (!prefix.equals(currentPrefix)) {
            tuiController.trackUsageEvent("Prefix selected", "Prefix", PhoneUtils.getPhonePrefixAsNumber(prefix)); 
          }
          currentPrefix = prefix;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {}     
      });
      
      
      
      findViewById(R.id.userprofile2_btn_save).setOnClickListener(this);
    }
  }


  @Override
  public void onClick(View v) {
    // The keyboard is hidden first, so it doesn't stay over a dialog or toast that follows.
    tuiController.hideSWKeyboard();      
    
    int id = v.getId();
    if (id ==R.id.userprofile2_btn_save) {
      _saveAndBack();
    }
  }

  private void _saveAndBack() {
    // Phone, email and prefix are checked first. Name and surname are compared only if none of
    // those changed.
    boolean dataModified = isValidatedDataUpdated() || isNonValidatedDataUpdated();
    if (dataModified) {     
      // If validation fails, the scene stays open with the field error shown. Passing true makes
      // an email change ask for the password first.
      if (validateFields()) {
        _processUpdateUserProfile(true);                
      }
    }
    else {
      // Nothing changed, so the scene leaves without sending a request.
      tuiController.backToPrevState();
    }
  }  

  /**
   * Returns true as soon as the name, or else the surname, differs from the stored value.
   */
  private boolean isNonValidatedDataUpdated() {
    boolean dataModified = false;
    dataModified = !ComparationUtils.equalStrings(etName.getText().toString(), user.getName());
    if (!dataModified)
      dataModified = !ComparationUtils.equalStrings(etSurname.getText().toString(), user.getSurname());
    return dataModified;
  }
  
  /**
   * An absent stored prefix is compared as the resource default, the same value the constructor
   * preselects. So an untouched spinner for a user without a prefix counts as unchanged, as long
   * as that default is in the array.
   */
  private boolean isValidatedDataUpdated() {
    boolean dataModified = false;
    dataModified = !ComparationUtils.equalStrings(etPhone.getText().toString(), user.getPhone());
    if (!dataModified)
      dataModified = !ComparationUtils.equalStrings(etEmail.getText().toString(), user.getEmail());
    if (!dataModified)
      dataModified = !ComparationUtils.equalStrings(spnPhonePrefix.getSelectedItem().toString(), user.getPhonePrefix() != null ? user.getPhonePrefix() : getString(R.string.custom_defaultIntPrefix));
    
    return dataModified;
  }
  
  
  /**
   * Checks email, then name, then surname, then phone, and stops at the first failure. Only one
   * field error, one toast and one tracked event appear at a time.
   */
  private boolean validateFields() {
    boolean validatedFields = true;
    if (!ValidationUtils.validateEmail(etEmail.getText().toString())) {             
      etEmail.setError(getString(R.string.signup_error_badEmail));
      tuiController.trackUsageValidationErrorEvent("email");
      tuiController.showToast(R.string.signup_error_badEmail,true, 3);
      validatedFields = false;
    }        
    if (validatedFields && ValidationUtils.isEmpty(etName.getText().toString())) {              
      etName.setError(getString(R.string.signup_error_noName));
      tuiController.trackUsageValidationErrorEvent("name");
      tuiController.showToast(R.string.signup_error_noName,true, 3);
      validatedFields = false;
    }               
    if (validatedFields && ValidationUtils.isEmpty(etSurname.getText().toString())) {              
      etSurname.setError(getString(R.string.signup_error_noSurname));
      tuiController.trackUsageValidationErrorEvent("surname");
      tuiController.showToast(R.string.signup_error_noSurname,true, 3);
      validatedFields = false;
    }
    
    if (validatedFields && !ValidationUtils.validateLocalPhone(etPhone.getText().toString())) {             
      etPhone.setError(getString(R.string.signup_error_badPhone));
      tuiController.trackUsageValidationErrorEvent("phone");
      tuiController.showToast(R.string.signup_error_badPhone,true, 3);
      validatedFields = false;
    }               
    return validatedFields;
  }


  @Override
  public boolean onBack() {
    // Returns true to consume the back press; leaving is deferred to the runnable, which may never
    // run if the user saves.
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
    // Captured because inside the anonymous Runnable, this refers to the Runnable, not the scene.
    final Scene thisScene = this;
    _onSceneExit(new Runnable() {
      @Override
      public void run() {
        tuiController.defaultNavigateUp(thisScene);
      }      
    });
  }
  
  private void _onSceneExit(Runnable origRunnable) {
    // The user != null checks matter because the view fields stay unset when there was no user.
    boolean valDataMod = user != null && isValidatedDataUpdated();
    boolean dataModified = valDataMod || (user != null && isNonValidatedDataUpdated());
    if (dataModified) {
      // A different message is shown when phone, email or prefix changed, since those fields are
      // validated before saving.
      String message = getString(valDataMod?R.string.userprofile_saveChangesValidatedFieldsUpdated:R.string.userprofile_saveChanges);
            
      final Runnable dialogCallback = new Runnable() {
        @Override
        public void run() {
          // On success the update callback goes home instead of running the original exit action.
          // On failure the user stays in the scene.
          if (validateFields())           
            _processUpdateUserProfile(true);                
        }
      }; 
      tuiController.askForConfirmation(R.string.common_confirmationTitle, message, getString(R.string.common_save), getString(R.string.common_cancel),
        dialogCallback, origRunnable);
    }
    else {
      origRunnable.run();
    }
  }
  
  private void _processUpdateUserProfile(boolean needsPassCheck) {
    //If email is going to be modified, password must be checked before proceed
    boolean checkPassReq = needsPassCheck && (user!=null && user.getEmail()!=null && 
        !user.getEmail().trim().equalsIgnoreCase(etEmail.getText().toString().trim()));
    if (checkPassReq) { 
      AlertDialog.Builder builder = DialogUtils.getCompatAlertBuilder(getContext());
      builder.setCancelable(true);
      builder.setTitle(R.string.common_confirmationTitle);
      builder.setView(R.layout.dlg_checkpass);
      builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          if (_checkSecFieldPassw()) {
            dialog.dismiss();
            _processUpdateUserProfile(false); //False because password was already checked..                  
          }
          else  {
            dialog.dismiss();
            tuiController.showToast(R.string.userprofile_error_badSecFieldPassCheck,true, 3);
          }
        }
      });
              

      AlertDialog alertDialog = builder.create();
      alertDialog.show();
      // Must come after show(), since the dialog inflates the layout set on the builder only when
      // shown.
      txtCheckSecFieldPassw = (EditText)alertDialog.findViewById(R.id.dlgchckpass_et_pass);
    }
    else {
      // Stays on screen until onUserUpdatedOK or onUserUpdateError dismisses it.
      progressDialog = new ProgressDialog(getContext());
      progressDialog.setMessage(getString(R.string.common_sendingRequest));
      progressDialog.show();    
      
      // Values are read on the UI thread before going to the background, where the views must not
      // be touched.
      final String name = etName.getText().toString();
      final String surname = etSurname.getText().toString();
      final String email = etEmail.getText().toString();
      final String phone = etPhone.getText().toString();
      final String phonePrefix = spnPhonePrefix.getSelectedItem().toString();
      final UpdateUserDataProcessCallback callback = this;
      AsyncUtils.execute(new Runnable() {
        @Override
        public void run() {
          tuiController.processUpdateUserData(callback,getContext(), name, surname,email,phone,phonePrefix,null);  
        }      
      });  
    }
  }
  
  private boolean _checkSecFieldPassw() {   
    boolean checkPassOK = false; //Without a password field, the check fails
    if (txtCheckSecFieldPassw!=null) {    
      String pass = txtCheckSecFieldPassw.getText().toString();
      checkPassOK = tuiController.checkUserPass(pass);
    }      
    return checkPassOK; 
  }

  @Override
  public void onUserUpdatedOK(User user) {
    // The callback may arrive on the background thread that ran the request, so UI work is posted
    // to the UI thread.
    tuiController.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        if(progressDialog!=null) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        
        // A successful update goes to the home scene rather than back to the previous state.
        tuiController.gotoHome();
      }
    });
  }

  @Override
  public void onUserUpdateError(final String error) {
    tuiController.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        if(progressDialog!=null) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        tuiController.showToast(error, true, 3);
      }
    });
    
  }


  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int id = v.getId();
    if (id ==R.id.userprofile2_spn_phonePrefix) {
      tuiController.trackUsageScene("a-CountrySelection");
    }
    
    // Returning false lets the spinner still handle the touch and open its list; the touch is only
    // tracked.
    return false;
  }
  


}
