/*
 * Launch activity that installs DefaultAppCustomization2 as the app customization once, when the
 * class loads.
 */
package com.caldalio.umabase.activities;

import com.caldalio.umabase.customization.AppCustomization;
import com.caldalio.umabase.customization.DefaultAppCustomization2;

public class MainActivity extends BaseActivity {
	static {
		AppCustomization.set(new DefaultAppCustomization2());
	}
}
