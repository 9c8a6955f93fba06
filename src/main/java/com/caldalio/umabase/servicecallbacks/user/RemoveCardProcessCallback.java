/*
 * Receives a remove-card result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface RemoveCardProcessCallback {
    void onRemoveCardOk();
    void onRemoveCardError(String error);
}
