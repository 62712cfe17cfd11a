package com.privalix.mobilegamingonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the user's phone number, carrier and subscription flags in memory and mirrors them in
 * private shared preferences. Every setter writes the whole set back, not just the changed field.
 */
public class User {

    private static final String TAG = "mg_User";
    private final Context mContext;

    static final String PREFS_NAME = "UserSharedPrefs";
    static final String PREF_KEY_MSISDN = "phoneNumber";
    static final String PREF_KEY_CARRIER = "carrier";
    private static final String PREF_KEY_IS_SUBSCRIBED = "isSubscribed";
    private static final String PREF_KEY_IS_SUBSCRIBED_DATE = "isSubscribedDate";
    private static final String PREF_KEY_NO_INFO_YET = "noInfoYet";

    private String mMsisdn;
    private String mCarrier;
    private boolean mIsSubscribed;
    private long mIsSubscribedDate;
    private boolean mNoInfoYet;
    
    User(@NonNull Context context) {
        mContext = context;
        // Cached values are loaded first, so the getters return stored data before any backend
        // reply arrives.
        dataFromPrefs();

        // Debug builds re-query the subscription on every construction, whatever the age of the
        // cached answer.
        if (BuildConfig.BUILD_TYPE.equals("debug"))
            refreshSubscriptionInformation();
    }

    public String getCarrier() {
        return mCarrier;
    }

    public void setCarrier(@Nullable String carrier) {
        mCarrier = carrier;
        refreshPrefsData();
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public void setMsisdn(@Nullable String msisdn) {
        mMsisdn = msisdn;
        refreshPrefsData();

        // A new number changes which subscription is being asked about, so the subscription is
        // re-queried after the number is stored.
        refreshSubscriptionInformation();
    }

    public void setIsSubscribed(boolean isSubscribed) {
        mIsSubscribed = isSubscribed;
        // Epoch milliseconds. getSubscriptionState compares this against seven days ago to decide
        // whether to refresh.
        mIsSubscribedDate = new Date().getTime();
        refreshPrefsData();
    }

    public void refreshSubscriptionInformation() {
        new BackendRequest(mContext).getUserSubscribed(new BackendRequest.StringCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "isUserSubscribed response: " + response);
                // The first successful reply clears the no-info state, and it is persisted with
                // the other fields.
                mNoInfoYet = false;
                // Any response other than "true" (in any letter case) counts as not subscribed.
                mIsSubscribed = Boolean.parseBoolean(response);
                mIsSubscribedDate = new Date().getTime();
                refreshPrefsData();
            }

            @Override
            public void onFailure() {
                // On failure the cached values and timestamp stay as they were, so the next stale
                // getSubscriptionState call asks again.
                Log.e(TAG, "Couldn't get user subscription info");
            }
        });
    }

    /**
     * Checks in this order: no info yet, then subscribed, then carrier. An empty or null carrier
     * gives NOT_SUBSCRIBABLE. The cached state is returned at once, so a refresh started here only
     * affects later calls.
     */
    public int getSubscriptionState() {
        int state = UserSubscriptionState.NO_INFO_YET;

        if (mNoInfoYet)
            state = UserSubscriptionState.NO_INFO_YET;
        else
            if (mIsSubscribed)
                state = UserSubscriptionState.SUBSCRIBED;
            else
                state = TextUtils.isEmpty(mCarrier) ? UserSubscriptionState.NOT_SUBSCRIBABLE : UserSubscriptionState.SUBSCRIBABLE;

        Calendar calendarSevenDaysAgo = Calendar.getInstance();
        calendarSevenDaysAgo.setTime(new Date());
        calendarSevenDaysAgo.add(Calendar.DAY_OF_YEAR, -7); // 7 days ago
        Date dateSevenDaysAgo = calendarSevenDaysAgo.getTime();

        // A stored date of 0 (never fetched) is always older than seven days, so the first call
        // triggers a request.
        if (mIsSubscribedDate < dateSevenDaysAgo.getTime())
            refreshSubscriptionInformation();
        
        return state;
    }

    private void dataFromPrefs() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mMsisdn = prefs.getString(PREF_KEY_MSISDN, "");
        mCarrier = prefs.getString(PREF_KEY_CARRIER, "");
        mIsSubscribed = prefs.getBoolean(PREF_KEY_IS_SUBSCRIBED, false);
        mIsSubscribedDate = prefs.getLong(PREF_KEY_IS_SUBSCRIBED_DATE, 0L);
        // Defaults when a key is missing: empty strings, not subscribed, date 0, no info yet true.
        mNoInfoYet = prefs.getBoolean(PREF_KEY_NO_INFO_YET, true);
    }

    private void refreshPrefsData() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_MSISDN, mMsisdn);
        editor.putString(PREF_KEY_CARRIER, mCarrier);
        editor.putBoolean(PREF_KEY_IS_SUBSCRIBED, mIsSubscribed);
        editor.putLong(PREF_KEY_IS_SUBSCRIBED_DATE, mIsSubscribedDate);
        editor.putBoolean(PREF_KEY_NO_INFO_YET, mNoInfoYet);
        // apply() writes asynchronously, so the in-memory fields are what the getters read until
        // it lands.
        editor.apply();
    }
}
