/*
 * Receives a sign-up result: the User, or an error with a canRetryDifferentUser flag.
 */
package com.caldalio.umabase.servicecallbacks.user;

import com.caldalio.umabase.model.user.User;

public interface SignUpProcessCallback {

    void onSignupOk(User user);

    void onSignupError(String error, boolean canRetryDifferentUser);
}
