/*
 * Entry activity whose static initializer registers a new RTAAppCustomization2 through
 * AppCustomization.set when the class first loads.
 */
package com.talverix.app.activities;

import com.caldalio.umabase.activities.BaseActivity;
import com.caldalio.umabase.customization.AppCustomization;
import com.talverix.app.customization.RTAAppCustomization2;

public class MainActivity extends BaseActivity {

    static {
        AppCustomization.set(new RTAAppCustomization2());
    }

}
