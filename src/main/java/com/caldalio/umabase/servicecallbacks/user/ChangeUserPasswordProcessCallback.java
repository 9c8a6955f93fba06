/*
 * Receives a password change result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface ChangeUserPasswordProcessCallback {
    void onPassChangedOk();
    void onPassChangeError(String error);
}
