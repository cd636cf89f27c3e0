/*
 * Sends each console message from the page to the OverlayInternal log with the page id, level and
 * line number; only the source URL is hidden.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Logs the overlay page's console messages with its id.
 */
public class EOSOverlayWebChromeClient extends WebChromeClient {
    private final EOSOverlayId overlayId;

    public EOSOverlayWebChromeClient(EOSOverlayId overlayId) {
        this.overlayId = overlayId;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        EOSLog.OverlayInternal.VeryVerbose(this.overlayId + " Console " + consoleMessage.messageLevel() + ": " + consoleMessage.message() + " (" + EOSLog.Redact(consoleMessage.sourceId()) + ":" + consoleMessage.lineNumber() + ")");
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true;
    }
}
