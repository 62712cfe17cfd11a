package com.privalix.mobilegamingonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Calls to the app's backend, whose base url is the backend_url string resource. Each call runs on
 * its own thread and answers on the main thread; an I/O error or a status other than 2xx, or a
 * reply that is not JSON where JSON is expected, ends in onFailure().
 */
public class BackendRequest {
    private static final String TAG = "mg_BackendRequest";
    private static final int TIMEOUT_MS = 10000;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BackendRequest(Context context) {
        mContext = context;
    }

    public interface StringCallback {
        void onSuccess(String response);
        void onFailure();
    }

    public interface JsonCallback {
        void onSuccess(JSONObject response);
        void onFailure();
    }

    public void getUserSubscribed(StringCallback callback) {
        // The stored values are read from the preferences, as User may still be under construction.
        SharedPreferences prefs = mContext.getSharedPreferences(User.PREFS_NAME, Context.MODE_PRIVATE);
        get(buildUri("subscribed")
                .appendQueryParameter("msisdn", prefs.getString(User.PREF_KEY_MSISDN, ""))
                .appendQueryParameter("carrier", prefs.getString(User.PREF_KEY_CARRIER, "")), callback);
    }

    public void getSubscriptionInfo(String carrier, JsonCallback callback) {
        get(buildUri("subscription-info").appendQueryParameter("carrier", carrier), callback);
    }

    public void getHEData(JsonCallback callback) {
        get(buildUri("he"), callback);
    }

    public void getMsisdnFromLcid(String lcid, StringCallback callback) {
        get(buildUri("lcid").appendQueryParameter("lcid", lcid), callback);
    }

    private Uri.Builder buildUri(String path) {
        return Uri.parse(mContext.getString(R.string.backend_url)).buildUpon().appendPath(path);
    }

    private void get(Uri.Builder uri, final JsonCallback callback) {
        get(uri, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    callback.onSuccess(new JSONObject(response));
                } catch (JSONException e) {
                    Log.e(TAG, "Reply is not JSON: " + response);
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    private void get(Uri.Builder uri, final StringCallback callback) {
        final String url = uri.build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = read(url);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response == null)
                            callback.onFailure();
                        else
                            callback.onSuccess(response);
                    }
                });
            }
        }).start();
    }

    /**
     * The reply body, or null on an I/O error or a status other than 2xx.
     */
    private static String read(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                Log.w(TAG, url + " answered " + status);
                return null;
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            Log.w(TAG, "Request to " + url + " failed", e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
