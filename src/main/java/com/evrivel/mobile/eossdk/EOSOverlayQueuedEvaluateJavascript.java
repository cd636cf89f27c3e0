/*
 * An immutable deferred script; per OverlayTest, only requests whose bWantsResult is true later
 * report a result under their requestId.
 */
package com.evrivel.mobile.eossdk;

/**
 * A script held back by EOSOverlayBrowser.EvaluateJS until the first page starts.
 */
final class EOSOverlayQueuedEvaluateJavascript {
    final long requestId;
    final boolean bWantsResult;
    final String javascript;

    EOSOverlayQueuedEvaluateJavascript(long requestId, boolean bWantsResult, String javascript) {
        this.requestId = requestId;
        this.bWantsResult = bWantsResult;
        this.javascript = javascript;
    }
}
