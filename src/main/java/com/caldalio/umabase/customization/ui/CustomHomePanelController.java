/*
 * Contract for a pluggable home panel. It receives the UI controller and its panel view in init
 * and takes part in building and handling the options menu.
 */
package com.caldalio.umabase.customization.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.caldalio.umabase.ui.TakseeUIController;

public interface CustomHomePanelController {
	public void init(TakseeUIController tuic, View panel);
	public void onCreateOptionsMenu(Menu menu);
	public void onOptionsItemSelected(MenuItem item);
}
