/*
 * Shows the current user's favourite addresses in a list and lets one be removed after
 * confirmation. The constructor fills the list once from the user object. Removal asks for
 * confirmation, runs the removal request through AsyncUtils, and on success reopens this scene
 * through gotoStdFavAddresses so the list is rebuilt. Errors from the request are shown as a toast
 * from the callback's thread.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.ListView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.FavAddress;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.servicecallbacks.user.RemoveFavAddressProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.FavAddressListAdapter;
import com.caldalio.umabase.util.AsyncUtils;

import java.util.ArrayList;

public class FavAddressesScene2 extends Scene implements INavigateUpCapableScene {

    public FavAddressesScene2(TakseeUIController uiController)
    {
        // Passes 20 as parentSceneId; any non-negative value makes the Scene constructor enable
        // the action bar up button, which leads to onNavigateUp.
        super(uiController, R.layout.scn_std_favaddresses,
                R.string.favaddresses_title, Scene.ACTIONBAR_ICON_EMPTY,
                20,
                Scene.NO_MENU, true);
        ArrayList<FavAddress> addressesToshow = new ArrayList<>(4);
        User user = uiController.getCurrentUser();
        // With no current user, neither the list nor the empty-state header is touched, so both
        // keep their layout visibility.
        if (user != null) {
            FavAddress[] favs = user.getFavAddresses();
            ListView lvFavAddresses = (ListView) findViewById(R.id.favaddresses_list);

            // A null or empty array hides the list and leaves the "no content" header visible; a
            // non-empty one hides the header and shows the list.
            if (favs != null && favs.length > 0) {
                findViewById(R.id.favaddresses_header_nocontent).setVisibility(View.GONE);

                // The adapter receives this scene, which is how list rows can reach _deleteFav.
                FavAddressListAdapter adapter = new FavAddressListAdapter(getContext(), favs, this);
                lvFavAddresses.setClickable(false);
                lvFavAddresses.setAdapter(adapter);
            } else {
                lvFavAddresses.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }

    /**
     * Does nothing for null; otherwise the removal request starts only after the user accepts the
     * confirmation dialog.
     */
    public void _deleteFav(final FavAddress fa)
    {
        if (fa == null)
            return;

        tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.favaddresses_confirm_unfav, new Runnable() {
            @Override
            public void run() {
                // processRemoveFavAddress is handed to AsyncUtils instead of running directly
                // inside the confirmation callback.
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        tuiController.processRemoveFavAddress(new RemoveFavAddressProcessCallback() {
                            @Override
                            public void onRemoveFavAddressOk() {
                                // The success callback is not guaranteed to arrive on the UI
                                // thread, so the toast and the scene change are posted to it.
                                tuiController.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tuiController.showToast(R.string.favaddresses_favRemovedOk, true, 1);
                                        // Reopening the scene rebuilds the list from
                                        // getFavAddresses() instead of editing the adapter in
                                        // place.
                                        tuiController.gotoStdFavAddresses();                                    }
                                });
                            }

                            @Override
                            public void onRemoveFavAddressError(String message) {
                                // This path is not posted to the UI thread, so it uses the toast
                                // variant meant for other threads.
                                tuiController.showToastFromExternalThread(message, true, 3);
                            }
                        }, fa);
                    }
                });
            }
        });
    }

}
