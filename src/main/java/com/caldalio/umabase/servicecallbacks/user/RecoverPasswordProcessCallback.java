/*
 * Receives a password recovery result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface RecoverPasswordProcessCallback {
    void onRecoverPasswordOK();
    void onRecoverPasswordError(String error);
}
