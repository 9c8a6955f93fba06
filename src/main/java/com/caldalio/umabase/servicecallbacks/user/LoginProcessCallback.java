/*
 * Receives a login result: the logged-in User, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

import com.caldalio.umabase.model.user.User;

public interface LoginProcessCallback {

    void onLoginOK(User user);

    void onLoginError(String error);
}
