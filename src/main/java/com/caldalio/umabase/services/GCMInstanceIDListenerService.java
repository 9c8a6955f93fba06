/*
 * Forwards instance ID token refresh events to ControllerService by starting it with the action
 * string gcm.refrid; no token is read or passed along here.
 */
package com.caldalio.umabase.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, ControllerService.class);
        intent.setAction("gcm.refrid");
        startService(intent);
    }
}
