/*
 * Receives an auth code resend result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface ResendAuthCodeProcessCallback {
    void onResendAuthCodeOk();
    void onResendAuthCodeError(String error);
}
