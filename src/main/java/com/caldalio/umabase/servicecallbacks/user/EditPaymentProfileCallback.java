/*
 * Receives a payment profile update result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface EditPaymentProfileCallback {
    void onPayProfileUpdatedOk();
    void onPayProfileUpdateError(String error);
}
