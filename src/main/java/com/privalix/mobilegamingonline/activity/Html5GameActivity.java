package com.privalix.mobilegamingonline.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.privalix.mobilegamingonline.App;
import com.privalix.mobilegamingonline.InGameBehavior;
import com.privalix.mobilegamingonline.LocalGamesManager;
import com.privalix.mobilegamingonline.R;
import com.privalix.mobilegamingonline.mobiledata.MobileDataHelper;

/**
 * Runs one HTML5 game in a WebView, either from a remote http URL or from a bundled asset folder.
 */
public class Html5GameActivity extends AppCompatActivity {
    private static final String TAG = "mg_Html5GameActivity";

    /**
     * Codes read from SUBS_PROCESS_RESULT_KEY in a result intent. DIDNT_SUBSCRIBE and unknown
     * codes skip the ad refresh.
     */
    public static final int SUBS_RESULT_ALREADY_SUBSCRIBED = 1;
    public static final int SUBS_RESULT_CANT_SUBSCRIBE = 2;
    public static final int SUBS_RESULT_DIDNT_SUBSCRIBE = 3;
    public static final int SUBS_RESULT_SUCCESS = 4;

    public static final String SUBS_PROCESS_RESULT_KEY = "SubsProcessResult";

    private static final String MAIN_ASSET_FILE = "/index.html";
    private static final String ASSET_NAME = "Asset Name";
    private static final String JAVASCRIPT_INTERFACE_NAME = "Android";

    /**
     * Request code for starting the subscription flow for a result. onActivityResult ignores any
     * other code.
     */
    public static final int ACTIVITY_RESULT_CODE = 100;

    private WebView mWvGame;
    private RelativeLayout mLayoutWebview;
    private ConstraintLayout mLayoutError;
    private FrameLayout mAdViewContainer;
    private String mGameUrl;
    private boolean mIsLocalAsset;

    private InGameBehavior mInGameBehavior;
    private int mSubscriptionState;

    public static void start(@NonNull Context context, @NonNull String gameUrlOrLocalName) {
        Log.d(TAG, "Starting");
        Intent intent = new Intent(context, Html5GameActivity.class);
        intent.putExtra(ASSET_NAME, gameUrlOrLocalName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html5_game);

        Log.d(TAG, "onCreate");

        mWvGame = findViewById(R.id.wvHtml5);
        mLayoutWebview = findViewById(R.id.layoutWebview);
        mLayoutError = findViewById(R.id.layoutError);
        mAdViewContainer = findViewById(R.id.adView);
        Button btnRetry = findViewById(R.id.btnRetry);

        // Get assets strings
        String assetPathOrUrl = getIntent().getStringExtra(ASSET_NAME);
        // Only URLs that URLUtil.isHttpUrl accepts are loaded remotely. Anything else, including
        // https URLs, is treated as a local asset folder name.
        if (URLUtil.isHttpUrl(assetPathOrUrl)) {
            mGameUrl = assetPathOrUrl;
            mIsLocalAsset = false;
        } else {
            // A missing asset shows a toast and finishes before any WebView setup. The return
            // skips the rest of onCreate.
            if (!LocalGamesManager.gameExistsLocally(this, assetPathOrUrl)) {
                Toast.makeText(this, R.string.loadGameFail, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            mGameUrl = "file:///android_asset/" + assetPathOrUrl + MAIN_ASSET_FILE;
            mIsLocalAsset = true;
        }

        final Activity activity = this;

        mInGameBehavior = new InGameBehavior(this);
        // The game only loads after the behavior refresh. The banner and load action run first, so
        // the load action sees the WebView before settings and URL are applied.
        mInGameBehavior.refresh(new InGameBehavior.RefreshCallback() {
            @Override
            public void ready() {
                Log.d(TAG, "In game behavior refreshed");
                mInGameBehavior.showBottomBanner(activity, mAdViewContainer);

                mInGameBehavior.getGameLoadAction().perform(mWvGame, activity);

                loadGame();
            }
        });
        // Snapshot of the state at start. onResume compares against it to decide whether ads need
        // refreshing. This call may itself start a backend refresh.
        mSubscriptionState = App.getCurrentUser().getSubscriptionState();

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutError.setVisibility(View.GONE);
                // Retry reloads the stored URL and relies on the settings and client already set
                // by loadGame.
                mWvGame.loadUrl(mGameUrl);
            }
        });
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // mSubscriptionState is only assigned in onCreate. Once the current state differs from it,
        // every later resume refreshes again.
        if (mSubscriptionState != App.getCurrentUser().getSubscriptionState()) {
            final Activity activity = this;
            mInGameBehavior.refresh(new InGameBehavior.RefreshCallback() {
                @Override
                public void ready() {
                    mInGameBehavior.showBottomBanner(activity, mAdViewContainer);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the game's quit action, then closes the activity, and the event is consumed.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            mInGameBehavior.getGameQuitAction().perform(mWvGame, this);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_RESULT_CODE && resultCode == RESULT_OK) {
            // Default 0 matches no SUBS_RESULT code, so a missing extra returns without
            // refreshing.
            int subsProcessResult = data.getIntExtra(SUBS_PROCESS_RESULT_KEY, 0);

            switch (subsProcessResult) {
                case SUBS_RESULT_ALREADY_SUBSCRIBED:
                case SUBS_RESULT_CANT_SUBSCRIBE:
                case SUBS_RESULT_SUCCESS:
                    break;
                default:
                    return;
            }

            final Activity activity = this;
            mInGameBehavior.refresh(new InGameBehavior.RefreshCallback() {
                @Override
                public void ready() {
                    mInGameBehavior.showBottomBanner(activity, mAdViewContainer);
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadGame() {
        Log.d(TAG, "Loading game");

        WebSettings webSettings = mWvGame.getSettings();
        // File access is granted only to bundled assets. Remote games get none, and local assets
        // are never read from cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(mIsLocalAsset);
        webSettings.setAllowFileAccessFromFileURLs(mIsLocalAsset);
        webSettings.setAllowUniversalAccessFromFileURLs(mIsLocalAsset);
        if (mIsLocalAsset)
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        final Activity activity = this;

        mWvGame.setWebViewClient(new WebViewClient() {
            // Error flag per page load, reset in onPageStarted. It keeps the WebView hidden when a
            // load failed.
            private boolean errors;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "Loading url " + url);

                activity.setTitle(R.string.title_activity_loading);
                errors = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Finished loading url " + url);

                activity.setTitle(R.string.app_name);
                if (!errors)
                    if (mLayoutWebview.getVisibility() != View.VISIBLE)
                        mLayoutWebview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // WebResourceError.getErrorCode and getDescription need API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    Log.w(TAG, "Webview onReceivedError. Code: " + error.getErrorCode() + ". Description: " + error.getDescription());
                else
                    Log.w(TAG, "Webview onReceivedError");

                // Errors while showing local assets, or in a part of a remote page, are only
                // logged. A remote page's own error hides the game, then either reloads during a
                // connection change or shows the retry layout.
                if (!mIsLocalAsset && request.isForMainFrame()) {
                    mLayoutWebview.setVisibility(View.GONE);
                    errors = true;
                    if (MobileDataHelper.getInstance().getIsChangingConnection())
                        view.reload();
                    else
                        mLayoutError.setVisibility(View.VISIBLE);
                }
            }
        });

        // Exposes WebAppInterface to page JavaScript as window.Android.
        mWvGame.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);
        mWvGame.loadUrl(mGameUrl);
    }

    /**
     * Methods called from page JavaScript, which arrive off the UI thread. Each posts to the UI
     * thread because the actions touch the WebView.
     */
    class WebAppInterface {
        private final Activity mActivity;

        WebAppInterface(Activity activity) {
            this.mActivity = activity;
        }

        @JavascriptInterface
        public void levelCompleted() {
            Log.d(TAG, "levelCompleted()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInGameBehavior.getLevelCompletedAction().perform(mWvGame, mActivity);
                }
            });
        }

        @JavascriptInterface
        public void levelFailed() {
            Log.d(TAG, "levelFailed()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInGameBehavior.getLevelFailedAction().perform(mWvGame, mActivity);
                }
            });
        }
    }
}
