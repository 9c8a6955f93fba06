/*
 * Supplies a second set of UI scenes and a styled toast by overriding DefaultUICustomization's
 * factory methods. Each build method constructs the matching Scene from the controller and, where
 * given, the booking or address-selector arguments. makeCustomToast inflates a toast layout
 * through the controller, then sets its background and icon from an integer type code. The last
 * two overrides return fixed settings.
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

/**
 * Methods not overridden here are inherited from DefaultUICustomization.
 */
public class DefaultUICustomization2 extends DefaultUICustomization {

    /**
     * As in the profile and sign-up builders below, the data map is accepted but never passed to
     * the new scene.
     */
    @Override
    public Scene buildNewHomeScene(final TakseeUIController controller, final HashMap<String, Object> data) {
        return new StdHomeScene2(controller);
    }

    @Override
    public Scene buildNewUserProfileScene(final TakseeUIController controller, final HashMap<String, Object> data) {
        return new StdUserProfileScene2(controller);
    }

    @Override
    public Scene buildNewSignUpScene(final TakseeUIController controller, final HashMap<String, Object> data) {
        return new StdSignUpScene2(controller);
    }

    @Override
    public Scene buildNewAddAuthorizationScene(final TakseeUIController controller) {
        return new StdAddAuthorizationScene2(controller);
    }

    @Override
    public Scene buildNewHelpScene(final TakseeUIController controller) {
        return new StdHelpScene2(controller);
    }

    @Override
    public Scene buildNewBookingBreaksScene(final TakseeUIController controller) {
        return new BookingBreaksScene2(controller);
    }

    @Override
    public Scene buildNewLoginScene(final TakseeUIController controller) {
        return new StdLoginScene2(controller);
    }

    @Override
    public Scene buildNewSignUpConfirmationCodeScene2(final TakseeUIController controller) {
        return new SignUpConfirmationCodeScene2(controller);
    }

    @Override
    public Scene buildNewAddressSelectorScene(
            final TakseeUIController controller,
            final String stopSearchText,
            final BookingAddress ori,
            final AddressSelectionListener resultListener,
            final Location center,
            final boolean showContacts,
            final long idTrack) {

        // Every argument is forwarded unchanged and in declaration order to the scene constructor.
        return new StdAddressSelectorScene2(
                controller,
                stopSearchText,
                ori,
                resultListener,
                center,
                showContacts,
                idTrack);
    }

    @Override
    public Scene buildNewBookingConfirmationScene(final TakseeUIController controller) {
        return new StdBookingConfirmationScene2(controller);
    }

    @Override
    public Scene buildNewBookingDetailsScene(final TakseeUIController controller, final Booking booking) {
        return new StdBookingDetailsScene2(controller, booking);
    }

    /**
     * Builds the toast but does not show it, so the caller must call show(). For example, type 1
     * gives a dark green frame with the ok icon, type 2 a dark yellow frame that keeps the default
     * error icon, and type 7 keeps the layout's own background with no icon.
     */
    @Override
    public Toast makeCustomToast(
            final TakseeUIController controller,
            final String text,
            final int type) {

        // A Toast built this way has no view until setView below.
        final Toast toast = new Toast(controller.getContext());

        // The layout must contain toast2_innerFrame and toast2_txt: the frame takes the background
        // color, and the text view takes the message, icon and color.
        final View layout = controller.inflateView(R.layout.toast2);
        final View frameToast = layout.findViewById(R.id.toast2_innerFrame);
        final TextView toastTxt = (TextView) layout.findViewById(R.id.toast2_txt);

        // 0 = info, 1 = success, 2 = alert, 3 = error; any other type shows no icon
        int drawableResId = R.drawable.ic_dialog_error2;
        // The icon starts as the error drawable, so cases 2 and 3 both show it because they only
        // set a background; the default case clears it to 0.
        switch (type) {
            case 0:
                drawableResId = R.drawable.ic_dialog_info2;
                frameToast.setBackgroundResource(R.color.booking_darkblue);
                break;
            case 1:
                drawableResId = R.drawable.ic_dialog_ok2;
                frameToast.setBackgroundResource(R.color.booking_darkgreen);
                break;
            case 2:
                frameToast.setBackgroundResource(R.color.booking_darkyellow);
                break;
            case 3:
                frameToast.setBackgroundResource(R.color.booking_red);
                break;
            default:
                drawableResId = 0;
                break;
        }

        toastTxt.setText(text);
        // Zero means no icon, so the text view keeps its inflated drawables; otherwise the icon
        // sits above the text with 40 px padding.
        if (drawableResId != 0) {
            toastTxt.setCompoundDrawablesWithIntrinsicBounds(0, drawableResId, 0, 0);
            toastTxt.setCompoundDrawablePadding(40);
        }

        // Text is opaque white for every type, overriding any color the layout sets.
        toastTxt.setTextColor(0xFFFFFFFF);

        toast.setView(layout);
        // Zero horizontal and vertical margins, given as fractions of the container, add no offset
        // from the gravity position.
        toast.setMargin(0, 0);
        return toast;
    }

    @Override
    public boolean enableLateralNavigationMenu() {
        return true;
    }

    @Override
    public int getOnBookingProcessedOkTargetScene() {
        return 13;
    }
}
