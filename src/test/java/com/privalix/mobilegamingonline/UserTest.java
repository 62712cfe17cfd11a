/*
 * Robolectric tests of how a User caches its subscription state and when it asks the backend
 * again. Also covered is that BackendRequest ends failed calls in onFailure. The state is kept in
 * the app's preferences, so a new User on the same app starts from the cached answer.
 */
package com.privalix.mobilegamingonline;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserTest extends Phone {
    @Test
    public void subscriptionStateIsAskedWhenMissingOrOlderThanSevenDays() {
        User user = App.getCurrentUser();
        user.setCarrier("claro_ar");
        user.setMsisdn("5491155550001");
        // Right after the number is set, no answer has arrived yet; the answer comes
        // asynchronously.
        assertEquals(UserSubscriptionState.NO_INFO_YET, user.getSubscriptionState());
        await(() -> user.getSubscriptionState() == UserSubscriptionState.SUBSCRIBABLE);

        // A fresh answer is not asked again; a stored one older than seven days is.
        backend.data.setProperty("subscriber.5491155550001", "claro_ar,true");
        // A new User reads the cached SUBSCRIBABLE state. Because that answer is fresh, the
        // backend's change must not reach it.
        User fresh = new User(app());
        fresh.getSubscriptionState();
        long end = System.currentTimeMillis() + 300;
        // Idles the looper for 300 ms so that a request, if one were made, would have time to
        // answer.
        await(() -> System.currentTimeMillis() > end);
        assertEquals(UserSubscriptionState.SUBSCRIBABLE, fresh.getSubscriptionState());
        app().getSharedPreferences("UserSharedPrefs", Context.MODE_PRIVATE).edit()
                .putLong("isSubscribedDate", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        User stale = new User(app());
        // A stale cached answer is still returned at once while the refresh runs; the refresh
        // later brings the backend's new value.
        assertEquals(UserSubscriptionState.SUBSCRIBABLE, stale.getSubscriptionState());
        await(() -> stale.getSubscriptionState() == UserSubscriptionState.SUBSCRIBED);

        // A new number is asked about at once.
        user.setMsisdn("919855550003");
        await(() -> user.getSubscriptionState() == UserSubscriptionState.SUBSCRIBABLE);
        user.setCarrier("");
        // An empty carrier gives NOT_SUBSCRIBABLE immediately, without waiting for the backend.
        assertEquals(UserSubscriptionState.NOT_SUBSCRIBABLE, user.getSubscriptionState());
    }

    @Test
    public void failedRequestsEndInOnFailureAndKeepTheCachedState() throws IOException {
        boolean[] failed = new boolean[3];
        BackendRequest request = new BackendRequest(app());
        // A status other than 2xx, for a string and for JSON.
        request.getMsisdnFromLcid("unknown", new BackendRequest.StringCallback() {
            public void onSuccess(String response) { }
            public void onFailure() { failed[0] = true; }
        });
        // No carrier.unknown.cgUrl entry exists, so the backend answers 404.
        request.getSubscriptionInfo("unknown", new BackendRequest.JsonCallback() {
            public void onSuccess(JSONObject response) { }
            public void onFailure() { failed[1] = true; }
        });
        await(() -> failed[0] && failed[1]);

        // No server at all: the user's cached answer stays and is asked again later.
        User user = App.getCurrentUser();
        user.setCarrier("claro_ar");
        user.setMsisdn("5491155550004");
        await(() -> user.getSubscriptionState() == UserSubscriptionState.SUBSCRIBED);
        // With the server stopped, each request fails to connect.
        backend.stop();
        try {
            user.refreshSubscriptionInformation();
            request.getHEData(new BackendRequest.JsonCallback() {
                public void onSuccess(JSONObject response) { }
                public void onFailure() { failed[2] = true; }
            });
            await(() -> failed[2]);
            // The failed refresh leaves the cached state as it was.
            assertEquals(UserSubscriptionState.SUBSCRIBED, user.getSubscriptionState());
        } finally {
            // The test must recreate the server on the same port, because startBackend only
            // creates one when none exists.
            backend = new Backend(Backend.DATA_FILE, Backend.PORT);
        }
    }
}
