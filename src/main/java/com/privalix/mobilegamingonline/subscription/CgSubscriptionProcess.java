/*
 * Subscribes the user through a URL opened in an external viewer. begin waits for the subscription
 * info and reports cantSubscribe when no URL loaded; otherwise it starts a mobile data period and
 * opens the URL once that period is ready. checkSubs, run when the user returns, ends any open
 * period before asking the backend whether the user subscribed.
 */
package com.privalix.mobilegamingonline.subscription;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.privalix.mobilegamingonline.mobiledata.MobileDataPeriod;

public class CgSubscriptionProcess extends SubscriptionProcess {
    private static final String TAG = "mg_CgSubsProcess";
    /**
     * Null until begin reaches the URL step, which is how checkSubs tells whether a period has to
     * be finished.
     */
    private MobileDataPeriod mMobileDataPeriod;

    CgSubscriptionProcess(Context context) {
        super(context);
    }

    @Override
    public void begin() {
        // Blocks this thread for up to about ten seconds while the info request is still running.
        getSubscriptionInfo().waitForInfo();
        if (TextUtils.isEmpty(getSubscriptionInfo().getCgUrl())) {
            Log.d(TAG, "No CG url");
            mCallback.cantSubscribe();
            return;
        }

        mMobileDataPeriod = new MobileDataPeriod();
        mMobileDataPeriod.start(new MobileDataPeriod.Callback() {
            @Override
            public void onMobileDataReady() {
                mCallback.leavingApplication();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getSubscriptionInfo().getCgUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }

            @Override
            public void onCantSendOverMobileData() {
                mCallback.cantSubscribe();
            }
        });
    }

    @Override
    public void checkSubs() {
        if (mMobileDataPeriod != null) {
            mMobileDataPeriod.finish(new MobileDataPeriod.FinishCallback() {
                @Override
                public void onFinished() {
                    checkUserSubscribed();
                }
            });
        } else {
            checkUserSubscribed();
        }
    }
}
