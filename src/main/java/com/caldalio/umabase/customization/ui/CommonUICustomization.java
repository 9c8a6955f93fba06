/*
 * Default UI layer: it builds styled toasts, creates the standard scene for each screen it is
 * asked for, shows the booking error dialog and answers the UI feature switches. Each scene
 * factory returns a new object on every call and does not use the parameter maps it is given. The
 * toast and the dialog inflate or build their views through the context of the TakseeUIController,
 * so they need a context that can show UI.
 */
package com.caldalio.umabase.customization.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.BookingBreaksScene;
import com.caldalio.umabase.ui.scenes.BookingConfirmationScene;
import com.caldalio.umabase.ui.scenes.Scene;
import com.caldalio.umabase.ui.scenes.SignUpConfirmationCodeScene;
import com.caldalio.umabase.ui.scenes.StdAddAuthorizationScene;
import com.caldalio.umabase.ui.scenes.StdAddressSelectorScene;
import com.caldalio.umabase.ui.scenes.StdBookingDetailsScene;
import com.caldalio.umabase.ui.scenes.StdHelpScene;
import com.caldalio.umabase.ui.scenes.StdHomeScene;
import com.caldalio.umabase.ui.scenes.StdLoginScene;
import com.caldalio.umabase.ui.scenes.StdSignUpScene;
import com.caldalio.umabase.ui.scenes.StdUserProfileScene;
import com.caldalio.umabase.ui.util.AddressSelectionListener;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.HashMap;

public class CommonUICustomization extends UICustomization {

    @Override
    public Toast makeCustomToast(TakseeUIController tuiController, String msg, int type) {
        // imgId 0 stands for no icon. A type outside 0 to 3 keeps both defaults, which gives black
        // text with no icon on an untinted frame.
        int imgId = 0;
        int txtColor = Color.BLACK;

        Toast t = new Toast(tuiController.getContext());
        View customView = tuiController.inflateView(R.layout.toast);

        View innerFrame =  customView.findViewById(R.id.toast_innerFrame);
        TextView tv = (TextView) customView.findViewById(R.id.toast_txt);

        // 0: info, 1: ok, 2: warning, 3: error
        switch (type) {
            case 0:
                imgId = R.drawable.ic_dialog_info;
                // MULTIPLY tints the frame's existing background drawable with this colour instead
                // of replacing it.
                innerFrame.getBackground().setColorFilter(0xFF99DAF2, PorterDuff.Mode.MULTIPLY);   //light blue color
                break;

            case 1:
                imgId = R.drawable.ic_dialog_ok;
                innerFrame.getBackground().setColorFilter(0xFFCCE680, PorterDuff.Mode.MULTIPLY); //light green
                txtColor = 0xFF669900;
                break;

            case 2:
                imgId = R.drawable.ic_dialog_warn;
                innerFrame.getBackground().setColorFilter(0xFFFFDD99, PorterDuff.Mode.MULTIPLY); //light yellow
                txtColor = 0xFFFF8800; //orange
                break;

            case 3:
                imgId = R.drawable.ic_dialog_error;
                innerFrame.getBackground().setColorFilter(0xFFFFA2A2, PorterDuff.Mode.MULTIPLY); //light red
                txtColor = 0xFFCC0000;
                break;
        }

        tv.setText(msg);
        if(imgId != 0) {
            // The icon goes in the top slot, above the message, with 40 pixels between the icon
            // and the text.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, imgId, 0, 0);
            tv.setCompoundDrawablePadding(40);
        }
        tv.setTextColor(txtColor);

        t.setView(customView);
        // Zero margins, so the toast keeps its default gravity with no offset.
        t.setMargin(0, 0);

        return t;
    }

    @Override
    public Scene buildNewHomeScene(final TakseeUIController tuic, HashMap<String, Object> sceneParams){
        return new StdHomeScene(tuic);
    }

    @Override
    public Scene buildNewHelpScene(TakseeUIController tuic) {
        return new StdHelpScene(tuic);
    }

    @Override
    public Scene buildNewSignUpScene(final TakseeUIController tuic, HashMap<String, Object> params){
        return new StdSignUpScene(tuic);
    }

    @Override
    public Scene buildNewUserProfileScene(final TakseeUIController tuic, HashMap<String, Object> sceneParams){
        return new StdUserProfileScene(tuic);
    }

    @Override
    public Scene buildNewLoginScene(TakseeUIController tuic){
        return new StdLoginScene(tuic);
    }

    @Override
    public Scene buildNewAddAuthorizationScene(TakseeUIController tuic){
        return new StdAddAuthorizationScene(tuic);
    }
    
    @Override
    public Scene buildNewSignUpConfirmationCodeScene2(TakseeUIController tuic) {
         return new SignUpConfirmationCodeScene(tuic);
    }   

    @Override
    public Scene buildNewAddressSelectorScene(TakseeUIController tuic, String addressSelectorSet,
            BookingAddress ba, AddressSelectionListener l, 
            Location coords, boolean allowSetAddressName, long resultSceneOnSuccess) {
        return new StdAddressSelectorScene(tuic, addressSelectorSet, ba, l, coords);
    }
    
    @Override
    public Scene buildNewBookingBreaksScene(TakseeUIController tuic) {
        return new BookingBreaksScene(tuic);
    }
    
    @Override
    public Scene buildNewBookingConfirmationScene(TakseeUIController tuic) {
        return new BookingConfirmationScene(tuic);
    }
    
    @Override
    public Scene buildNewBookingDetailsScene(TakseeUIController tuic, Booking b) {
        return new StdBookingDetailsScene(tuic, b);
    }
    
    @Override
    public void showOnBookingErrorDialog(TakseeUIController tuicontroller, String serverCustomMsg) {
        AlertDialog.Builder alert = DialogUtils.getAlertBuilder(tuicontroller.getContext());

        alert.setCancelable(true);

        alert.setTitle(tuicontroller.getContext().getString(R.string.bookingmap_errorOnPreBooking_title));

        // A null or empty server message falls back to the generic localized text.
        if(ValidationUtils.isEmpty(serverCustomMsg)) {
            alert.setMessage(R.string.bookingmap_errorOnPreBooking_msg);
        } else {
            alert.setMessage(serverCustomMsg);
        }

        // The only button just closes the dialog; setCancelable(true) also lets the back key
        // dismiss it.
        alert.setNegativeButton(R.string.bookingmap_errorOnPreBooking_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    @Override
    public int getCustomHelpIconResId() {
        return 0;
    }

    /**
     * Does nothing here. DefaultUICustomization and CommonUICustomization2 override it to open the
     * standard help screen.
     */
    @Override
    public void showCustomHelp(TakseeUIController tuic) {
    }

    @Override
    public boolean isEnableHelpOnMenu() {
        return true;
    }

    @Override
    public boolean isEnableHelpOnMapScene() {
        return false;
    }

    @Override
    public boolean isEnableShowIncomingCabInTracking() {
        return true;
    }

    /**
     * null means no custom home panel controller is supplied.
     */
    @Override
    public CustomHomePanelController getCustomHomePanelController() {
        return null;
    }

    /**
     * null means no custom sign-up panel controller is supplied.
     */
    @Override
    public CustomSignup2PanelController getCustomSignup2PanelController() {
        return null;
    }

    @Override
    public boolean enableNavigateToDestinationOnBookingDetails() {
        return false;
    }

    @Override
    public int getSceneOnFirstAppUse() {
        return 1;
    }

    @Override
    public int getDialogsThemeId() {
        return R.style.TDialogTheme;
    }
    
    /**
     * CommonUICustomization2 overrides this and returns 13.
     */
    @Override
    public int getOnBookingProcessedOkTargetScene() {
        return 12;
    }

    @Override
    public boolean enableLateralNavigationMenu() {
        return false;
    }

}
