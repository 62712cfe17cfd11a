/*
 * Robolectric tests of what the launcher does at start-up: the forced-update dialog, signing in as
 * a stored user, and finding the user's number over mobile data. The number comes either straight
 * from the backend's "he" reply or from a carrier page that redirects back with the number or with
 * a lifecycle id. Each test changes the backend's data, drives the app through the Phone helpers,
 * and reads the result from the signed-in uid, which takes the form msisdn@carrier. Phone reloads
 * the backend data after each test.
 */
package com.privalix.mobilegamingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.privalix.mobilegamingonline.activity.Html5GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends Phone {

    /**
     * The id stored by the last successful sign-in, or null when no sign-in has succeeded.
     */
    private static String uid() {
        return FirebaseAuth.getInstance(app()).getUid();
    }

    @Test
    public void forcedUpdateOpensTheStoreOrGoesOnWhenDeclined() throws Exception {
        // The app's own version code is 1 (see fromVer in UpdateCheckerTest), so requiring 2 makes
        // the launcher show the update dialog.
        setConfig("force_update_required", "true", "force_update_current_version_code", "2");
        Activity launcher = launchApp().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens the store and finishes the launcher, so the next started activity is the
        // market intent.
        await(launcher::isFinishing);
        assertEquals("market://details?id=com.privalix.mobilegamingonline", shadowOf(launcher).getNextStartedActivity().getDataString());

        Activity declined = launchApp().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining goes on to the game screen. The start happens asynchronously, so the test
        // waits for it before reading it.
        await(() -> shadowOf(declined).peekNextStartedActivity() != null);
        Intent main = shadowOf(declined).getNextStartedActivity();
        assertEquals(Html5GameActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("levels", main.getStringExtra("Asset Name"));

        // Back on the dialog goes on as declining does.
        Activity dismissed = launchApp().get();
        // Back on the dialog must also start the next activity rather than leave the launcher
        // hanging.
        ShadowDialog.getLatestDialog().onBackPressed();
        await(() -> shadowOf(dismissed).peekNextStartedActivity() != null);
    }

    @Test
    public void logsInAsTheStoredUserOnce() throws Exception {
        User user = App.getCurrentUser();
        user.setCarrier("claro_ar");
        user.setMsisdn("5491155550004");
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // Kept so the connection can be restored after the offline start.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the sign-in fails, yet the launcher still finishes and no uid is
        // stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(launchApp().get().isFinishing());
        assertNull(uid());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(launchApp().get().isFinishing());
        assertEquals("5491155550004@claro_ar", uid());
        // The sign-in also triggers the subscription lookup for the stored number.
        await(() -> user.getSubscriptionState() == UserSubscriptionState.SUBSCRIBED);

        // Once logged in, nothing more is asked.
        user.setMsisdn("");
        assertTrue(launchApp().get().isFinishing());
        // The stored uid is enough, so no cellular network is requested, even though the msisdn is
        // now empty.
        assertFalse(asksForMobileData());
    }

    @Test
    public void identifiesAPlainCarriersUserOverMobileData() throws Exception {
        Activity launcher = launchApp().get();
        giveMobileData();
        await(launcher::isFinishing);
        assertEquals("5491155550001@claro_ar", uid());
        // After identifying the user, the app releases the process's binding to the cellular
        // network.
        assertNull(app().getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
    }

    /**
     * Sets the number that the backend's "he" and carrier pages treat as the caller's. It then
     * lets the hidden WebView follow the carrier page's 302 redirect back to the app.
     */
    private Activity identifyOnTheCarriersPage(String networkMsisdn) throws Exception {
        backend.data.setProperty("network.msisdn", networkMsisdn);
        Activity launcher = launchApp().get();
        giveMobileData();
        followPage(launcher.findViewById(R.id.hiddenWebView));
        return launcher;
    }

    @Test
    public void movistarTellsTheNumberOnItsPage() throws Exception {
        await(identifyOnTheCarriersPage("5491155550002")::isFinishing);
        assertEquals("5491155550002@movistar_ar", uid());
    }

    /**
     * This carrier's page returns an lcid. The backend records lcid.<uuid> pointing to the number,
     * and the app must exchange the lcid through the backend to get the msisdn.
     */
    @Test
    public void airtelsLifecycleIdIsExchangedForTheNumber() throws Exception {
        await(identifyOnTheCarriersPage("919855550003")::isFinishing);
        assertEquals("919855550003@airtel_in", uid());
        assertEquals(UserSubscriptionState.SUBSCRIBED, App.getCurrentUser().getSubscriptionState());
    }

    @Test
    public void finishesWithoutLoginWhenNoNumberCanBeHad() throws Exception {
        // No mobile data within the timeout.
        Activity launcher = launchApp().get();
        await(Phone::asksForMobileData);
        // Advancing the looper clock by 10 s lets the app's wait for mobile data expire, so it
        // gives up and withdraws its network request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(launcher.isFinishing());
        assertFalse(asksForMobileData());

        // The HE call fails: the network's number is nobody's.
        backend.data.setProperty("network.msisdn", "0");
        launcher = launchApp().get();
        giveMobileData();
        await(launcher::isFinishing);

        // Movistar's reply lacks its return url.
        backend.data.remove("carrier.movistar_ar.returnUrl");
        backend.data.setProperty("network.msisdn", "5491155550002");
        launcher = launchApp().get();
        giveMobileData();
        await(launcher::isFinishing);
        assertEquals("movistar_ar", App.getCurrentUser().getCarrier());

        // Airtel's page fails, which gives an empty lifecycle id.
        backend.data.setProperty("network.msisdn", "919855550003");
        launcher = launchApp().get();
        giveMobileData();
        WebView page = launcher.findViewById(R.id.hiddenWebView);
        // Waiting until the page has been requested ensures the "he" call has already succeeded.
        // Only the carrier page then sees the number removed.
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        backend.data.remove("network.msisdn");
        // The carrier page answers 404, so followPage reports a main-frame error to the WebView
        // client.
        followPage(page);
        await(launcher::isFinishing);
        assertEquals("", App.getCurrentUser().getMsisdn());
        assertNull(uid());
    }
}
