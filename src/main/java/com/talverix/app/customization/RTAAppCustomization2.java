/*
 * Gives the same answers as RTAAppCustomization but pairs with RTAUICustomization2. It also
 * reports false for access without login and true for the bookings API V2. MainActivity registers
 * an instance of this class from its static initializer.
 */
package com.talverix.app.customization;

import android.content.Context;

import com.caldalio.umabase.customization.CommonAppCustomization;
import com.caldalio.umabase.customization.ui.UICustomization;
import com.caldalio.umabase.model.booking.Booking;
import com.talverix.app.R;
import com.talverix.app.activities.MainActivity;
import com.talverix.app.customization.ui.RTAUICustomization2;

public class RTAAppCustomization2 extends CommonAppCustomization {
    /**
     * Built once with this object; getUICustomization keeps returning this same
     * RTAUICustomization2.
     */
    private UICustomization uiCustomization = new RTAUICustomization2();

    @Override
    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public UICustomization getUICustomization() {
        return uiCustomization;
    }

    @Override
    public String validateBooking(Context context, Booking booking) {
        // Returns null for any booking without reading the context or the booking.
        return null;
    }

    @Override
    public boolean enableUserAuthorizations() {
        return true;
    }

    @Override
    public String getDebug_LogTag() {
        return "RTARAGON";
    }

    @Override
    public boolean isDestinationRequired(Booking booking) {
        return true;
    }

    @Override
    public String getBookingContactPhoneNumber(Booking booking, Context context) {
        // The booking argument is ignored, so every booking resolves to one resource string.
        return context.getString(R.string.rta_home_personalPhoneNumber);
    }

    @Override
    public boolean allowAccessWithoutLogin() {
        // The only hooks added beyond RTAAppCustomization are this one and useBookingsAPIV2 below.
        return false;
    }

    @Override
    public boolean useBookingsAPIV2() {
        return true;
    }


}
