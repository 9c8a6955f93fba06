/*
 * Supplies the drawer row shown when there are no bookings; it is a static layout with no
 * listeners and no data.
 */
package com.caldalio.umabase.ui.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;

public class BookingsPlaceholderNavMenuAction extends CustomViewNavigationMenuAction {

	public BookingsPlaceholderNavMenuAction(TakseeUIController tuiController) {
		super(tuiController);
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		// The view is not attached to the container; NavMenuController adds it with its own layout
		// params.
		return inflater.inflate(R.layout.item_nobookingsplaceholder, container, false);
	}

}
