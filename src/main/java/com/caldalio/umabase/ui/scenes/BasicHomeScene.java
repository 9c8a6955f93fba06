/*
 * Home screen with a personal-booking button. Its menu is picked once, at construction, from
 * whether a user is logged in. An optional custom panel controller from the UI customization is
 * set up on the panel view. It also adds its own menu items and receives menu clicks that the
 * scene does not handle itself.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.caldalio.umabase.R;
import com.caldalio.umabase.customization.ui.CustomHomePanelController;
import com.caldalio.umabase.ui.TakseeUIController;

public class BasicHomeScene extends Scene implements View.OnClickListener {

	private CustomHomePanelController customPanelController;
	
	public BasicHomeScene(TakseeUIController tuiController) {
		// _getMenuId is static because it runs inside the super(...) arguments, before the
		// instance exists.
		super(tuiController, R.layout.scn_basic_home, 0, R.drawable.logo, -1, _getMenuId(tuiController), true);
		findViewById(R.id.home_btn_personalBooking).setOnClickListener(this);
		// May be null; every use below is guarded.
		customPanelController = tuiController.getUICustomization().getCustomHomePanelController();
		if (customPanelController != null) {
			customPanelController.init(tuiController, findViewById(R.id.home_pnl_custom));			
		}
	}

	private static int _getMenuId(TakseeUIController tuiController) {
		return tuiController. isUserLoggedIn() ? R.menu.menuhome_user : R.menu.menuhome_nouser;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.home_menu_login) {
			tuiController.goToLogin(1);
		} else if (item.getItemId() == R.id.home_menu_userprofile) {
			tuiController.goToUserProfile();
		} else if (customPanelController != null) {
			customPanelController.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.home_btn_personalBooking) {
			_startBooking();
		}
	}
	private void _startBooking() {
		// The new booking is started before navigating, so the map scene opens on it.
		tuiController.startNewBooking();
		tuiController.gotoBasicBookingMap();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The base menu is inflated first, and the custom panel then adds to it.
		boolean res = super.onCreateOptionsMenu(menu);
		if (customPanelController != null) {
			customPanelController.onCreateOptionsMenu(menu);
		}
		return res;
	}
}
