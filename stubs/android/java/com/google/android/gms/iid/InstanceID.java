// Stand-in for Google Instance ID (not served by any registry here): gives this install a random token per sender and scope, kept in SharedPreferences until deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public final class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.tokens";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The tokens live in the preferences, so every instance of an install sees the same ones. */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The kept token for senderId and scope, or a new random one. extras are not used. */
    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        String key = senderId + "|" + scope;
        synchronized (LOCK) {
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("Could not store the token");
                }
            }
            return token;
        }
    }

    public void deleteToken(String senderId, String scope) throws IOException {
        synchronized (LOCK) {
            if (!prefs.edit().remove(senderId + "|" + scope).commit()) {
                throw new IOException("Could not delete the token");
            }
        }
    }
}
