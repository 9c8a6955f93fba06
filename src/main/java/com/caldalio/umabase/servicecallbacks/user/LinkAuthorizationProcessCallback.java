/*
 * Receives a link authorization result: the User on success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

import com.caldalio.umabase.model.user.User;

public interface LinkAuthorizationProcessCallback {

    void onLinkAuthorizationOk(User user);
    void onLinkAuthorizationError(String error);
}
