package com.privalix.mobilegamingonline.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privalix.mobilegamingonline.App;
import com.privalix.mobilegamingonline.BackendRequest;
import com.privalix.mobilegamingonline.FirebaseHelper;
import com.privalix.mobilegamingonline.MainLauncher;
import com.privalix.mobilegamingonline.R;
import com.privalix.mobilegamingonline.carriers.Airtel;
import com.privalix.mobilegamingonline.carriers.Movistar;
import com.privalix.mobilegamingonline.mobiledata.MobileDataPeriod;
import com.privalix.mobilegamingonline.updatechecker.UpdateChecker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup flow: check for updates, launch the main screen, then try to identify the user over
 * mobile data and log into Firebase. Every path ends by finishing this activity.
 */
public class LauncherActivity extends AppCompatActivity implements UpdateChecker.OnUpdateCheckListener {

    private static final String TAG = "mg_LauncherActivity";

    private WebView mHiddenWebView;

    private UpdateChecker mUpdateChecker;

    private MobileDataPeriod mMobileDataPeriod;
    private String mAirtelLcid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mHiddenWebView = findViewById(R.id.hiddenWebView);
        // Empty means no Airtel lifecycle id was received. getAirtelLcid's finish callback
        // branches on this.
        mAirtelLcid = "";

        mUpdateChecker = UpdateChecker.getChecker(this, this);

        // The update check reads remote config, so it waits for the first fetch when none has
        // happened yet.
        if (FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET) {
            FirebaseHelper.getInstance().registerFetchCallback(new FirebaseHelper.FetchCallback() {
                @Override
                public void onFinished() {
                    mUpdateChecker.check();
                }
            });
        } else {
            mUpdateChecker.check();
        }
    }

    @Override
    public void onUpdateNeeded() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.new_version_title)
                .setMessage(R.string.new_version_message)
                .setPositiveButton(R.string.new_version_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpdateChecker.goToStore();
                        finishActivity();
                    }
                })
                .setNegativeButton(R.string.new_version_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the update continues exactly as if the app were up to date.
                        onUpToDate();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or outside it declines the update too.
                        onUpToDate();
                    }
                }).create().show();
    }

    @Override
    public void onUpToDate() {
        // The main screen starts before identification and login. This activity keeps running
        // until one of the paths below finishes it.
        MainLauncher.launch(this);

        if (FirebaseHelper.isLoggedIn()) {
            Log.d(TAG, "User is logged in");
            finishActivity();
        } else {
            Log.d(TAG, "User not logged in");
            // A stored number and carrier are enough to log in. Otherwise they are fetched over
            // mobile data first.
            if (isThereUserInfo())
                loginFirebase();
            else
                tryGetCarrierAndPhoneNumber();
        }
    }

    private boolean isThereUserInfo() {
        // Both values must be non-empty.
        return !TextUtils.isEmpty(App.getCurrentUser().getMsisdn()) && !TextUtils.isEmpty(App.getCurrentUser().getCarrier());
    }

    private void tryGetCarrierAndPhoneNumber() {
        Log.d(TAG, "Starting read HE");

        // A single period is reused across calls.
        if (mMobileDataPeriod == null)
            mMobileDataPeriod = new MobileDataPeriod();

        // Every path must end in mMobileDataPeriod.finish, so the period closes and the flow
        // continues. Each error branch below calls it.
        final MobileDataPeriod.FinishCallback finishCallback = new MobileDataPeriod.FinishCallback() {
            @Override
            public void onFinished() {
                Log.d(TAG, "onFinished tryGetCarrierAndPhoneNumber.");
                continueAfterGettingUserInfo();
            }
        };

        final Context context = this;

        mMobileDataPeriod.start(new MobileDataPeriod.Callback() {
            @Override
            public void onMobileDataReady() {
                Log.d(TAG, "Connected to mobile data to get HE");
                new BackendRequest(context).getHEData(new BackendRequest.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.d(TAG, "Response to getHEData: " + response.toString());
                        // The carrier is stored even when empty, replacing any earlier value.
                        String carrier = response.optString("carrier", "");

                        App.getCurrentUser().setCarrier(carrier);

                        // Movistar and Airtel need an extra hidden-WebView step using
                        // externalUrlForMsisdn and returnUrl, and that step finishes the period.
                        // Other carriers return the number directly.
                        switch (carrier) {
                            case "movistar_ar":
                                try {
                                    getMovistarMsisdn(response.getString("externalUrlForMsisdn"), response.getString("returnUrl"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                    // A missing key means no carrier step will run, so the period
                                    // is closed here.
                                    mMobileDataPeriod.finish(finishCallback);
                                }
                                break;

                            case "airtel_in":
                                try {
                                    getAirtelLcid(response.getString("externalUrlForMsisdn"), response.getString("returnUrl"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                    mMobileDataPeriod.finish(finishCallback);
                                }
                                break;

                            default:
                                // setMsisdn starts a subscription query. If that query answers
                                // later, its result replaces the value set on the next line.
                                App.getCurrentUser().setMsisdn(response.optString("msisdn", ""));
                                App.getCurrentUser().setIsSubscribed(response.optBoolean("isSubscribed", false));

                                mMobileDataPeriod.finish(finishCallback);
                                break;
                        }
                    }

                    @Override
                    public void onFailure() {
                        Log.w(TAG, "No se pudo obtener datos de HE");
                        mMobileDataPeriod.finish(finishCallback);
                    }
                });
            }

            @Override
            public void onCantSendOverMobileData() {
                Log.i(TAG, "Can't send over mobile data");
                mMobileDataPeriod.finish(finishCallback);
            }
        });
    }

    /**
     * Without both a number and a carrier, the activity finishes with no Firebase login.
     */
    private void continueAfterGettingUserInfo() {
        if (isThereUserInfo())
            loginFirebase();
        else
            finishActivity();
    }

    private void getMovistarMsisdn(@NonNull String externalUrlForMsisdn, @NonNull String returnUrl) {
        Log.d(TAG, "Starting get Movistar msisdn");

        final MobileDataPeriod.FinishCallback finishCallback = new MobileDataPeriod.FinishCallback() {
            @Override
            public void onFinished() {
                Log.d(TAG, "onFinished getMovistarMsisdn");
                continueAfterGettingUserInfo();
            }
        };

        new Movistar().getMsisdn(mHiddenWebView, externalUrlForMsisdn, returnUrl, new Movistar.MsisdnCallback() {
            @Override public void onFinished(String msisdn) {
                Log.d(TAG, "Msisdn received: " + msisdn);
                App.getCurrentUser().setMsisdn(msisdn);
                // An empty number ends without login, because continueAfterGettingUserInfo needs a
                // non-empty msisdn.
                mMobileDataPeriod.finish(finishCallback);
            }

            @Override
            public void onError() {
                Log.w(TAG, "Something wrong happened and couldn't get Movistar msisdn");
                mMobileDataPeriod.finish(finishCallback);
            }
        });
    }

    /**
     * Airtel returns a lifecycle id rather than a number. It is exchanged for the msisdn only
     * after the mobile data period has finished, inside the finish callback.
     */
    private void getAirtelLcid(@NonNull String externalUrlForMsisdn, @NonNull String returnUrl) {
        Log.d(TAG, "Starting get Airtel lcid");

        final Context context = this;

        final MobileDataPeriod.FinishCallback finishCallback = new MobileDataPeriod.FinishCallback() {
            @Override
            public void onFinished() {
                Log.d(TAG, "onFinished getAirtelLcid");

                if (TextUtils.isEmpty(mAirtelLcid)) {
                    continueAfterGettingUserInfo();
                } else {
                    Log.d(TAG, "Getting msisdn with lcid");
                    new BackendRequest(context).getMsisdnFromLcid(mAirtelLcid, new BackendRequest.StringCallback() {
                        @Override
                        public void onSuccess(String msisdn) {
                            Log.d(TAG, "Exchanged lcid with msisdn. Phone number: " + msisdn);
                            App.getCurrentUser().setMsisdn(msisdn);
                            // A successful exchange is recorded as subscribed without a separate
                            // check.
                            App.getCurrentUser().setIsSubscribed(true);
                            continueAfterGettingUserInfo();
                        }

                        @Override
                        public void onFailure() {
                            Log.d(TAG, "Couldn't exchange lcid with msisdn");
                            continueAfterGettingUserInfo();
                        }
                    });
                }
            }
        };

        new Airtel().getLifecycleId(mHiddenWebView, externalUrlForMsisdn, returnUrl, new Airtel.LifecycleIdCallback() {
            @Override
            public void onFinished(String lcid) {
                Log.d(TAG, "Lifecycle id received: " + lcid);
                // Kept in a field because the finish callback reads it after the period ends.
                mAirtelLcid = lcid;
                mMobileDataPeriod.finish(finishCallback);
            }
        });
    }

    private void loginFirebase() {
        Log.d(TAG, "Starting Firebase login");

        FirebaseHelper.login(this, new FirebaseHelper.LoginCallback() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "Firebase login completed");
                // The subscription is re-queried once logged in.
                App.getCurrentUser().refreshSubscriptionInformation();
                finishActivity();
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Firebase login NOT completed");
                // A failed login still finishes, so the launcher never stays open.
                finishActivity();
            }
        });
    }

    private void finishActivity() {
        Log.d(TAG, "Finishing Activity");
        finish();
    }
}
