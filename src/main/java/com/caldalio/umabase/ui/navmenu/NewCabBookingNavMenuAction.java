/*
 * Supplies a drawer button for a new cab booking; it behaves like the generic new-booking button
 * but uses its own layout.
 */
package com.caldalio.umabase.ui.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;

public class NewCabBookingNavMenuAction extends CustomViewNavigationMenuAction {

	public NewCabBookingNavMenuAction(TakseeUIController tuiController) {
		super(tuiController);
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.item_btnnewcabbooking, container, false);
		// This layout reuses the same button id as the other new-booking layouts.
		Button btnNewBooking = (Button) v.findViewById(R.id.itemnewboooking_btn);
		// The order is the same as the generic button: close the drawer, start the booking, then
		// go home. No action is run after the drawer closes, because this entry's action is null.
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
