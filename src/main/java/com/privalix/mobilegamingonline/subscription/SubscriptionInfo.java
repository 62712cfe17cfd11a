/*
 * Holds the backend's instructions for subscribing through the current user's carrier: a URL and
 * an SMS short number, keyword and expected response. load sends an asynchronous request and
 * raises a flag that its callbacks lower, and waitForInfo lets a caller block briefly on that flag
 * before reading the getters. All four values stay null when the carrier is empty, when the
 * request fails or while nothing has loaded yet.
 */
package com.privalix.mobilegamingonline.subscription;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.privalix.mobilegamingonline.App;
import com.privalix.mobilegamingonline.BackendRequest;

import org.json.JSONException;
import org.json.JSONObject;

class SubscriptionInfo {
    private static final String TAG = "mg_SubscriptionInfo";

    private final Context mContext;
    private String mCgUrl;
    private String mSmsResponse;
    private String mSmsShortNumber;
    private String mSmsKeyword;
    // Cleared on the main thread and polled by waitForInfo on a worker thread.
    private volatile boolean mGettingInfo;

    SubscriptionInfo(Context context) {
        mContext = context;
    }

    String getCgUrl() {
        return mCgUrl;
    }

    String getSmsKeyword() {
        return mSmsKeyword;
    }

    String getSmsResponse() {
        return mSmsResponse;
    }

    String getSmsShortNumber() {
        return mSmsShortNumber;
    }

    public void load() {
        Log.d(TAG, "Loading subscription data");

        // With no carrier, no request is made and the flag is never raised, so waitForInfo returns
        // at once.
        if (!TextUtils.isEmpty(App.getCurrentUser().getCarrier())) {
            Log.d(TAG, "Getting subscription info");
            mGettingInfo = true;
            new BackendRequest(mContext).getSubscriptionInfo(App.getCurrentUser().getCarrier(), new BackendRequest.JsonCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Log.d(TAG, response.toString());
                        // getString throws on a missing key, so fields read before the failing one
                        // keep their new values and the rest keep whatever they held before.
                        mCgUrl = response.getString("cgUrl");
                        mSmsShortNumber = response.getString("smsSubsShortNumber");
                        mSmsKeyword = response.getString("smsSubsKeyword");
                        mSmsResponse = response.getString("smsSubsResponse");
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing latest subscription info", e);
                        Crashlytics.logException(e);

                    }
                    // Cleared only after the fields are set, so waitForInfo never reads them early.
                    mGettingInfo = false;
                }

                @Override
                public void onFailure() {
                    mGettingInfo = false;
                    Log.e(TAG, "Error getting latest subscription info");
                }
            });
        }
    }

    void waitForInfo() {
        // Polls once a second for at most ten passes, so a request still running after about ten
        // seconds is given up on and callers read the fields as they stand.
        for (int i = 0; i < 10 && mGettingInfo; i++) {
            try {
                Log.d(TAG, "Getting info, attempt " + (i+1));
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        if (mGettingInfo) {
            Log.d(TAG, "Timeout getting info");
        }
    }
}
