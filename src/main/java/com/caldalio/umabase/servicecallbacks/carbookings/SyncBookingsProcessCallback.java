/*
 * Receives a booking sync's result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

public interface SyncBookingsProcessCallback {

    void onSyncBookingsOK();

    void onSyncBookingsError(String error);
}
