/*
 * Robolectric tests of the subscription screen, which the game starts for a result when a
 * subscribable user completes a level. Mode "1" sends the user to a CG page over mobile data, and
 * mode "2" subscribes by SMS keyword and confirmation. Each outcome is handed back to the game,
 * which shows or hides its ad banner. subscribeFromTheGame must run before outcome, because both
 * use the game and the request it stores.
 */
package com.privalix.mobilegamingonline;

import static com.privalix.mobilegamingonline.activity.Html5GameActivity.SUBS_PROCESS_RESULT_KEY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.view.View;

import com.privalix.mobilegamingonline.activity.Html5GameActivity;
import com.privalix.mobilegamingonline.activity.SubscriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest extends Phone {
    /**
     * The game screen from the last subscribeFromTheGame. Its banner is checked after each
     * outcome.
     */
    private Html5GameActivity mGame;
    /**
     * The start-for-result request from the game. It is reused to hand every later result back to
     * the same game.
     */
    private ShadowActivity.IntentForResult mRequest;

    /** A subscribable user completes a level, which starts the subscription screen. */
    private ActivityController<SubscriptionActivity> subscribeFromTheGame(String mode) throws Exception {
        setConfig("subscription_mode", mode);
        // The config change and the stored user must be in place before the game starts, so that
        // levelCompleted opens the subscription screen.
        storeUser("claro_ar", "5491155550001", UserSubscriptionState.SUBSCRIBABLE);
        mGame = startGame("levels");
        callFromPage(mGame, "levelCompleted");
        mRequest = shadowOf(mGame).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SubscriptionActivity.class, mRequest.intent).setup();
    }

    /** The outcome that the subscription screen answers, handed back to the game. */
    private int outcome(Activity subscription) {
        await(subscription::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(subscription).getResultCode());
        // Delivers the screen's result to the game as the platform would, so the game can update
        // its banner.
        shadowOf(mGame).receiveResult(mRequest.intent, Activity.RESULT_OK, shadowOf(subscription).getResultIntent());
        // A missing result extra reads as 0.
        return shadowOf(subscription).getResultIntent().getIntExtra(SUBS_PROCESS_RESULT_KEY, 0);
    }

    private int bannerVisibility() {
        return mGame.findViewById(R.id.adView).getVisibility();
    }

    @Test
    public void cgPageOverMobileDataSubscribes() throws Exception {
        ActivityController<SubscriptionActivity> flow = subscribeFromTheGame("1");
        giveMobileData();
        // With mobile data available, the screen opens the CG page as a started activity.
        await(() -> shadowOf(flow.get()).peekNextStartedActivity() != null);
        // Visiting the page marks the network's number as subscribed, provided the page's carrier
        // matches the number's carrier.
        browse(shadowOf(flow.get()).getNextStartedActivity().getDataString());
        // Pausing and resuming plays the user coming back from the browser, which makes the screen
        // check the subscription again.
        flow.pause().resume();
        assertEquals(Html5GameActivity.SUBS_RESULT_SUCCESS, outcome(flow.get()));
        assertEquals(View.GONE, bannerVisibility());
    }

    @Test
    public void smsKeywordAndConfirmationSubscribe() throws Exception {
        ActivityController<SubscriptionActivity> flow = subscribeFromTheGame("2");
        // The backend's SMS gateway answers the keyword with a confirmation. The app replies to
        // it, and the reply subscribes the number.
        assertEquals(Html5GameActivity.SUBS_RESULT_SUCCESS, outcome(flow.get()));
        assertEquals("YES", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(View.GONE, bannerVisibility());
    }

    @Test
    public void eachOutcomeGoesBackToTheGame() throws Exception {
        // The user comes back from the CG page without subscribing: the banner stays.
        ActivityController<SubscriptionActivity> flow = subscribeFromTheGame("1");
        giveMobileData();
        await(() -> shadowOf(flow.get()).peekNextStartedActivity() != null);
        // Returning without visiting the page leaves the number unsubscribed.
        flow.pause().resume();
        assertEquals(Html5GameActivity.SUBS_RESULT_DIDNT_SUBSCRIBE, outcome(flow.get()));
        assertEquals(View.VISIBLE, bannerVisibility());

        storeUser("claro_ar", "5491155550004", UserSubscriptionState.SUBSCRIBED);
        // Built without the game's intent, the screen still finishes with a result. outcome hands
        // it to the game through the first flow's request.
        assertEquals(Html5GameActivity.SUBS_RESULT_ALREADY_SUBSCRIBED, outcome(Robolectric.buildActivity(SubscriptionActivity.class).setup().get()));
        assertEquals(View.GONE, bannerVisibility());

        // An empty carrier makes the user not subscribable.
        storeUser("", "5491155550009", UserSubscriptionState.NOT_SUBSCRIBABLE);
        assertEquals(Html5GameActivity.SUBS_RESULT_CANT_SUBSCRIBE, outcome(Robolectric.buildActivity(SubscriptionActivity.class).setup().get()));
    }
}
