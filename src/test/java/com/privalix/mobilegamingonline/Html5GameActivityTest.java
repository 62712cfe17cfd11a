package com.privalix.mobilegamingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.privalix.mobilegamingonline.activity.Html5GameActivity;
import com.privalix.mobilegamingonline.activity.SubscriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html5GameActivityTest extends Phone {

    @Test
    public void playsABundledGameOrSaysItIsMissing() {
        Html5GameActivity game = startGame("levels");
        WebView page = game.findViewById(R.id.wvHtml5);
        String url = "file:///android_asset/levels/index.html";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getAllowFileAccess());
        assertEquals(WebSettings.LOAD_NO_CACHE, page.getSettings().getCacheMode());
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        assertEquals(game.getString(R.string.title_activity_loading), game.getTitle());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(game.getString(R.string.app_name), game.getTitle());

        assertTrue(startGame("missing").isFinishing());
        assertEquals(app().getString(R.string.loadGameFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteGameOffersRetryAfterALoadError() throws Exception {
        String url = "http://127.0.0.1:8377/missing";
        Html5GameActivity game = startGame(url);
        WebView page = game.findViewById(R.id.wvHtml5);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled() && page.getSettings().getDomStorageEnabled());
        assertFalse(page.getSettings().getAllowFileAccess());
        followPage(page);
        assertEquals(View.GONE, game.findViewById(R.id.layoutWebview).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.layoutError).getVisibility());
        game.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, game.findViewById(R.id.layoutError).getVisibility());

        // A part of the page fails on another host, yet the page itself loads.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        failRequest(page, "http://127.0.0.1:8377/missing.js", false);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(View.VISIBLE, game.findViewById(R.id.layoutWebview).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.layoutError).getVisibility());
    }

    @Test
    public void bannerAndActionsFollowTheUsersState() throws Exception {
        storeUser("claro_ar", "5491155550001", UserSubscriptionState.SUBSCRIBABLE);
        Html5GameActivity game = startGame("levels");
        FrameLayout banner = game.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        callFromPage(game, "levelFailed");
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        callFromPage(game, "levelCompleted");
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.isFinishing());

        storeUser("claro_ar", "5491155550004", UserSubscriptionState.SUBSCRIBED);
        game = startGame("levels");
        assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
        callFromPage(game, "levelCompleted");
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
