/*
 * Keeps one process-wide customization object that the rest of the app asks for feature switches,
 * password hashing, UI factories and booking checks. On its first call, get builds the object: one
 * fixed package name gets DefaultAppCustomization2, and any other package gets the class named in
 * a string resource, created by reflection. set installs an instance only while none exists and
 * logs and ignores any later attempt. Both methods lock on the class and share the static field,
 * so whichever of set or the first get runs first decides the instance.
 */
package com.caldalio.umabase.customization;

import android.content.Context;
import android.util.Log;

import com.caldalio.umabase.R;
import com.caldalio.umabase.customization.ui.UICustomization;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.util.Debug;

public abstract class AppCustomization {

	/**
	 * Written only under the class lock; volatile makes the assigned instance visible to every
	 * thread.
	 */
	private static volatile AppCustomization ac = null;

	/**
	 * If reflection fails, the error is logged and null is returned; ac stays null, so the next
	 * call tries again.
	 */
	public static synchronized AppCustomization get(final Context ctx) {
		if(ac == null) {
            if("com.taksee.uma".equals(ctx.getPackageName())) {
                ac = new DefaultAppCustomization2();

            } else {
                String name = ctx.getString(R.string.custom_appCustomizationClass);
                try {
                    ac = (AppCustomization) Class.forName(name).newInstance();

                } catch (Throwable th) {
                    Debug.e("FATAL: Error getting AppCustomization impl", th);
                }
            }
		}

		return ac;
	}

	/**
	 * customization must not be null, because the log line below calls getDebug_LogTag on it.
	 */
	public static void set(final AppCustomization customization) throws IllegalStateException {
        synchronized (AppCustomization.class) {
            if (ac == null) {
                ac = customization;
                Log.w(ac.getDebug_LogTag(), "Customización inicializada");

            } else {
                Log.w(AppCustomization.ac.getDebug_LogTag(), "Ya hay una customización aplicada, ignorando intento de sobreescribirla");
            }
        }
	}

	public abstract String getDebug_LogTag();

	public abstract boolean getSecurity_CheckSSLCertificates();

	public abstract Class<?> getMainActivityClass();

	public abstract String calculatePassHash(String plain);
	
	public abstract String getBookingContactPhoneNumber(Booking b, Context c);
	
	public abstract UICustomization getUICustomization();
	
	public abstract boolean enableUserAuthorizations();
	
	public abstract boolean allowsPM(int type, Booking booking, User currentUser);

	public abstract boolean enableSharedBookings();

    public abstract boolean allowAccessWithoutLogin();
	
    public abstract boolean enablePayWithCard();
    
    public abstract boolean useBookingsAPIV2();

    public abstract boolean askAlwaysForDestination();

    public abstract boolean isEnableTaxiTracking();

    public abstract boolean isDestinationRequired(Booking b);

    /**
     * In CommonAppCustomization a null result means the booking is valid, and a string is the
     * message to show.
     */
    public abstract String validateBooking(Context ctx, Booking b);
}
