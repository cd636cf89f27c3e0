/*
 * Declares the native entry points that carry overlay events back to the game: page loads, a
 * closed or crashed browser, script results and bridge calls. Every call is keyed by instance and
 * browser id.
 */
package com.evrivel.mobile.eossdk;

/**
 * Reports of the overlay pages to the game, implemented in native code like EOSSDK.auth.
 */
public final class EOSOverlay {
    public enum BrowserStatus {
        CLOSED,
        CRASHED
    }

    private EOSOverlay() {}

    public static native void OnLoadURL(long instanceId, long browserId, boolean success);

    public static native void OnBrowserStatusChange(long instanceId, long browserId, BrowserStatus status);

    public static native void OnEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result);

    public static native void OnJavascriptInvoke(long instanceId, long browserId, String functionName, String argumentsJson, long callbackId);
}
