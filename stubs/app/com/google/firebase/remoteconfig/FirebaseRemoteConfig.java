package com.google.firebase.remoteconfig;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

/**
 * Stand-in for Firebase Remote Config (not served by a registry here). fetch(url) reads the values
 * as one JSON object from the backend stand-in; the getters answer the last fetched values.
 */
public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private volatile JSONObject mValues = new JSONObject();
    private volatile int mLastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks while it reads; answers whether the values were fetched. A failure keeps the old ones.
     */
    public boolean fetch(String url) {
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            mValues = new JSONObject(scanner.useDelimiter("\\A").next());
            mLastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        } catch (Exception e) {
            mLastFetchStatus = LAST_FETCH_STATUS_FAILURE;
        }
        return mLastFetchStatus == LAST_FETCH_STATUS_SUCCESS;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public int getLastFetchStatus() {
                return mLastFetchStatus;
            }
        };
    }

    public boolean getBoolean(String key) {
        return mValues.optBoolean(key);
    }

    public long getLong(String key) {
        return mValues.optLong(key);
    }

    public String getString(String key) {
        return mValues.optString(key);
    }
}
