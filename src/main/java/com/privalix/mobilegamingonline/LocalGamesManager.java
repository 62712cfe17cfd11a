package com.privalix.mobilegamingonline;

import android.content.Context;

import java.io.IOException;

/**
 * Games bundled with the app, each in its own assets folder with an index.html.
 */
public class LocalGamesManager {
    public static boolean gameExistsLocally(Context context, String name) {
        try {
            context.getAssets().open(name + "/index.html").close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
