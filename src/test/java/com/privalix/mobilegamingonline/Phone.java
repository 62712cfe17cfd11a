package com.privalix.mobilegamingonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSmsManager;

import com.privalix.mobilegamingonline.activity.Html5GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Plays the phone's and the world's part for the tests and the start run, which extend it: the
 * backend stand-in, the cellular network, the pages that Robolectric's WebView does not load, the
 * browser and the SMS radio (Radio, set for every test in robolectric.properties).
 */
public class Phone {
    public static Backend backend;

    /** Starts the backend stand-in once, on the port of the app's backend_url, before the app starts. */
    @BeforeClass
    public static void startBackend() throws IOException {
        if (backend == null)
            backend = new Backend(Backend.DATA_FILE, Backend.PORT);
    }

    @Before
    public void awaitStartupFetch() {
        awaitFetch();
    }

    @After
    public void resetBackend() throws IOException {
        backend.reset();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the remote-config fetch that the app started has ended. */
    public static void awaitFetch() {
        boolean[] ended = {false};
        FirebaseHelper.getInstance().registerFetchCallback(() -> ended[0] = true);
        await(() -> ended[0]);
    }

    /** Changes a remote-config value and lets the app fetch it again. */
    public static void setConfig(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2)
            backend.data.setProperty("config." + keysAndValues[i], keysAndValues[i + 1]);
        FirebaseHelper.getInstance().fetchRemoteConfig(app());
        awaitFetch();
    }

    /** Stores the user as identified, and waits for the backend's answer about the subscription. */
    public static User storeUser(String carrier, String msisdn, int expectedState) {
        User user = App.getCurrentUser();
        user.setCarrier(carrier);
        user.setMsisdn(msisdn);
        await(() -> user.getSubscriptionState() == expectedState);
        return user;
    }

    /** Starts the game screen as the app does, and brings it up unless it finished in onCreate. */
    public static Html5GameActivity startGame(String urlOrName) {
        Html5GameActivity.start(app(), urlOrName);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        shadowOf(app()).clearNextStartedActivities();
        ActivityController<Html5GameActivity> game = Robolectric.buildActivity(Html5GameActivity.class, intent).create();
        return game.get().isFinishing() ? game.get() : game.start().postCreate(null).resume().visible().get();
    }

    /** The game's page calls window.Android.method(). */
    public static void callFromPage(Activity game, String method) throws Exception {
        Object android = shadowOf((WebView) game.findViewById(R.id.wvHtml5)).getJavascriptInterface("Android");
        Method called = android.getClass().getMethod(method);
        called.setAccessible(true);
        called.invoke(android);
        await(() -> true);
    }

    /** Starts the activity that the launcher intent names, as the home screen does. */
    public static ActivityController<? extends Activity> launchApp() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    public static boolean asksForMobileData() {
        return !shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty();
    }

    /** Makes the cellular network available to the app's request for it. */
    public static void giveMobileData() {
        await(Phone::asksForMobileData);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks()))
            callback.onAvailable(ShadowNetwork.newInstance(1));
    }

    /** Plays the WebView: loads its page and tells its client of the redirect, or of the error. */
    public static void followPage(WebView webView) throws IOException {
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        final String url = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() / 100 == 3) {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
            return;
        }
        failRequest(webView, url, true);
    }

    /** A request of the page, its own or one of its parts', fails. */
    public static void failRequest(WebView webView, final String url, final boolean mainFrame) {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "Not found"; }
        });
    }

    /** Plays the browser: reads the page; answers its body, or null for a status other than 2xx. */
    public static String browse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() / 100 != 2)
            return null;
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** An SMS from a number arrives at the phone. */
    public static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(4); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        pdu.write(0); // protocol
        pdu.write(8); // UCS-2
        pdu.write(new byte[7], 0, 7); // time stamp
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    /** The SMS radio: what the app sends goes to the carrier's gateway, whose reply comes back. */
    @Implements(SmsManager.class)
    public static class Radio extends ShadowSmsManager {
        @Implementation
        @Override
        protected void sendTextMessage(String to, String scAddress, String text, PendingIntent sent, PendingIntent delivered) {
            super.sendTextMessage(to, scAddress, text, sent, delivered);
            try {
                String reply = browse(app().getString(R.string.backend_url) + "sms?to=" + URLEncoder.encode(to, "UTF-8")
                        + "&text=" + URLEncoder.encode(text, "UTF-8"));
                if (reply != null && !reply.isEmpty())
                    receiveSms(to, reply);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }
}
