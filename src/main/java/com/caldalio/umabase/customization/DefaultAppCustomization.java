/*
 * Variant of the common settings that changes the log tag, turns shared bookings on and requires a
 * login.
 */
package com.caldalio.umabase.customization;

public class DefaultAppCustomization extends CommonAppCustomization {

    @Override
    public String getDebug_LogTag() {
        return "TAKSEE";
    }

    @Override
    public boolean enableSharedBookings() {
        return true;
    }

    @Override
    public boolean allowAccessWithoutLogin() {
        return false;
    }
}
