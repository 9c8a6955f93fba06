/*
 * Supplies the standard home, user profile and login scenes to a TakseeUIController, returns null
 * for the custom home and signup panels, and builds a help dialog. The dialog inflates its own
 * layout and prints the app version from Debug. When the controller reports a phone, one button
 * dials the personal number from resources. Otherwise that button is made unclickable and shows
 * the number as text.
 */
package com.talverix.app.customization.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldalio.umabase.customization.ui.CommonUICustomization;
import com.caldalio.umabase.customization.ui.CustomHomePanelController;
import com.caldalio.umabase.customization.ui.CustomSignup2PanelController;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.BasicLoginScene;
import com.caldalio.umabase.ui.scenes.BasicUserProfileScene;
import com.caldalio.umabase.ui.scenes.Scene;
import com.caldalio.umabase.ui.scenes.StdHomeScene;
import com.caldalio.umabase.util.Debug;
import com.talverix.app.R;

import java.util.HashMap;

public class RTAUICustomization extends CommonUICustomization {

    @Override
    public CustomHomePanelController getCustomHomePanelController() {
        // Null here and for the signup panel below; no custom panel object is provided.
        return null;
    }

    @Override
    public CustomSignup2PanelController getCustomSignup2PanelController() {
        return null;
    }

    @Override
    public int getSceneOnFirstAppUse() {
        return -1;
    }

    @Override
    public boolean isEnableHelpOnMapScene() {
        return true;
    }

    @Override
    public Scene buildNewHomeScene(TakseeUIController takseeUIController, HashMap<String, Object> params) {
        // Each call builds a new scene; params is not read, and the profile builder below does the
        // same.
        return new StdHomeScene(takseeUIController);
    }

    @Override
    public Scene buildNewUserProfileScene(TakseeUIController takseeUIController, HashMap<String, Object> params) {
        return new BasicUserProfileScene(takseeUIController);
    }

    @Override
    public Scene buildNewLoginScene(TakseeUIController takseeUIController) {
        // Passes -1, the same value getSceneOnFirstAppUse returns above.
        return new BasicLoginScene(takseeUIController, -1);
    }

    @Override
    public void showCustomHelp(final TakseeUIController tuiController) {
        View dlgView = tuiController.inflateView(R.layout.dlg_rta_help);
        Button btnPhonePersonal = (Button) dlgView.findViewById(R.id.rta_help_btn_phonePersonal);

        TextView tvVersion = (TextView) dlgView.findViewById(R.id.rta_help_txt_appVersion);
        tvVersion.setText(Debug.getAppVersionDesc(tuiController.getContext()));

        // Only with a phone does the button get a listener; the number is read from resources at
        // click time.
        if(tuiController.hasPhone()) {
            btnPhonePersonal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any failure while dialing is logged, leaving the dialog open.
                    try {
                        tuiController.dialPhone(tuiController.getString(R.string.rta_home_personalPhoneNumber));
                    } catch (Exception e) {
                        Debug.e("Error dialing personal phone", e);
                    }
                }
            });
        }
        else {
            btnPhonePersonal.setClickable(false);
            // The number is appended after a newline, so a label Call becomes two lines: Call,
            // then the number.
            btnPhonePersonal.setText(btnPhonePersonal.getText() + "\n" + tuiController.getString(R.string.rta_home_personalPhoneNumber));
            btnPhonePersonal.setBackgroundResource(R.drawable.card_background);
        }
        tuiController.trackUsageScene("a-Help");
        // The theme comes from the controller's own UI customization, not from this object.
        Dialog dlg = new Dialog(tuiController.getContext(), tuiController.getUICustomization().getDialogsThemeId());
        dlg.setContentView(dlgView);
        dlg.setTitle(R.string.rta_home_menu_help);
        // Both back and taps outside dismiss the dialog; no dismiss handling is attached.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }
}
