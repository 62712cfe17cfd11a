package com.privalix.mobilegamingonline.carriers;

import android.webkit.WebView;

/**
 * Airtel gives a lifecycle id on a page of its own, reached over mobile data; the backend later
 * exchanges it for the user's number. A failed page gives an empty id.
 */
public class Airtel {
    public interface LifecycleIdCallback {
        void onFinished(String lcid);
    }

    public void getLifecycleId(WebView webView, String externalUrl, String returnUrl, final LifecycleIdCallback callback) {
        CarrierPage.open(webView, externalUrl, returnUrl, "lcid", new Movistar.MsisdnCallback() {
            @Override
            public void onFinished(String lcid) {
                callback.onFinished(lcid);
            }

            @Override
            public void onError() {
                callback.onFinished("");
            }
        });
    }
}
