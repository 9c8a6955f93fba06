/*
 * Lets the user change their password using two password fields, each with an eye icon that
 * switches between masked and plain display, and a save button. Saving checks the input locally
 * first. If the checks pass, it shows a progress dialog and hands the old and new passwords to the
 * controller with this scene as the callback. The success or error callback dismisses the dialog
 * on the UI thread and then either goes back or shows the error as a toast.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.servicecallbacks.user.ChangeUserPasswordProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.StringUtils;

public class StdChangePassScene2 extends Scene implements View.OnClickListener, ChangeUserPasswordProcessCallback {

    private EditText etOldPass, etNewPass;
    private ImageView imgViewOldPass, imgViewNewPass;
    /**
     * False until the matching eye icon is tapped; each tap flips it and sets the icon and input
     * type to match.
     */
    private boolean oldPassVisible = false;
    private boolean newPassVisible = false;
    private ProgressDialog progressDialog;

    public StdChangePassScene2(TakseeUIController tuiController) {
        super(tuiController, R.layout.scn_std_changepass2, R.string.changepass_title, -1, 20, 0, true);
        etOldPass = (EditText) findViewById(R.id.changepass2_et_oldpass);
        etNewPass = (EditText) findViewById(R.id.changepass2_et_newpass);
        imgViewOldPass = (ImageView) findViewById(R.id.changepass2_img_viewoldpass);
        imgViewOldPass.setOnClickListener(this);
        imgViewNewPass = (ImageView) findViewById(R.id.changepass2_img_viewnewpass);
        imgViewNewPass.setOnClickListener(this);
        findViewById(R.id.changepass2_btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.changepass2_btn_save) {
            _changePass();
        } else if (id == R.id.changepass2_img_viewoldpass) {
            oldPassVisible = !oldPassVisible;
            imgViewOldPass.setImageResource(oldPassVisible ? R.drawable.ic_view_fill : R.drawable.ic_view);
            // Both modes keep TYPE_CLASS_TEXT and differ only in the password variation; the
            // selection is then moved to the end so the cursor stays after the typed text.
            etOldPass.setInputType(oldPassVisible ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT) : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            etOldPass.setSelection(etOldPass.getText().length());
        } else if (id == R.id.changepass2_img_viewnewpass) {
            newPassVisible = !newPassVisible;
            imgViewNewPass.setImageResource(newPassVisible ? R.drawable.ic_view_fill : R.drawable.ic_view);
            etNewPass.setInputType(newPassVisible ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT) : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            etNewPass.setSelection(etNewPass.getText().length());
        }
    }

    /**
     * The checks run in order and stop at the first failure, since each runs only while errorMsg
     * is null: empty old password, empty new password, then a new password shorter than 6
     * characters. For example, old "abc" with new "12345" fails only the length check, which marks
     * the new field, logs "pass-len" and shows the toast.
     */
    private void _changePass() {
        String clearOldPass = etOldPass.getText().toString();
        String clearNewPass = etNewPass.getText().toString();
        String errorMsg = null;
        if (StringUtils.isEmpty(clearOldPass)) {
            errorMsg = getString(R.string.changepass_error_noOldPass);
            etOldPass.setError(errorMsg);
        }
        if (errorMsg == null) {
            if (StringUtils.isEmpty(clearNewPass)) {
                errorMsg = getString(R.string.changepass_error_noNewPass);
                etNewPass.setError(errorMsg);
            }
        }
        if (errorMsg == null) {
            if (clearNewPass.length() < 6) {
                errorMsg = getString(R.string.signup_error_passTooShort);
                etNewPass.setError(errorMsg);
                tuiController.trackUsageValidationErrorEvent("pass-len");
            }
        }
        if (errorMsg == null) {
            // The dialog stays up until onPassChangedOk or onPassChangeError dismisses it.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.common_sendingRequest));
            progressDialog.show();
            final ChangeUserPasswordProcessCallback callback = StdChangePassScene2.this;
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // The plain-text passwords read at the start are passed unchanged.
                    tuiController.processChangeUserPassword(callback, getContext(), clearOldPass, clearNewPass);
                }
            });
        } else {
            tuiController.showToast(errorMsg, true, 3);
        }
    }

    @Override
    public void onPassChangedOk() {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Nulled after dismissal so a second callback does not dismiss it again.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.backToPrevState();
            }
        });
    }

    @Override
    public void onPassChangeError(String errorMsg) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                tuiController.showToast(errorMsg, true, 3);
            }
        });
    }
}
