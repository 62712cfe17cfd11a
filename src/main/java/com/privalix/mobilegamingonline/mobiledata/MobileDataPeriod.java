package com.privalix.mobilegamingonline.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privalix.mobilegamingonline.App;

/**
 * A period in which the whole process sends over the cellular network, so that the carrier can
 * tell who the user is: start() asks Android for that network and binds the process to it, and
 * finish() unbinds the process and releases the network.
 */
public class MobileDataPeriod {
    private static final String TAG = "mg_MobileDataPeriod";
    private static final long TIMEOUT_MS = 10000;

    private final ConnectivityManager mConnectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private Runnable mTimeout;

    public interface Callback {
        void onMobileDataReady();
        void onCantSendOverMobileData();
    }

    public interface FinishCallback {
        void onFinished();
    }

    /**
     * Answers onMobileDataReady on the main thread once the process is bound to the cellular
     * network, or onCantSendOverMobileData when the request is refused or no such network comes
     * within the timeout.
     */
    public void start(final Callback callback) {
        MobileDataHelper.getInstance().setIsChangingConnection(true);
        mTimeout = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "No mobile data within the timeout");
                release();
                callback.onCantSendOverMobileData();
            }
        };
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                final ConnectivityManager.NetworkCallback networkCallback = this;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A network that comes after the timeout, or after finish(), is not used.
                        if (mNetworkCallback != networkCallback)
                            return;
                        mMainHandler.removeCallbacks(mTimeout);
                        mConnectivityManager.bindProcessToNetwork(network);
                        MobileDataHelper.getInstance().setIsChangingConnection(false);
                        callback.onMobileDataReady();
                    }
                });
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            mConnectivityManager.requestNetwork(request, networkCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "Mobile data request refused", e);
            MobileDataHelper.getInstance().setIsChangingConnection(false);
            callback.onCantSendOverMobileData();
            return;
        }
        mNetworkCallback = networkCallback;
        mMainHandler.postDelayed(mTimeout, TIMEOUT_MS);
    }

    public void finish(FinishCallback callback) {
        mMainHandler.removeCallbacks(mTimeout);
        release();
        callback.onFinished();
    }

    private void release() {
        mConnectivityManager.bindProcessToNetwork(null);
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        MobileDataHelper.getInstance().setIsChangingConnection(false);
    }
}
