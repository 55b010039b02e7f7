/*
 * Makes a random UUID on the first request and keeps it in private preferences, so later calls on
 * this install return the same string.
 */
package com.obberel.sensorfusioninference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A global identifier for the App instance.
 */
public class AppInstance {

    private static final String INSTANCE_ID_LOC = "instance_id";

    public static String getID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INSTANCE_ID_LOC, Context.MODE_PRIVATE);
        String uuid = prefs.getString(INSTANCE_ID_LOC, "");
        // An empty string means no ID is stored yet, since that is the default passed above.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(INSTANCE_ID_LOC, uuid).apply();
        }
        return uuid;
    }
}
