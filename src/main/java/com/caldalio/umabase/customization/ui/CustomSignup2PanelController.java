/*
 * Contract for a pluggable sign-up panel. It is set up with the controller and its view, takes a
 * User to update and reports whether its fields are valid.
 */
package com.caldalio.umabase.customization.ui;

import android.view.View;

import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.ui.TakseeUIController;

public interface CustomSignup2PanelController {
	
	void init(TakseeUIController tuic, View panel);
	void updateUserData(User user);
	boolean validateFields();
}
