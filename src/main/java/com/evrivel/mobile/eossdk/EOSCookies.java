/*
 * Wraps the WebView CookieManager for overlay pages: it clears every cookie, or sets a list of
 * cookies on one URL and answers once for the whole list.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The overlay pages' cookies, in the WebViews' shared CookieManager.
 */
final class EOSCookies {
    private EOSCookies() {}

    static void RemoveAllCookies(ValueCallback<Boolean> callback) {
        CookieManager.getInstance().removeAllCookies(callback);
    }

    /**
     * Answers once, after every cookie is set: true only if all were, and at once for none.
     */
    static void SetCookies(String url, List<String> cookies, ValueCallback<Boolean> callback) {
        CookieManager cookieManager = CookieManager.getInstance();
        // With no cookies, no setCookie callback would ever fire, so the answer is given here.
        if (cookies.isEmpty()) {
            cookieManager.flush();
            callback.onReceiveValue(true);
            return;
        }

        // Each setCookie callback arrives on its own, possibly after the loop has ended, so the
        // count and flag are atomic. For example, with two cookies where the first fails,
        // remaining goes 2 to 1 to 0 and the answer is false.
        AtomicInteger remaining = new AtomicInteger(cookies.size());
        AtomicBoolean allSet = new AtomicBoolean(true);
        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie, success -> {
                if (!Boolean.TRUE.equals(success)) {
                    allSet.set(false);
                }
                if (remaining.decrementAndGet() == 0) {
                    // Flushing before the answer writes the cookies to storage before the caller
                    // acts on the result.
                    cookieManager.flush();
                    callback.onReceiveValue(allSet.get());
                }
            });
        }
    }
}
