/*
 * Receives a validation-code request result: the User on success, or an error message.
 */
package com.caldalio.umabase.servicecallbacks.user;

import com.caldalio.umabase.model.user.User;

public interface RequestSendValidationCodeProcessCallback {
    void onRequestSendValidationOk(User user);
    void onRequestSendValidationCodeError(String errorMessage);
}
