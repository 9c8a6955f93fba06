/*
 * Supplies a drawer button that closes the drawer, starts a new booking and returns to the home
 * screen.
 */
package com.caldalio.umabase.ui.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;

public class NewBookingNavMenuAction extends CustomViewNavigationMenuAction {

	public NewBookingNavMenuAction(TakseeUIController tuiController) {
		super(tuiController);
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.item_btnnewbooking, container, false);
		Button btnNewBooking = (Button) v.findViewById(R.id.itemnewboooking_btn);
		// The drawer is closed first, then startNewBooking runs before gotoHome, so the home
		// screen opens with the new booking already started. This button handles its own taps,
		// because custom views get no tag or shared listener from NavMenuController.
		btnNewBooking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tuiController.closeNavMenu();
				tuiController.startNewBooking();
				tuiController.gotoHome();
			}
		});
		return v;
	}

}
