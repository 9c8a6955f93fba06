/*
 * Receives a driver-call request's result: a message on success, or an error.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

public interface RequestCallFromDriverCallback {
    void onRequestCallFromDriverOk(String message);

    void onRequestCallFromDriverError(String error);
}
