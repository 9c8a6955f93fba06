package com.caldalio.umabase.ui.navmenu;

import com.caldalio.umabase.ui.TakseeUIController;

/**
 * Action of a menu entry, run on the UI thread with the controller.
 */
public interface NavMenuRunnable {
	void run(TakseeUIController uiController);
}
