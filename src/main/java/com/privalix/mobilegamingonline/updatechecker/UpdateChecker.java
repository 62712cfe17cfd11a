/*
 * Base for the update checkers, with a factory that prefers the Google Play checker and keeps the
 * backend one when that class can't be loaded by name. Both subclasses share the context, URL and
 * listener fields declared here.
 */
package com.privalix.mobilegamingonline.updatechecker;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

abstract public class UpdateChecker {
    Context mContext;
    String mUpdateUrl;
    OnUpdateCheckListener mOnUpdateCheckListener;

    public static UpdateChecker getChecker(Context context, OnUpdateCheckListener listener) {
        UpdateChecker updateChecker = new BackendUpdateChecker();

        // Try to get update checker from Google Play
        try {
            // Loaded by name through reflection; any exception while finding or constructing it
            // leaves the backend checker in place.
            updateChecker = (UpdateChecker) Class.forName("com.privalix.mobilegamingonline.updatechecker.GooglePlayUpdateChecker").getConstructor().newInstance();
        } catch (Exception e) {
            // There's no instance of Google Play Update Checker class, keep the default one
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Assigned here because both checkers are built with a no-argument constructor.
        updateChecker.mContext = context;
        updateChecker.mOnUpdateCheckListener = listener;

        return updateChecker;
    }

    abstract public void check();
    abstract public void goToStore();

    public interface OnUpdateCheckListener {
        void onUpdateNeeded();
        void onUpToDate();
    }
}
