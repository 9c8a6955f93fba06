/*
 * Builds a list-based help menu whose entries depend on the configured string resources. FAQ,
 * send-message, call and pickup-spot entries appear only when their custom string is non-empty.
 * Chat appears only when Intercom is enabled, and terms of service always appears. Taps are
 * dispatched by each entry's constant, and tapping the version text opens the app's market page.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.managers.service.IntercomManager;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.SimpleMenuEntryListAdapter;
import com.caldalio.umabase.ui.util.SimpleMenuEntry;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;

import java.util.ArrayList;

public class StdHelpScene2 extends Scene implements INavigateUpCapableScene, View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * The entry constants are passed to SimpleMenuEntry and matched in onItemClick, so each must
	 * be distinct.
	 */
	private static final int ITEM_FAQ=1;
	private static final int ITEM_CHAT=2;
	private static final int ITEM_SENDMSG=3;
	private static final int ITEM_CALL=4;
	private static final int ITEM_POI=5;
	private static final int ITEM_TOS=6;

	public StdHelpScene2(TakseeUIController uic)
	{
		super(uic, R.layout.scn_std_help2, R.string.help_title, -1, 1, 0, true);

		// A capacity of 6 matches the largest possible number of entries.
		ArrayList<SimpleMenuEntry> entries=new ArrayList<>(6);

		if(StringUtils.isNoEmpty(getString(R.string.custom_url_faq)))
		{
			entries.add(new SimpleMenuEntry(ITEM_FAQ, R.drawable.ic_faq2, R.string.help_faq, true));
		}

		// Chat depends on the Intercom manager, not on a string resource like the other optional
		// entries.
		if(uic.getIntercomManager().isEnabled(true))
		{
			entries.add(new SimpleMenuEntry(ITEM_CHAT, R.drawable.ic_chat2, R.string.help_chat, true));
		}

		if(StringUtils.isNoEmpty(getString(R.string.custom_email_support)))
		{
			entries.add(new SimpleMenuEntry(ITEM_SENDMSG, R.drawable.ic_sendmsg2, R.string.help_sendmsg, true));
		}

		if(StringUtils.isNoEmpty(getString(R.string.custom_phone_support)))
		{
			entries.add(new SimpleMenuEntry(ITEM_CALL, R.drawable.ic_call2, R.string.help_call, true));
		}

		if(StringUtils.isNoEmpty(getString(R.string.custom_url_pickup_spots)))
		{
			entries.add(new SimpleMenuEntry(ITEM_POI, R.drawable.ic_helppois2, R.string.help_pickup_locations, true));
		}

		// The terms entry is added without a condition, so the list is never empty.
		entries.add(new SimpleMenuEntry(ITEM_TOS, R.drawable.ic_tos2, R.string.help_tos, true));

		SimpleMenuEntryListAdapter listAdapter = new SimpleMenuEntryListAdapter(uic.getContext(), entries);
		ListView listView = (ListView) findViewById(R.id.help2_list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(listAdapter);

		TextView txtAppVer=(TextView)findViewById(R.id.help_txt_appver);
		txtAppVer.setText(Debug.getAppVersionDesc(getContext()));
		txtAppVer.setOnClickListener(this);
	}


	@Override
	public void onNavigateUp()
	{
		tuiController.backToPrevState();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Dispatch uses the row id, not the position, because positions shift when optional
		// entries are left out; with no FAQ URL, the first row is not FAQ. Matching therefore
		// relies on the adapter reporting the ITEM_ constants as ids, and an unmatched id does
		// nothing.
		switch ((int)id)
		{
			case ITEM_CHAT:
				IntercomManager icm = tuiController.getIntercomManager();
				if(icm != null)
				{
					icm.showMessageComposer();
				}
				break;
			case ITEM_SENDMSG:
				tuiController.openExtApp_ComposeSupportEmail();
				break;
			case ITEM_POI:
				tuiController.openWeb_PickupSpots();
				break;
			case ITEM_CALL:
				// Any exception from dialing is logged, and the tap then has no visible effect.
				try
				{
					// The number comes from the same resource that decided whether this entry was
					// shown, so it is non-empty here.
					tuiController.dialPhone(getString(R.string.custom_phone_support));
				}
				catch(Exception ex)
				{
					Debug.e("Error dialing support phone", ex);
				}
				break;
			case ITEM_FAQ:
				tuiController.openWeb_FAQ();
				break;
			case ITEM_TOS:
				tuiController.showTOS();
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.help_txt_appver)
		{
			// The version text doubles as a link to the app's store page.
			tuiController.openAppInfoMarketPage();
		}
	}
}
