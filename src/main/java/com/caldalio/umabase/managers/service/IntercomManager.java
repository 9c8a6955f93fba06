// Stand-in for the Intercom customer-chat wrapper: the Intercom SDK is not available and nothing
// configures it, so chat reports itself off (callers fall back to the support e-mail) and events
// are only logged.
package com.caldalio.umabase.managers.service;

import android.app.Application;
import android.content.Intent;

import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;

/**
 * Every method here only writes a Debug log line and returns; none keeps state, so the calls may
 * come in any order and any number of times, and every argument, null included, is ignored.
 */
public class IntercomManager {

    /**
     * The service is not stored, so later methods do not depend on init having run.
     */
    public void init(ControllerService service) {
        Debug.d("Intercom: not configured");
    }

    /**
     * Chat is never configured here, so the help and report-a-problem paths use the support e-mail.
     */
    public boolean isEnabled(boolean flag) {
        // The flag argument has no effect on the result.
        return false;
    }

    public void showMessageComposer() {
        // This is the one call logged as a warning rather than debug: no composer opens, so the
        // request has no visible effect.
        Debug.w("Intercom: not configured, no message composer to show");
    }

    public void onLogin(User user) {
        Debug.d("Intercom: login");
    }

    public void onLogout() {
        Debug.d("Intercom: logout");
    }

    public void onUserUpdated(User user) {
        Debug.d("Intercom: user updated");
    }

    public void onEventUpdateUser() {
        Debug.d("Intercom: event update user");
    }

    public void onCardAdded(User user, CreditCard card) {
        Debug.d("Intercom: event card added");
    }

    public void onEventRepeatBooking(Booking b) {
        Debug.d("Intercom: event repeat booking");
    }

    /**
     * The token is neither stored nor logged.
     */
    public void onGCMRegistration(Application app, String token) {
        Debug.d("Intercom: GCM registration");
    }

    /**
     * Static, so callers need no IntercomManager instance; the intent's extras are not read.
     */
    public static void onGCMMessage(Application app, Intent intent) {
        Debug.d("Intercom: GCM message not handled");
    }

    /**
     * The code is not logged.
     */
    public void onEventLinkAuth(String code) {
        Debug.d("Intercom: event link authorization");
    }

    /**
     * No booking field is read here, so these events carry only their kind to the log.
     */
    public void onEventCreateBooking(Booking b) {
        Debug.d("Intercom: event create booking");
    }

    public void onEventConfirmBooking(Booking b) {
        Debug.d("Intercom: event confirm booking");
    }

    public void onEventCancelBooking(Booking b) {
        Debug.d("Intercom: event cancel booking");
    }

    public void onEventCancelParkingBooking(ParkingBooking b) {
        Debug.d("Intercom: event cancel parking booking");
    }

    public void onEventAddBookingToCalendar(Booking b) {
        Debug.d("Intercom: event booking added to calendar");
    }

    public void onEventBookingShared(Booking b) {
        Debug.d("Intercom: event booking shared");
    }

}
