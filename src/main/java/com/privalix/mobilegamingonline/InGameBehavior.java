package com.privalix.mobilegamingonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privalix.mobilegamingonline.activity.Html5GameActivity;
import com.privalix.mobilegamingonline.activity.SubscriptionActivity;

/**
 * What the game screen does for the current user: the bottom banner, and the actions that remote
 * config names ("none" or "subscribe") for game load, quit, level completed and level failed.
 */
public class InGameBehavior {
    private static final String ACTION_SUBSCRIBE = "subscribe";

    private int mSubscriptionState;
    private Action mGameLoadAction;
    private Action mGameQuitAction;
    private Action mLevelCompletedAction;
    private Action mLevelFailedAction;

    public interface RefreshCallback {
        void ready();
    }

    public interface Action {
        void perform(WebView webView, Activity activity);
    }

    private final Action mNoAction = new Action() {
        @Override
        public void perform(WebView webView, Activity activity) {
        }
    };

    /**
     * Starts the subscription flow for a result, for a user who can subscribe.
     */
    private final Action mSubscribeAction = new Action() {
        @Override
        public void perform(WebView webView, Activity activity) {
            if (mSubscriptionState == UserSubscriptionState.SUBSCRIBABLE)
                activity.startActivityForResult(new Intent(activity, SubscriptionActivity.class), Html5GameActivity.ACTIVITY_RESULT_CODE);
        }
    };

    /**
     * Every action is "none" until the first refresh is ready.
     */
    public InGameBehavior(Context context) {
        mGameLoadAction = mGameQuitAction = mLevelCompletedAction = mLevelFailedAction = mNoAction;
    }

    /**
     * Reads the user's state and the actions, after the first remote-config fetch has ended.
     */
    public void refresh(final RefreshCallback callback) {
        FirebaseHelper.getInstance().registerFetchCallback(new FirebaseHelper.FetchCallback() {
            @Override
            public void onFinished() {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                mSubscriptionState = App.getCurrentUser().getSubscriptionState();
                mGameLoadAction = action(config.getString("game_load_action"));
                mGameQuitAction = action(config.getString("game_quit_action"));
                mLevelCompletedAction = action(config.getString("level_completed_action"));
                mLevelFailedAction = action(config.getString("level_failed_action"));
                callback.ready();
            }
        });
    }

    private Action action(String name) {
        return ACTION_SUBSCRIBE.equals(name) ? mSubscribeAction : mNoAction;
    }

    public Action getGameLoadAction() {
        return mGameLoadAction;
    }

    public Action getGameQuitAction() {
        return mGameQuitAction;
    }

    public Action getLevelCompletedAction() {
        return mLevelCompletedAction;
    }

    public Action getLevelFailedAction() {
        return mLevelFailedAction;
    }

    /**
     * Subscribers get no banner; everybody else gets one.
     */
    public void showBottomBanner(Activity activity, FrameLayout container) {
        container.removeAllViews();
        if (mSubscriptionState == UserSubscriptionState.SUBSCRIBED) {
            container.setVisibility(View.GONE);
        } else {
            container.addView(new AdView(activity));
            container.setVisibility(View.VISIBLE);
        }
    }
}
