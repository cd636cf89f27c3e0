/*
 * The object the page sees as eosBridgeJs. Each invoke from page script is logged with its
 * arguments redacted, then passed unchanged to the native side along with this page's two ids.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

/**
 * The page's eosBridgeJs: a call of eosBridgeJs.invoke(...) reaches the game, which answers
 * through EOSOverlayBrowser.InvokeJavascriptCallback with the same callbackId.
 */
public class EOSOverlayJavascriptInterface {
    private final EOSOverlayId overlayId;

    public EOSOverlayJavascriptInterface(EOSOverlayId overlayId) {
        this.overlayId = overlayId;
    }

    @JavascriptInterface
    public void invoke(String functionName, String argumentsJson, long callbackId) {
        EOSLog.OverlayInternal.VeryVerbose(this.overlayId + " eosBridgeJs.invoke, Function: " + functionName + ", CallbackId: " + callbackId + ", Arguments: " + EOSLog.Redact(argumentsJson));
        EOSOverlay.OnJavascriptInvoke(this.overlayId.InstanceId, this.overlayId.BrowserId, functionName, argumentsJson, callbackId);
    }
}
