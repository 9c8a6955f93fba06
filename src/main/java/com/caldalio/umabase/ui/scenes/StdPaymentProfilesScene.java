/*
 * Shows the current user's payment profiles as a list, optionally narrowed by a numeric filter,
 * with a button for adding an authorization when the app customization allows it. The constructor
 * reads the profiles from the current user, filters them through _matchFilter, and then either
 * fills the list with a PaymentProfileListAdapter or hides it. Taps on the list are handled only
 * when a selection listener was supplied: the chosen profile's id goes to the listener and the
 * scene steps back. The filter and listener are kept so that _editPaymentProfile can pass both on
 * to the edit scene.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.PaymentProfileListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StdPaymentProfilesScene extends Scene implements AdapterView.OnItemClickListener, INavigateUpCapableScene, View.OnClickListener {
    /**
     * When null, the list is display only: it is made non-clickable and no item click listener is
     * registered.
     */
    private OnPaymentProfileSelectionListener selectionListener;

    private ListAdapter adapter;
    /**
     * Filter code handed to _matchFilter and passed on when editing; 0 or a negative value skips
     * filtering.
     */
    private final int filter;

    public StdPaymentProfilesScene(TakseeUIController uiController, OnPaymentProfileSelectionListener selectionListener, int filter) {
        super(uiController, R.layout.scn_std_paymentprofiles, R.string.paymentprofiles_title, R.drawable.minilogo, 1, 0, true);

        this.selectionListener = selectionListener;
        this.filter = filter;

        User u = uiController.getCurrentUser();
        PaymentProfile[] pps;
        if (u != null) {
            pps = u.getPaymentProfiles();

            // Filtering runs only when filter > 0, so with filter 0 the user's array is used as
            // is. Null entries are dropped only in the filtered branch. Example: filter 2 with
            // three profiles, one of which enables parking, yields a one-element array.
            if (pps != null && pps.length > 0 && filter > 0) {
                final List<PaymentProfile> lst = new ArrayList<PaymentProfile>(pps.length);
                for (int i = 0; i < pps.length; i++) {
                    PaymentProfile pp = pps[i];
                    if (pp != null && _matchFilter(filter, pp)) {
                        lst.add(pp);
                    }
                }
                pps = lst.toArray(new PaymentProfile[lst.size()]);
            }

        } else {
            pps = null;
        }

        final Button btnNew = (Button) findViewById(R.id.paymentprofiles_btn_new);
        // When user authorizations are disabled, the button is set to GONE and takes no space in
        // the layout.
        if (uiController.getAppCustomization().enableUserAuthorizations()) {
            btnNew.setOnClickListener(this);
        } else {
            btnNew.setVisibility(View.GONE);
        }

        //there are payment profiles
        final ListView lv = (ListView) findViewById(R.id.paymentprofiles_list);
        // A list left empty by filtering counts the same as having no profiles. The no-profiles
        // header is hidden only in this branch and stays visible otherwise.
        if (pps != null && pps.length != 0) {
            findViewById(R.id.paymentprofiles_header_noPM).setVisibility(View.GONE);
            adapter = new PaymentProfileListAdapter(uiController, pps, this);
            lv.setClickable(selectionListener != null);
            if (selectionListener != null) {
                lv.setOnItemClickListener(this);
            }
            lv.setAdapter(adapter);
        } else {
            //no payment profiles yet
            lv.setVisibility(View.GONE);
        }
    }

    /**
     * Codes 1, 2 and 3 select the cab booking, parking booking and car pooling flags. Any other
     * value accepts every profile, so a filter above 3 keeps them all.
     */
    private boolean _matchFilter(final int filter, final PaymentProfile pp) {
        boolean out;
        switch (filter) {
            case 1: {
                out = pp.isEnableCabBooking();
                break;
            }
            case 2: {
                out = pp.isEnableParkingBooking();
                break;
            }
            case 3: {
                out = pp.isEnableCarPooling();
                break;
            }
            default: {
                out = true;
                break;
            }
        }
        return out;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.paymentprofiles_btn_new) {
            tuiController.gotoStdAddAuthorization();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
        // The adapter and this listener are both set only in the populated branch, so the adapter
        // is non-null whenever a click arrives here.
        PaymentProfile pp = (PaymentProfile) adapter.getItem(position);
        if (pp != null && selectionListener != null) {
            selectionListener.onPaymentProfileSelected(pp.getId());
            // After the id is reported, the scene returns to its previous state, so picking a
            // profile also closes the list.
            tuiController.backToPrevState();
        }
    }

    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }

    public void _editPaymentProfile(PaymentProfile pp) {
        // The listener and filter are forwarded so the edit scene keeps the same selection
        // callback and filtering.
        tuiController.gotoEditPaymentProfile(pp, selectionListener, filter);
    }

    public static interface OnPaymentProfileSelectionListener {
        void onPaymentProfileSelected(long authId);
    }
}
