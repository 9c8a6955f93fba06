/*
 * Declares the hooks a UI variant implements: feature flags, dialog and help behaviour, custom
 * panel controllers, a toast factory and one factory method per replaceable scene. Scenes are
 * obtained through the build methods rather than by constructing scene classes directly, so a
 * subclass such as DefaultUICustomization2 can swap screens by returning different Scene types.
 */
package com.caldalio.umabase.customization.ui;

import android.location.Location;
import android.widget.Toast;

import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.Scene;
import com.caldalio.umabase.ui.util.AddressSelectionListener;

import java.util.HashMap;

public abstract class UICustomization {

    abstract public boolean isEnableHelpOnMenu();
    abstract public boolean isEnableHelpOnMapScene();

    abstract public int getDialogsThemeId();
    abstract public void showOnBookingErrorDialog(TakseeUIController controller, String dialogMessage);
    abstract public int getSceneOnFirstAppUse();
    abstract public int getCustomHelpIconResId();
    abstract public boolean isEnableShowIncomingCabInTracking();
    abstract public boolean enableNavigateToDestinationOnBookingDetails();
    abstract public void showCustomHelp(TakseeUIController controller);
    abstract public CustomHomePanelController getCustomHomePanelController();
    abstract public CustomSignup2PanelController getCustomSignup2PanelController();
    /**
     * type is a plain integer code; DefaultUICustomization2 styles 0 through 3 and gives any other
     * value neither icon nor background change.
     */
    abstract public Toast makeCustomToast(TakseeUIController controller, String text, int type);
    abstract public boolean enableLateralNavigationMenu();
    abstract public int getOnBookingProcessedOkTargetScene();

    ////////////////////////////////////////////////////
    // Custom Scenes
    ////////////////////////////////////////////////////

    abstract public Scene buildNewHomeScene(TakseeUIController controller, HashMap<String, Object> data);
    abstract public Scene buildNewUserProfileScene(TakseeUIController controller, HashMap<String, Object> data);
    abstract public Scene buildNewSignUpScene(TakseeUIController controller, HashMap<String, Object> data);
    abstract public Scene buildNewAddAuthorizationScene(TakseeUIController controller);
    abstract public Scene buildNewHelpScene(TakseeUIController controller);
    abstract public Scene buildNewBookingBreaksScene(TakseeUIController controller);
    abstract public Scene buildNewLoginScene(TakseeUIController controller);
    abstract public Scene buildNewSignUpConfirmationCodeScene2(TakseeUIController controller);
    /**
     * The implementation names these parameters differently (ori, center, showContacts, idTrack),
     * but the order is the same and arguments bind by position.
     */
    abstract public Scene buildNewAddressSelectorScene(TakseeUIController controller, String stopSearchText, BookingAddress currentAddress, AddressSelectionListener resultListener, Location mapCenter, boolean queryContacts, long idActiveTrack);
    abstract public Scene buildNewBookingConfirmationScene(TakseeUIController controller);
    abstract public Scene buildNewBookingDetailsScene(TakseeUIController controller, Booking booking);
}
