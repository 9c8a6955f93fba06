/*
 * Receives an add-favourite-address result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

public interface AddFavAddressProcessCallback {
    void onFavAddedOK();
    void onFavAddError(String error);
}
