/*
 * Login form variant with its own layout and no field labels. It underlines the reset text and
 * adds an eye icon that switches the password between masked and visible, passing every other
 * click to the parent's onClick. The layout must contain login_txt_resetPass and
 * login_img_viewpass.
 */
package com.caldalio.umabase.ui.scenes;

import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.servicecallbacks.user.LoginProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RecoverPasswordProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;

/**
 * A custom login form.
 */
public class StdLoginScene2 extends StdLoginScene implements View.OnClickListener, LoginProcessCallback,
        RecoverPasswordProcessCallback,
        INavigateUpCapableScene, IBackCapableScene {

    private boolean passVisible = false;
    private ImageView imgViewPass;

    public StdLoginScene2(final TakseeUIController tuiController) {
        super(tuiController, R.layout.scn_std_login2, true, false);

        //underline resetpass text
        final TextView txtResetPass = (TextView) this.findViewById(R.id.login_txt_resetPass);
        // The bitwise OR adds the underline flag while keeping the paint flags already set.
        txtResetPass.setPaintFlags(txtResetPass.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        this.passVisible = false;
        this.imgViewPass = (ImageView) this.findViewById(R.id.login_img_viewpass);
        this.imgViewPass.setOnClickListener(this);

    }

    /**
     * The eye toggle is handled here alone, so it skips the keyboard hiding the parent does for
     * its clicks.
     */
    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        if (id == R.id.login_img_viewpass) {
            this.passVisible = !this.passVisible;

            //set image corresponding image and pass editText input type:
            this.imgViewPass.setImageResource(this.passVisible ? R.drawable.ic_view_fill
                    : R.drawable.ic_view);
            // TYPE_CLASS_TEXT is kept in both states; only the variation switches between visible
            // and masked password.
            this.etPass.setInputType(this.passVisible ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT)
                    : (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT));

            //set EditText cursor to end
            this.etPass.setSelection(this.etPass.getText().length());

        } else {
            // Login, sign-up and reset clicks keep the parent's behaviour, including hiding the
            // keyboard.
            super.onClick(v);
        }

    }
}
