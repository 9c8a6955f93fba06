/*
 * Builds a list of ways to add a payment method, including a business entry or a bank-card entry
 * only when the app customization enables it. A tap on an entry opens the matching scene through
 * the UI controller.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.SimpleMenuEntryListAdapter;
import com.caldalio.umabase.ui.util.SimpleMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class StdAddPaymentMethodScene2 extends Scene implements AdapterView.OnItemClickListener,
        INavigateUpCapableScene {
    /**
     * Entry IDs; onItemClick compares them against the id the list reports for the tapped row.
     */
    private static final int ITEM_BUSINESS= 1;
    private static final int ITEM_BANK_CARD= 2;

    public StdAddPaymentMethodScene2(final TakseeUIController tuiController) {
        super(tuiController,
                R.layout.scn_std_addpaymentmethod,
                R.string.addpm_title,
                -1,
                1,
                0,
                true);

        // The list may end up with both entries, one, or none if both flags are off.
        final List<SimpleMenuEntry> items= new ArrayList<SimpleMenuEntry>(2);

        if (tuiController.getAppCustomization().enableUserAuthorizations())
            items.add(new SimpleMenuEntry(ITEM_BUSINESS,
                    R.drawable.ic_business2,
                    R.string.addpm_business,
                    true));
        if (tuiController.getAppCustomization().enablePayWithCard())
            items.add(new SimpleMenuEntry(ITEM_BANK_CARD,
                    R.drawable.ic_card2,
                    R.string.addpm_bankcard,
                    true));

        final SimpleMenuEntryListAdapter ad= new SimpleMenuEntryListAdapter(tuiController.getContext(), items);
        final ListView listView= (ListView) findViewById(R.id.addpm_list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(ad);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // An id that matches neither constant does nothing.
        switch ((int) id) {
            case ITEM_BANK_CARD:
                // Passes a null profile, which the add-card scene forwards as its
                // setAsDefaultInProfile.
                tuiController.gotoStdAddCard(null);
                break;

            case ITEM_BUSINESS:
                tuiController.gotoStdAddAuthorization();
                break;
        }
    }

    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }
}
