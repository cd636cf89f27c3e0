/*
 * The three page events EOSOverlayWebViewClient forwards, all called on the UI thread.
 */
package com.evrivel.mobile.eossdk;

/**
 * What EOSOverlayWebViewClient hands on from the WebView.
 */
public interface EOSOverlayWebViewClientDelegate {
    void onPageStarted();

    void onPageFinished();

    void onRenderProcessGone();
}
