/*
 * Base implementation that gives every customization setting a fixed default, so subclasses
 * override only the settings they change. It creates one DefaultUICustomization with the instance
 * and returns that same object on every call. validateBooking calls isDestinationRequired, so a
 * subclass that overrides only that method also changes how bookings are validated.
 */
package com.caldalio.umabase.customization;

import android.content.Context;

import com.caldalio.umabase.R;
import com.caldalio.umabase.activities.MainActivity;
import com.caldalio.umabase.customization.ui.DefaultUICustomization;
import com.caldalio.umabase.customization.ui.UICustomization;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.user.User;

import org.apache.shiro.crypto.hash.Sha1Hash;

public class CommonAppCustomization extends AppCustomization {

    private UICustomization uiCustomization = new DefaultUICustomization();

    @Override
    public Class<?> getMainActivityClass() { return MainActivity.class;}

    @Override
    public UICustomization getUICustomization() {
        return uiCustomization;
    }

    @Override
    public String calculatePassHash(String plain) {
        // Null or empty input yields an empty string instead of a hash. Any other text is hashed
        // with SHA-1 and Base64-encoded: the 20-byte digest always becomes a 28-character string.
        return (plain == null || plain.length() == 0)? "" : new Sha1Hash(plain).toBase64();
    }

    @Override
    public String validateBooking(Context ctx, Booking b){
        // Fails only when a destination is required and the booking has none or has one without
        // coordinates; then it returns the localized message.
        return isDestinationRequired(b) && (b.getDestination()==null || !b.getDestination().hasCoords())? ctx.getString(R.string.defaultAppCustomization_bookingValidation_bookingWODest): null;
    }

    @Override
    public boolean isDestinationRequired(Booking b) {
        return true;
    }

    @Override
    public String getBookingContactPhoneNumber(Booking b, Context c) {
        // The contact number is the supplier's phone number stored on the booking.
        return b.getPhoneNumberSupplier();
    }

    @Override
    public boolean allowsPM(int type, Booking booking, User currentUser) {
        return true;
    }

    @Override
    public boolean enableSharedBookings() {
        return false;
    }

    @Override
    public boolean getSecurity_CheckSSLCertificates() {
        return true;
    }

    @Override
    public boolean enableUserAuthorizations() {
        return true;
    }

    @Override
    public boolean askAlwaysForDestination() {
        return false;
    }

    @Override
    public boolean isEnableTaxiTracking() {
        return true;
    }

    @Override
    public String getDebug_LogTag() {
        return "UMA";
    }

    @Override
    public boolean allowAccessWithoutLogin() {
        return true;
    }

    @Override
    public boolean enablePayWithCard() {
        return false;
    }
    
    @Override
    public boolean useBookingsAPIV2() {
        return false;
    }
}
