/*
 * Receives a user data update result: the updated User, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.user;

import com.caldalio.umabase.model.user.User;

public interface UpdateUserDataProcessCallback {
    void onUserUpdatedOK(User user);

    void onUserUpdateError(String error);
}
