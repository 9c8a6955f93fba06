/*
 * Receives a user validation result: the User, or a message meant for the user.
 */
package com.caldalio.umabase.servicecallbacks.user;

import com.caldalio.umabase.model.user.User;

public interface ValidateUserProcessCallback {

    void onValidateUserOk(User user);
    void onValidateUserError(String messageToUser);
}
