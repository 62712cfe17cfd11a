package com.privalix.mobilegamingonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does (see README): with the backend stand-in running, the launcher
 * intent's activity comes up under Robolectric; this run does only the phone's part (mobile data,
 * the hidden WebView's page) and prints what the app shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Phone {

    /** The app waits for its first remote-config fetch by itself. */
    @Override
    public void awaitStartupFetch() {
    }

    private static void show(String what) {
        System.out.println("app: " + what);
    }

    @Test
    public void start() throws Exception {
        Activity launcher = launchApp().get();
        show("started " + launcher.getClass().getSimpleName() + " from the launcher intent");
        WebView hidden = launcher.findViewById(R.id.hiddenWebView);
        boolean[] done = new boolean[2];
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                AlertDialog alert = (AlertDialog) dialog;
                show("dialog \"" + ((TextView) alert.findViewById(android.R.id.message)).getText() + "\" ["
                        + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                        + alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "], waiting for the user");
                return true;
            }
            if (!done[0] && asksForMobileData()) {
                show("asks for mobile data; the phone gives it");
                giveMobileData();
                done[0] = true;
            }
            if (!done[1] && shadowOf(hidden).getLastLoadedUrl() != null) {
                show("opens the carrier's page " + shadowOf(hidden).getLastLoadedUrl() + " in its hidden WebView");
                try {
                    followPage(hidden);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                done[1] = true;
            }
            return launcher.isFinishing();
        });
        User user = App.getCurrentUser();
        show("user: number \"" + user.getMsisdn() + "\", carrier \"" + user.getCarrier() + "\", logged in: "
                + FirebaseHelper.isLoggedIn() + ", launcher finished: " + launcher.isFinishing());

        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            show("started " + started);
            if (started.getComponent() == null)
                continue;
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            WebView game = screen.findViewById(R.id.wvHtml5);
            show(screen.getClass().getSimpleName() + " shows \"" + screen.getTitle() + "\""
                    + (game == null ? "" : ", page " + shadowOf(game).getLastLoadedUrl() + ", banner "
                    + (screen.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "shown" : "hidden")));
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            show("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
    }
}
