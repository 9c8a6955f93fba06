/*
 * Base type for drawer entries that draw their own view instead of the controller's standard text
 * row. NavMenuController detects this type and adds the returned view as it is.
 */
package com.caldalio.umabase.ui.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldalio.umabase.ui.TakseeUIController;

public abstract class CustomViewNavigationMenuAction extends NavigationMenuAction {

	public CustomViewNavigationMenuAction(TakseeUIController tuiController) {
		// Text, icon and click action are null, so the inherited run() does nothing; subclasses
		// handle taps on their own views.
		super(tuiController, null, null, null);
	}

	/**
	 * Called on every drawer refresh and must return a new, unattached view each time.
	 */
	public abstract View getCustomView(LayoutInflater inflater, ViewGroup container);

}
