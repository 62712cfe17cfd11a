/*
 * Base for the subscription flows. The factory picks the URL or SMS flow by mode, and the
 * constructor starts loading the subscription info at once so it can be ready when a flow needs
 * it. trySubscribeUser stores the result callback and routes on the user's subscription state,
 * leaving begin to the subclass. checkSubs, also subclass-specific, leads to checkUserSubscribed,
 * which asks the backend and reports through the same callback, so trySubscribeUser must run
 * before any of them report.
 */
package com.privalix.mobilegamingonline.subscription;

import android.content.Context;
import android.util.Log;

import com.privalix.mobilegamingonline.App;
import com.privalix.mobilegamingonline.BackendRequest;
import com.privalix.mobilegamingonline.UserSubscriptionState;

public abstract class SubscriptionProcess {
    private static final String TAG = "mg_SubscriptionProcess";

    final Context mContext;
    /**
     * Set only by trySubscribeUser, and called by the subclasses and by checkUserSubscribed.
     */
    ResultCallback mCallback;
    // Data about how to subscribe
    private final SubscriptionInfo mSubscriptionInfo;

    SubscriptionProcess(Context context) {
        mContext = context;
        mSubscriptionInfo = new SubscriptionInfo(context);
        mSubscriptionInfo.load();
    }

    SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }

    protected abstract void begin();

    public interface ResultCallback {
        void subscribeSuccess();
        void leavingApplication();
        void userDidntSubscribe();
        void alreadySubscribed();
        void cantSubscribe();
    }

    public static final int MODE_CG = 1;
    public static final int MODE_SMS = 2;

    /**
     * Mode 1 gives the URL flow, mode 2 the SMS flow, and any other value returns null.
     */
    public static SubscriptionProcess getSubscriptionProcess(int mode, Context context) {
        if (mode == MODE_CG) {
            return new CgSubscriptionProcess(context);
        } else if (mode == MODE_SMS) {
            return new SmsSubscriptionProcess(context);
        }

        // Should never reach to this line
        return null;
    }

    public void trySubscribeUser(ResultCallback callback) {
        mCallback = callback;

        // SUBSCRIBABLE starts the mode-specific flow and NOT_SUBSCRIBABLE reports cantSubscribe.
        // Any other state calls no callback at all.
        switch (App.getCurrentUser().getSubscriptionState()) {
            case UserSubscriptionState.SUBSCRIBED:
                mCallback.alreadySubscribed();
                break;
            case UserSubscriptionState.SUBSCRIBABLE:
                begin();
                break;
            case UserSubscriptionState.NOT_SUBSCRIBABLE:
                mCallback.cantSubscribe();
                break;
        }
    }

    public abstract void checkSubs();

    void checkUserSubscribed() {
        Log.d(TAG, "Checking if user is subscribed");

        // Check if the user has subscribed
        new BackendRequest(mContext).getUserSubscribed(new BackendRequest.StringCallback() {
            @Override
            public void onSuccess(String response) {
                // Only the exact text "true" counts as subscribed; anything else, such as "TRUE",
                // is stored as not subscribed.
                boolean result = response.equals("true");
                Log.d(TAG, "Subscription check result: " + result);
                App.getCurrentUser().setIsSubscribed(result);

                if (result) {
                    mCallback.subscribeSuccess();
                } else {
                    mCallback.userDidntSubscribe();
                }
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "Couldn't check if user subscribed");
                // A failed check is reported as not subscribed but, unlike a successful check,
                // leaves the stored subscription flag unchanged.
                mCallback.userDidntSubscribe();
            }
        });
    }
}
