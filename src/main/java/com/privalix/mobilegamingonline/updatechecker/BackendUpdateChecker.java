/*
 * Decides from remote config values whether a forced update is needed and, when it is, builds a
 * download link that goToStore opens outside the app. check reports exactly one of onUpdateNeeded
 * or onUpToDate to the listener, or nothing when there is no listener.
 */
package com.privalix.mobilegamingonline.updatechecker;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privalix.mobilegamingonline.App;

public class BackendUpdateChecker extends UpdateChecker {

    private static final String TAG = "mg_BackendUpdateChecker";
    private static final String UPDATE_URL_ORIGIN_PARAM = "origin"; // Where this link comes from
    private static final String UPDATE_URL_FROM_VER_PARAM = "fromVer"; // Old version (current version, which will be updated)

    @Override
    public void check() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        if (config.getBoolean("force_update_required")) {
            // The config value is read as a long and cast to int before it is compared with the
            // installed version code.
            int newVer = (int) config.getLong("force_update_current_version_code");
            int currentVer = App.getAppVersionCode();

            String downloadURL = config.getString("force_update_download_url");

            if (mOnUpdateCheckListener != null) {
                if (newVer > currentVer) {
                    Log.d(TAG, "Update needed");
                    // With a current version code of 12, the configured URL gets origin=googlePlay
                    // and fromVer=12 appended as query parameters.
                    Uri.Builder builder = Uri.parse(downloadURL).buildUpon();
                    builder.appendQueryParameter(UPDATE_URL_ORIGIN_PARAM, "googlePlay");
                    builder.appendQueryParameter(UPDATE_URL_FROM_VER_PARAM, String.valueOf(currentVer));
                    mUpdateUrl = builder.build().toString();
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
        // mUpdateUrl is set by check only when it reports onUpdateNeeded, so this opens the link
        // built there.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateUrl));
        // NEW_TASK lets the view start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
