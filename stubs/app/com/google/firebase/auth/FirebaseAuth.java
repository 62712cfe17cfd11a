package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for Firebase sign-in (not served by a registry here): a plain sign-in kept in the app's
 * private preferences, as the real one keeps it across starts. It fails when the phone has no
 * connected network, as the real one would.
 */
public class FirebaseAuth {
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private FirebaseAuth(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("FirebaseAuthStandIn", Context.MODE_PRIVATE);
    }

    public static FirebaseAuth getInstance(Context context) {
        return new FirebaseAuth(context.getApplicationContext());
    }

    /**
     * The signed-in user's id, or null when nobody is signed in.
     */
    public String getUid() {
        return mPrefs.getString("uid", null);
    }

    public boolean signIn(String uid) {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return false;
        mPrefs.edit().putString("uid", uid).apply();
        return true;
    }
}
