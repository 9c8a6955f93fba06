/*
 * Supplies a drawer button for a new parking booking. A tap opens the in-app web booking flow, and
 * a long press opens the booking URL through openNewParkingBookingURL. Both paths close the drawer
 * first.
 */
package com.caldalio.umabase.ui.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;

public class NewParkingBookingNavMenuAction extends CustomViewNavigationMenuAction {

	public NewParkingBookingNavMenuAction(TakseeUIController tuiController) {
		super(tuiController);
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.item_btnnewparkingbooking, container, false);
		Button btnNewBooking = (Button) v.findViewById(R.id.itemnewboooking_btn);
		// A normal tap goes to the in-app web flow.
		btnNewBooking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tuiController.closeNavMenu();
				tuiController.gotoNewParkingBookingWeb();
			}
		});
		// Returning true consumes the long press, so the normal click does not fire as well.
		btnNewBooking.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				tuiController.closeNavMenu();
				tuiController.openNewParkingBookingURL();
				return true;
			}
		});
		return v;
	}

}
