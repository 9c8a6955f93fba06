/*
 * Receives a remove-favourite-address result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface RemoveFavAddressProcessCallback {
    void onRemoveFavAddressOk();
    void onRemoveFavAddressError(String error);
}
