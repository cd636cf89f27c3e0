/*
 * Passes three events of one overlay page to its delegate: page start, page finish and loss of the
 * render process. Each is logged first, with the URL kept out of the log.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the overlay page's start, finish and render process loss to its delegate.
 */
public class EOSOverlayWebViewClient extends WebViewClient {
    private final EOSOverlayId overlayId;
    private final EOSOverlayWebViewClientDelegate delegate;

    public EOSOverlayWebViewClient(EOSOverlayId overlayId, EOSOverlayWebViewClientDelegate delegate) {
        this.overlayId = overlayId;
        this.delegate = delegate;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        EOSLog.OverlayInternal.VeryVerbose(this.overlayId + " onPageStarted, URL: " + EOSLog.Redact(url));
        super.onPageStarted(view, url, favicon);
        // Per OverlayTest, the delegate's start is what runs the setup script and then the scripts
        // EvaluateJS queued before this point.
        this.delegate.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        EOSLog.OverlayInternal.VeryVerbose(this.overlayId + " onPageFinished, URL: " + EOSLog.Redact(url));
        super.onPageFinished(view, url);
        // Per OverlayTest, the loading bar hides on this call.
        this.delegate.onPageFinished();
    }

    /**
     * Returns true: the delegate ends the page, so the app itself is not killed with it.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        EOSLog.Overlay.Error(this.overlayId + " onRenderProcessGone, didCrash: " + detail.didCrash());
        // After this event Android requires the WebView to be removed and destroyed. OverlayTest
        // shows the delegate reports CRASHED and takes the page out of the view tree.
        this.delegate.onRenderProcessGone();
        return true;
    }
}
