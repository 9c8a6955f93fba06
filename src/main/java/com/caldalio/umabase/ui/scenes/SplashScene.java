/*
 * Splash scene with the scn_splash layout and app_name title, built on a plain UIController.
 */
package com.caldalio.umabase.ui.scenes;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.UIController;

public class SplashScene extends Scene {

	public SplashScene(UIController tuiController) {
		super(tuiController, R.layout.scn_splash, R.string.app_name, 0, -1, 0, false);
	}
	
}
