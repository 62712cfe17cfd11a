package com.privalix.mobilegamingonline.carriers;

import android.webkit.WebView;

/**
 * Movistar gives the user's number on a page of its own, reached over mobile data.
 */
public class Movistar {
    public interface MsisdnCallback {
        void onFinished(String msisdn);
        void onError();
    }

    public void getMsisdn(WebView webView, String externalUrl, String returnUrl, MsisdnCallback callback) {
        CarrierPage.open(webView, externalUrl, returnUrl, "msisdn", callback);
    }
}
