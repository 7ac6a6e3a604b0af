// Stand-in for the Play services class InstanceID (Play services are not served by any registry).
// The push service is not rebuilt: here getToken returns a token made on the device, a random UUID kept
// in SharedPreferences per (authorizedEntity, scope), so repeated calls give the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.standin";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /** Never fails here; IOException is declared because callers catch it. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Extras are ignored, and unlike Play services this does not throw on the main thread.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).apply();
            }
            return token;
        }
    }
}
