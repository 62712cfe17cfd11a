package com.privalix.mobilegamingonline;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

/**
 * The application: holds the one User and starts the remote-config fetch at launch.
 */
public class App extends Application {

    private static App sInstance;
    private static User sCurrentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sCurrentUser = new User(this);
        FirebaseHelper.getInstance().fetchRemoteConfig(this);
    }

    public static Context getContext() {
        return sInstance;
    }

    public static User getCurrentUser() {
        return sCurrentUser;
    }

    public static int getAppVersionCode() {
        try {
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            return 0;
        }
    }
}
