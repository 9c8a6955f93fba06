/*
 * Builds on DefaultAppCustomization, uses a DefaultUICustomization2 for the UI and turns on card
 * payment and version 2 of the bookings API.
 */
package com.caldalio.umabase.customization;

import com.caldalio.umabase.customization.ui.DefaultUICustomization2;
import com.caldalio.umabase.customization.ui.UICustomization;

public class DefaultAppCustomization2 extends DefaultAppCustomization {

    /**
     * The parent keeps its own private UI instance, so the getter below must be overridden for
     * this one to be returned.
     */
    private UICustomization uiCustomization = new DefaultUICustomization2();

    @Override
    public UICustomization getUICustomization() {
        return uiCustomization;
    }

    @Override
    public boolean enablePayWithCard() {
        return true;
    }
    
    @Override
    public boolean useBookingsAPIV2() {
        return true;
    }
}
