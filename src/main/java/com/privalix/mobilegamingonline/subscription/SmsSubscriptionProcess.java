package com.privalix.mobilegamingonline.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

/**
 * Subscription flow by SMS: the keyword goes to the carrier's short number, the carrier's SMS from
 * that number is answered with the response text, and then the backend is asked.
 */
public class SmsSubscriptionProcess extends SubscriptionProcess {
    private static final String TAG = "mg_SmsSubsProcess";

    SmsSubscriptionProcess(Context context) {
        super(context);
    }

    @Override
    public void begin() {
        getSubscriptionInfo().waitForInfo();
        final String shortNumber = getSubscriptionInfo().getSmsShortNumber();
        String keyword = getSubscriptionInfo().getSmsKeyword();
        if (TextUtils.isEmpty(shortNumber) || TextUtils.isEmpty(keyword)) {
            Log.d(TAG, "No SMS short number or keyword");
            mCallback.cantSubscribe();
            return;
        }

        final Context appContext = mContext.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    if (shortNumber.equals(message.getOriginatingAddress())) {
                        Log.d(TAG, "Answering the carrier's SMS");
                        appContext.unregisterReceiver(this);
                        SmsManager.getDefault().sendTextMessage(shortNumber, null, getSubscriptionInfo().getSmsResponse(), null, null);
                        checkUserSubscribed();
                        return;
                    }
                }
            }
        }, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));

        Log.d(TAG, "Sending the keyword to " + shortNumber);
        SmsManager.getDefault().sendTextMessage(shortNumber, null, keyword, null, null);
    }

    @Override
    public void checkSubs() {
        checkUserSubscribed();
    }
}
