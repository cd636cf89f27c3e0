/*
 * Each shadow method replaces a native call with one that formats its arguments into a line,
 * appending it while holding the lock on received, so calls from several threads share one order.
 */
package com.evrivel.mobile.eossdk.stubs;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSSDK;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side, which this machine lacks: Robolectric shadows that receive
 * the library's native calls (EOSSDK.auth and EOSOverlay's reports) and record each, in order.
 * Give both in @Config(shadows = {NativeGame.Auth.class, NativeGame.Overlay.class}).
 */
public final class NativeGame {
    /** What the native side received, one line a call, e.g. "auth(eos.login://x?code=1)". */
    public static final List<String> received = new ArrayList<>();

    private NativeGame() {}

    private static void receive(String call) {
        synchronized (received) {
            received.add(call);
        }
    }

    @Implements(EOSSDK.class)
    public static class Auth {
        @Implementation
        public static void auth(String code) {
            receive("auth(" + code + ")");
        }
    }

    @Implements(EOSOverlay.class)
    public static class Overlay {
        @Implementation
        public static void OnLoadURL(long instanceId, long browserId, boolean success) {
            receive("OnLoadURL(" + instanceId + ", " + browserId + ", " + success + ")");
        }

        @Implementation
        public static void OnBrowserStatusChange(long instanceId, long browserId, EOSOverlay.BrowserStatus status) {
            receive("OnBrowserStatusChange(" + instanceId + ", " + browserId + ", " + status + ")");
        }

        @Implementation
        public static void OnEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result) {
            receive("OnEvaluateJavascriptResult(" + instanceId + ", " + browserId + ", " + requestId + ", " + result + ")");
        }

        @Implementation
        public static void OnJavascriptInvoke(long instanceId, long browserId, String functionName, String argumentsJson, long callbackId) {
            receive("OnJavascriptInvoke(" + instanceId + ", " + browserId + ", " + functionName + ", " + argumentsJson + ", " + callbackId + ")");
        }
    }
}
