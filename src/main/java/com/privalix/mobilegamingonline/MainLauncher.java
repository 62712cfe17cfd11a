package com.privalix.mobilegamingonline;

import android.content.Context;

import com.privalix.mobilegamingonline.activity.Html5GameActivity;

/**
 * Starts the app's main screen: the bundled game named by the main_game setting.
 */
public class MainLauncher {
    public static void launch(Context context) {
        Html5GameActivity.start(context, context.getString(R.string.main_game));
    }
}
