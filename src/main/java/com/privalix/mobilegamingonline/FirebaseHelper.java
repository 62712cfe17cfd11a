package com.privalix.mobilegamingonline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote config and sign-in. The app fetches the remote config once when it starts; each
 * FetchCallback is called on the main thread once that fetch has ended, whether it succeeded or not.
 */
public class FirebaseHelper {
    private static final String TAG = "mg_FirebaseHelper";
    private static final FirebaseHelper INSTANCE = new FirebaseHelper();

    private final List<FetchCallback> mFetchCallbacks = new ArrayList<>();
    private boolean mFetchEnded;

    public interface FetchCallback {
        void onFinished();
    }

    public interface LoginCallback {
        void onCompleted();
        void onFailure();
    }

    public static FirebaseHelper getInstance() {
        return INSTANCE;
    }

    void fetchRemoteConfig(Context context) {
        mFetchEnded = false;
        final String url = context.getString(R.string.backend_url) + "config";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Remote config fetched: " + FirebaseRemoteConfig.getInstance().fetch(url));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mFetchEnded = true;
                        for (FetchCallback callback : mFetchCallbacks)
                            callback.onFinished();
                        mFetchCallbacks.clear();
                    }
                });
            }
        }).start();
    }

    /**
     * Called at once when the fetch has already ended.
     */
    public void registerFetchCallback(FetchCallback callback) {
        if (mFetchEnded)
            callback.onFinished();
        else
            mFetchCallbacks.add(callback);
    }

    public static boolean isLoggedIn() {
        return FirebaseAuth.getInstance(App.getContext()).getUid() != null;
    }

    /**
     * Signs in as the user's stored number and carrier.
     */
    public static void login(Context context, LoginCallback callback) {
        User user = App.getCurrentUser();
        if (FirebaseAuth.getInstance(context).signIn(user.getMsisdn() + "@" + user.getCarrier()))
            callback.onCompleted();
        else
            callback.onFailure();
    }
}
