/*
 * Checks the same remote config switch and version code as the backend checker, but sends the user
 * to this package's store page instead of a configured link. check prepares a market URI and a web
 * fallback when the configured version is higher than the installed one, and goToStore tries the
 * first before the second.
 */
package com.privalix.mobilegamingonline.updatechecker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privalix.mobilegamingonline.App;

public class GooglePlayUpdateChecker extends UpdateChecker {

    private static final String TAG = "mg_GPlayUpdateChecker";

    private String mFallbackUpdateUrl;

    @Override
    public void check() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        if (config.getBoolean("force_update_required")) {
            int newVer = (int) config.getLong("force_update_current_version_code");
            int currentVer = App.getAppVersionCode();

            if (mOnUpdateCheckListener != null) {
                // For example, a configured code of 9 against an installed 7 reports an update,
                // while 7 against 7 falls through to onUpToDate.
                if (newVer > currentVer) {
                    Log.d(TAG, "Update needed");
                    mUpdateUrl = "market://details?id=" + mContext.getPackageName();
                    mFallbackUpdateUrl = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
                    mOnUpdateCheckListener.onUpdateNeeded();
                    return;
                }
            }
        }

        if (mOnUpdateCheckListener != null) {
            Log.d(TAG, "Up to date");
            mOnUpdateCheckListener.onUpToDate();
        }
    }

    @Override
    public void goToStore() {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateUrl)));
        } catch (ActivityNotFoundException anfe) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mFallbackUpdateUrl)));
        }
    }
}
