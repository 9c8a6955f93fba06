/*
 * Receives an add-card result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface AddCardProcessCallback {
    void onAddCardOk();
    void onAddCardError(String error);
}
