package com.privalix.mobilegamingonline.carriers;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a carrier's page in a (hidden) WebView and answers one query parameter of the return url
 * that the page sends the WebView to (onFinished), or a failed load (onError).
 */
class CarrierPage {
    static void open(WebView webView, String externalUrl, final String returnUrl, final String parameter, final Movistar.MsisdnCallback listener) {
        webView.setWebViewClient(new WebViewClient() {
            private boolean mDone;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(returnUrl))
                    return false;
                if (!mDone) {
                    mDone = true;
                    listener.onFinished(Uri.parse(url).getQueryParameter(parameter));
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!mDone && request.isForMainFrame()) {
                    mDone = true;
                    listener.onError();
                }
            }
        });
        webView.loadUrl(externalUrl);
    }
}
