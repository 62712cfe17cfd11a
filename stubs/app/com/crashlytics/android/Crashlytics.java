package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics crash reporting (not served by a registry here): it only logs.
 */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
