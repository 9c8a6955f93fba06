/*
 * Shows a help menu of buttons, each of which runs one controller action. The actions are the
 * support email, the FAQ, the company web page, the pickup spots page, a share chooser with the
 * recommend text, and the Intercom message composer. The need-help button is wired only when the
 * Intercom manager reports enabled, and is hidden otherwise. The first-steps button is registered
 * but does nothing, and the app version text is filled at construction.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.managers.service.IntercomManager;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.Debug;

public class StdHelpScene extends Scene implements INavigateUpCapableScene, View.OnClickListener
{
	public StdHelpScene(TakseeUIController uic)
	{
		super(uic, R.layout.scn_std_help, R.string.help_title, R.drawable.minilogo, 1, 0, true);

		findViewById(R.id.help_btn_contact).setOnClickListener(this);
		findViewById(R.id.help_btn_faq).setOnClickListener(this);
		findViewById(R.id.help_btn_firstSteps).setOnClickListener(this);
		findViewById(R.id.help_btn_web).setOnClickListener(this);
		findViewById(R.id.help_btn_pickup_locations).setOnClickListener(this);
		findViewById(R.id.help_btn_recommend).setOnClickListener(this);

		// When Intercom is disabled the button is GONE and gets no listener, so its branch in
		// onClick cannot run.
		if(uic.getIntercomManager().isEnabled(true))
		{
			findViewById(R.id.help_btn_needhelp).setOnClickListener(this);
		}
		else
		{
			findViewById(R.id.help_btn_needhelp).setVisibility(View.GONE);
		}

		((TextView)findViewById(R.id.help_txt_appver)).setText(Debug.getAppVersionDesc(getContext()));
	}

	@Override
	public void onNavigateUp()
	{
		tuiController.backToPrevState();
	}

	@Override
	public void onClick(View v)
	{
		final int id=v.getId();

		if(id==R.id.help_btn_contact)
		{
			tuiController.openExtApp_ComposeSupportEmail();
		}
		else if(id==R.id.help_btn_faq)
		{
			tuiController.openWeb_FAQ();
		}
		else if(id==R.id.help_btn_firstSteps)
		{
			// no action for the first steps button
		}
		else if(id==R.id.help_btn_web)
		{
			tuiController.openWeb_CompanyWeb();
		}
		else if(id==R.id.help_btn_recommend)
		{
			String t=getString(R.string.custom_recommend);
			// The recommend string is the only non-null argument to the share builder, and
			// startChooser lets the user pick the app to share with.
			tuiController.getShareIntentBuilder(null, t, null).startChooser();
		}
		else if(id==R.id.help_btn_pickup_locations)
		{
			tuiController.openWeb_PickupSpots();
		}
		else if(id==R.id.help_btn_needhelp)
		{
			IntercomManager icm = tuiController.getIntercomManager();
			// The composer opens only when a manager is present; otherwise the tap does nothing.
			if(icm!=null)
			{
				icm.showMessageComposer();
			}
		}
	}
}
