package com.privalix.mobilegamingonline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privalix.mobilegamingonline.subscription.SubscriptionProcess;

/**
 * Runs the subscription flow that remote config names (subscription_mode) and answers the game
 * screen with the outcome in SUBS_PROCESS_RESULT_KEY. After the flow leaves the app, the
 * subscription is checked when the user comes back.
 */
public class SubscriptionActivity extends AppCompatActivity implements SubscriptionProcess.ResultCallback {
    private static final String TAG = "mg_SubscriptionActivity";

    private SubscriptionProcess mSubscriptionProcess;
    private boolean mLeftApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mode = (int) FirebaseRemoteConfig.getInstance().getLong("subscription_mode");
        Log.d(TAG, "Subscription mode " + mode);
        mSubscriptionProcess = SubscriptionProcess.getSubscriptionProcess(mode, this);
        if (mSubscriptionProcess == null) {
            cantSubscribe();
            return;
        }

        // begin() waits for the subscription info, so the flow runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSubscriptionProcess.trySubscribeUser(SubscriptionActivity.this);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mLeftApplication) {
            mLeftApplication = false;
            mSubscriptionProcess.checkSubs();
        }
    }

    @Override
    public void subscribeSuccess() {
        finishWithResult(Html5GameActivity.SUBS_RESULT_SUCCESS);
    }

    @Override
    public void leavingApplication() {
        mLeftApplication = true;
    }

    @Override
    public void userDidntSubscribe() {
        finishWithResult(Html5GameActivity.SUBS_RESULT_DIDNT_SUBSCRIBE);
    }

    @Override
    public void alreadySubscribed() {
        finishWithResult(Html5GameActivity.SUBS_RESULT_ALREADY_SUBSCRIBED);
    }

    @Override
    public void cantSubscribe() {
        finishWithResult(Html5GameActivity.SUBS_RESULT_CANT_SUBSCRIBE);
    }

    private void finishWithResult(final int subsProcessResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, new Intent().putExtra(Html5GameActivity.SUBS_PROCESS_RESULT_KEY, subsProcessResult));
                finish();
            }
        });
    }
}
