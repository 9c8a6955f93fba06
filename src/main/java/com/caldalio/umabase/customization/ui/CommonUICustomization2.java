/*
 * Second-generation UI set. It overrides every scene factory of CommonUICustomization to build the
 * "2" version of each screen, draws toasts with solid dark frames and white text, sends custom
 * help to the standard help screen and turns on the lateral navigation menu. The booking error
 * dialog, the help switches and the panel controllers are inherited unchanged from the parent.
 */
package com.caldalio.umabase.customization.ui;

import android.location.Location;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.BookingBreaksScene2;
import com.caldalio.umabase.ui.scenes.Scene;
import com.caldalio.umabase.ui.scenes.SignUpConfirmationCodeScene2;
import com.caldalio.umabase.ui.scenes.StdAddAuthorizationScene2;
import com.caldalio.umabase.ui.scenes.StdAddressSelectorScene2;
import com.caldalio.umabase.ui.scenes.StdBookingConfirmationScene2;
import com.caldalio.umabase.ui.scenes.StdBookingDetailsScene2;
import com.caldalio.umabase.ui.scenes.StdHelpScene2;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.caldalio.umabase.ui.scenes.StdSignUpScene2;
import com.caldalio.umabase.ui.scenes.StdUserProfileScene2;
import com.caldalio.umabase.ui.util.AddressSelectionListener;

import java.util.HashMap;

public class CommonUICustomization2 extends CommonUICustomization {

    @Override
    public Scene buildNewHomeScene(final TakseeUIController tuic, HashMap<String, Object> sceneParams){
        return new StdHomeScene2(tuic);
    }

    @Override
    public Scene buildNewSignUpScene(final TakseeUIController tuic, HashMap<String, Object> params){
        return new StdSignUpScene2(tuic);
    }

    @Override
    public Scene buildNewUserProfileScene(final TakseeUIController tuic, HashMap<String, Object> sceneParams){
        return new StdUserProfileScene2(tuic);
    }

    @Override
    public Scene buildNewAddAuthorizationScene(TakseeUIController tuic){
        return new StdAddAuthorizationScene2(tuic);
    }

    @Override
    public Scene buildNewHelpScene(TakseeUIController tuic) {
        return new StdHelpScene2(tuic);
    }
    
    @Override
    public Scene buildNewBookingBreaksScene(TakseeUIController tuic) {
        return new BookingBreaksScene2(tuic);
    }
    
    @Override
    public Scene buildNewLoginScene(TakseeUIController tuic){
        return new StdLoginScene2(tuic);
    }
    
    @Override
    public Scene buildNewSignUpConfirmationCodeScene2(TakseeUIController tuic) {
         return new SignUpConfirmationCodeScene2(tuic);
    }
    
    @Override
    public Scene buildNewAddressSelectorScene(TakseeUIController tuic, String addressSelectorSet,
            BookingAddress ba, AddressSelectionListener l, 
            Location coords, boolean allowSetAddressName, long resultSceneOnSuccess) {
        // Unlike the parent, this passes allowSetAddressName and resultSceneOnSuccess through to
        // the scene.
        return new StdAddressSelectorScene2(tuic, addressSelectorSet, ba, l, coords, allowSetAddressName, resultSceneOnSuccess);
    }
    
    @Override
    public Scene buildNewBookingConfirmationScene(TakseeUIController tuic) {
        return new StdBookingConfirmationScene2(tuic);
    }
    
    @Override
    public Scene buildNewBookingDetailsScene(TakseeUIController tuic, Booking b) {
        return new StdBookingDetailsScene2(tuic, b);
    }

    @Override
    public int getOnBookingProcessedOkTargetScene() {
        // The parent returns 12 here.
        return 13;
    }

    @Override
    public Toast makeCustomToast(TakseeUIController tuiController, String msg, int type) {
        // The error icon is the starting value, so warnings (type 2) and errors (type 3) both show
        // it. Only the default branch clears it, which gives an unknown type no icon and an
        // unchanged frame background.
        int imgId = R.drawable.ic_dialog_error2;
        Toast t = new Toast(tuiController.getContext());
        View customView = tuiController.inflateView(R.layout.toast2);

        View innerFrame =  customView.findViewById(R.id.toast2_innerFrame);
        TextView tv = (TextView) customView.findViewById(R.id.toast2_txt);

        // 0: info, 1: ok, 2: warning, 3: error
        switch (type) {
            case 0:
                imgId = R.drawable.ic_dialog_info2;
                // setBackgroundResource replaces the frame background with a plain colour instead
                // of tinting it as the parent does.
                innerFrame.setBackgroundResource(R.color.booking_darkblue);
                break;

            case 1:
                imgId = R.drawable.ic_dialog_ok2;
                innerFrame.setBackgroundResource(R.color.booking_darkgreen);
                break;

            case 2:
                innerFrame.setBackgroundResource(R.color.booking_darkyellow);
                break;

            case 3:
                innerFrame.setBackgroundResource(R.color.booking_red);
                break;

            default:
                imgId = 0;
                break;
        }

        tv.setText(msg);
        if(imgId != 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, imgId, 0, 0);
            tv.setCompoundDrawablePadding(40);
        }
        // The text is white for every type and sits on the dark frame colours set above.
        tv.setTextColor(0xFFFFFFFF); //white

        t.setView(customView);
        t.setMargin(0, 0);

        return t;
    }
    
    @Override
    public void showCustomHelp(TakseeUIController tuic) {
        // Goes straight to the controller's standard help screen.
        tuic.gotoStdHelp();
    }

    @Override
    public boolean enableLateralNavigationMenu() {
        return true;
    }
}
