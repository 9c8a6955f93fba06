/*
 * Builds the settings menu as a list of SimpleMenuEntry items and turns each tap into a navigation
 * call on the UI controller. The constructor adds the user profile, change password, payment
 * methods and logout entries. The payment methods entry appears only when card payment is enabled.
 * onItemClick dispatches on the entry id, not on the row position. Logout asks for confirmation
 * first. Both the back key and up navigation go to the home scene rather than to the previous
 * scene.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.SimpleMenuEntryListAdapter;
import com.caldalio.umabase.ui.util.SimpleMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class StdSettingsScene2 extends Scene implements AdapterView.OnItemClickListener, INavigateUpCapableScene, IBackCapableScene {

    /**
     * Entry ids that onItemClick switches on. Because dispatch reads the row id rather than the
     * position, the row order can change without breaking the menu, provided each entry's id is
     * reported as its row id.
     */
    private static final int ITEM_USER_PROFILE = 1;
    private static final int ITEM_CHANGE_PASS = 2;
    private static final int ITEM_PAYMENT_METHODS = 3;
    private static final int ITEM_FAV_ADDRESSES = 4;
    private static final int ITEM_BOOKING_HISTORY = 5;
    private static final int ITEM_LOGOUT = 6;

    public StdSettingsScene2(TakseeUIController uiController) {
        super(uiController, R.layout.scn_std_settings2, R.string.settings_title, -1, 1, 0, true);

        // A capacity of 6 matches the number of ids. The list built here ends up with 3 or 4
        // entries, depending on the card payment setting.
        final List<SimpleMenuEntry> lst = new ArrayList<SimpleMenuEntry>(6);
        lst.add(new SimpleMenuEntry(ITEM_USER_PROFILE, R.drawable.ic_editprofile, R.string.settings_userprofile, true));
        lst.add(new SimpleMenuEntry(ITEM_CHANGE_PASS, R.drawable.ic_password, R.string.settings_changepass, true));
        // Leaving this entry out shifts the rows below it up by one; this does not affect
        // dispatch, which goes by id.
        if (uiController.getAppCustomization().enablePayWithCard()) {
            lst.add(new SimpleMenuEntry(ITEM_PAYMENT_METHODS, R.drawable.ic_paymentmethods, R.string.settings_paymentmethods, true));
        }
        lst.add(new SimpleMenuEntry(ITEM_LOGOUT, R.drawable.ic_logout, R.string.settings_logout, false));

        final ListAdapter adapter = new SimpleMenuEntryListAdapter(uiController.getContext(), lst);
        final ListView lvSettings = (ListView) findViewById(R.id.settings_list);
        lvSettings.setOnItemClickListener(this);
        lvSettings.setAdapter(adapter);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
        // The long row id is cast to int before matching. An id with no matching case is ignored.
        switch ((int) l) {
            case ITEM_CHANGE_PASS: {
                tuiController.gotoStdChangeUserPass();
                break;
            }
            case ITEM_FAV_ADDRESSES: {
                tuiController.gotoStdFavAddresses();
                break;
            }
            case ITEM_LOGOUT: {
                _logout();
                break;
            }
            case ITEM_PAYMENT_METHODS: {
                tuiController.gotoStdPaymentMethods(null);
                break;
            }
            case ITEM_USER_PROFILE: {
                tuiController.goToUserProfile();
                break;
            }
            case ITEM_BOOKING_HISTORY: {
                tuiController.goToHistoricBookingListScene();
                break;
            }
        }
    }

    private void _logout() {
        // Logout runs only after the user confirms. The confirm action logs out and then goes
        // home, and the null final argument gives the negative answer no action.
        tuiController.askForConfirmation(R.string.settings_logout, getString(R.string.settings_logout_confirmation), getString(R.string.common_yes), getString(R.string.common_no), new Runnable() {
            @Override
            public void run() {
                tuiController.processUserLogout();
                tuiController.gotoHome();
            }
        }, null);
    }

    /**
     * Returns true, reporting the back press as handled after the scene has navigated home.
     */
    @Override
    public boolean onBack() {
        _goBack();
        return true;
    }

    @Override
    public void onNavigateUp() {
        _goBack();
    }

    /**
     * Back and up both land on the home scene, never on the scene that opened settings.
     */
    private void _goBack() {
        tuiController.gotoHome();
    }
}
