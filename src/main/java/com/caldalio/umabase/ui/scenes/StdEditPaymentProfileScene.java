/*
 * Lists the payment methods of one payment profile and sends a chosen method for that profile to
 * the service. Tapping a method that is already the default only leaves the screen. Tapping any
 * other method shows a progress dialog and calls processEditPaymentProfile on a worker thread,
 * with this scene as the callback. Both results come back through the UI thread, dismiss the
 * dialog, and then either leave or show the error as a toast. Leaving always reopens the payment
 * profiles list with the listener and filter given at construction, and the add-card button
 * appears only when card payment is enabled.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.ProfilePaymentMethod;
import com.caldalio.umabase.servicecallbacks.user.EditPaymentProfileCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.ProfilePaymentMethodAdapter;
import com.caldalio.umabase.util.AsyncUtils;

public class StdEditPaymentProfileScene extends Scene implements IBackCapableScene, INavigateUpCapableScene, View.OnClickListener, AdapterView.OnItemClickListener, EditPaymentProfileCallback
{
    /**
     * The constructor calls pp.getName() and pp.getProfilePaymentMethods(), so it needs a non-null
     * profile.
     */
    private final PaymentProfile pp;
    /**
     * The listener and the filter are kept only to hand back to gotoStdPaymentProfiles, so the
     * list reopens as it was opened.
     */
    private final StdPaymentProfilesScene.OnPaymentProfileSelectionListener selListener;
    private final ProfilePaymentMethodAdapter adapter;
    private final int filter;
    private ProgressDialog progressDialog;

    public StdEditPaymentProfileScene(TakseeUIController tuiController, PaymentProfile pp, StdPaymentProfilesScene.OnPaymentProfileSelectionListener selListener, int filter)
    {
        super(tuiController, R.layout.scn_std_editpayprofile, R.string.paymentmethods_title, 1);
        this.pp = pp;
        this.selListener = selListener;
        this.filter = filter;

        TextView txtHeader = (TextView) findViewById(R.id.editpayprofile_txt_header);
        // The profile name is formatted into the header string resource.
        txtHeader.setText(getString(R.string.editpayprofile_header, pp.getName()));

        Button btnAddCard = (Button) findViewById(R.id.editpayprofile_btn_addCard);
        if(tuiController.getAppCustomization().enablePayWithCard())
        {
            btnAddCard.setOnClickListener(this);
        }
        else
        {
            // GONE removes the button from the layout, so it can neither take space nor be tapped.
            btnAddCard.setVisibility(View.GONE);
        }

        // The adapter is built even when there are no methods, so the final field is always set;
        // it is attached to the list only in the else branch.
        adapter = new ProfilePaymentMethodAdapter(tuiController, pp.getProfilePaymentMethods(), this);
        ListView listView = (ListView) findViewById(R.id.editpayprofile_list);
        // A null array and a zero-length array are treated alike: the list is hidden, the header
        // turns invisible and the no-methods text stays shown.
        if(pp.getProfilePaymentMethods() == null || pp.getProfilePaymentMethods().length == 0)
        {
            listView.setVisibility(View.GONE);
            txtHeader.setVisibility(View.INVISIBLE);
        }
        else
        {
            findViewById(R.id.editpayprofile_txt_noPM).setVisibility(View.GONE);
            listView.setAdapter(adapter);
            listView.setClickable(true);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public String getSceneName()
    {
        if(pp != null)
        {
            return pp.getName();
        }
        else
        {
            // With no profile, the scene name is an empty string.
            return "";
        }
    }

    @Override
    public void onNavigateUp()
    {
        tuiController.gotoStdPaymentProfiles(selListener, filter);
    }

    @Override
    public boolean onBack()
    {
        tuiController.gotoStdPaymentProfiles(selListener, filter);
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.editpayprofile_btn_addCard)
        {
            tuiController.gotoStdAddCard(pp);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A null item is ignored, so the tap has no effect.
        final ProfilePaymentMethod item = adapter.getItem(position);

        if(item != null)
        {
            if(item.isDefault())
            {
                // No request is sent for the current default; the scene just returns to the
                // profiles list.
                onBack();
            }
            else
            {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_sendingRequest));
                progressDialog.show();
                // Captured as the interface type, because this inside the Runnable would mean the
                // Runnable.
                final EditPaymentProfileCallback callback = this;
                AsyncUtils.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tuiController.processEditPaymentProfile(pp, item, callback);
                    }
                });
            }
        }
    }

    @Override
    public void onPayProfileUpdatedOk()
    {
        tuiController.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The return value of onBack is not needed here; it only triggers the return to
                // the profiles list.
                onBack();
            }
        });
    }

    @Override
    public void onPayProfileUpdateError(final String err)
    {
        tuiController.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The scene stays open after an error, so another method can be tapped.
                tuiController.showToast(err, true, 3);
            }
        });
    }

}
