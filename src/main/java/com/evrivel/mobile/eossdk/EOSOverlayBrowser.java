/*
 * Hosts one overlay web page on top of the activity by stacking a darkened background, a
 * full-window WebView, a loading bar and a close-button view on the window's root view. LoadURL
 * runs an asynchronous chain: it removes all cookies, sets the requested cookies, posts the
 * display settings to the UI thread, reports the outcome through EOSOverlay.OnLoadURL and starts
 * the page load. Scripts evaluated before the page first starts are queued, led by the script
 * passed to the constructor, and run in order when the web view client calls onPageStarted.
 * EndWebview destroys all four views and reports CLOSED or CRASHED. After that, the methods that
 * need the WebView return false.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate{
    /**
     * Instance and browser ids that every EOSOverlay callback from this class sends back to
     * identify the overlay.
     */
    public final EOSOverlayId OverlayId;
    /**
     * Null once EndWebview has run, so each method that touches the page checks it first.
     */
    private EOSOverlayWebView webView;
    private EOSOverlayBackground background;
    private EOSOverlayClosedButton closeButton;
    private EOSOverlayLoadingBar loadingBar;
    /**
     * Scripts held until the first onPageStarted. The first entry is always the constructor's
     * script, with request id 0.
     */
    private final ArrayList<EOSOverlayQueuedEvaluateJavascript> queuedEvaluations = new ArrayList<>();
    /**
     * Set only by onPageStarted and never cleared, so scripts sent after the first page start are
     * evaluated at once, even during later loads.
     */
    private boolean readyToEvaluate;
    /**
     * SetDisplaySettings stores a value here from the caller's thread, while GetDisplaySettings
     * and the load chain read it. It starts with default settings.
     */
    private final AtomicReference<EOSOverlayWebviewDisplaySettings> displaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

    /**
     * Copy of bIsVisible from the settings of the last load that got past the cookie steps. It
     * decides whether the loading bar is shown.
     */
    private boolean isVisible = false;

    /**
     * Stores the settings at once but changes the views later on the UI thread. The FutureTask's
     * Boolean is never read, so a failed apply with no WebView shows only in the log.
     */
    public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings) {
        EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + displaySettings);
        this.displaySettings.set(displaySettings);
        FutureTask<Boolean> task = new FutureTask<>(()-> applyDisplaySettings(displaySettings));
        EOSSDK.GetActivity().runOnUiThread(task);
    }
    public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
        return this.displaySettings.get();
    }

    /**
     * Runs on the UI thread. When visible, it raises the page and then the close button within the
     * parent's child order. The Z values put the close button 0.1 above the page, for example
     * ZIndex 3 gives 3.0 for the page and 3.1 for the button. The settings are then handed to the
     * WebView for touch hit-testing.
     */
    private Boolean applyDisplaySettings(EOSOverlayWebviewDisplaySettings localDisplaySettings) {
        if (this.webView == null) {
            EOSLog.Overlay.Warning(this.OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
            return false;
        }

        SetVisibility(this.webView, localDisplaySettings.bIsVisible);
        if(localDisplaySettings.bIsVisible) {
            this.webView.bringToFront();
            this.closeButton.bringToFront();
        }
        ViewCompat.setZ(this.webView, localDisplaySettings.ZIndex);
        ViewCompat.setZ(this.closeButton, localDisplaySettings.ZIndex + 0.1F);

        return this.webView.SetDisplaySettings(localDisplaySettings);
    }

    /**
     * Last step of LoadURL. A cookie failure, or a WebView that EndWebview removed while the
     * cookies were changing, ends the load with OnLoadURL(false). Otherwise OnLoadURL(true) is
     * sent before loadUrl starts, so success here means the load began, not that the page
     * finished.
     */
    private void onCookiesSet(EOSOverlayWebviewDisplaySettings localDisplaySettings, String url, Boolean success) {
    	if (!success) {
    		EOSLog.Overlay.Error(this.OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
    		EOSOverlay.OnLoadURL(this.OverlayId.InstanceId, this.OverlayId.BrowserId, false);
    		return;
    	}
    	
    	if (this.webView == null) {
    		EOSLog.Overlay.Error(this.OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
    		EOSOverlay.OnLoadURL(this.OverlayId.InstanceId, this.OverlayId.BrowserId, false);
    		return;
    	}
    	
    	// Uses SetDisplaySettings rather than applyDisplaySettings so that the view changes are
    	// posted to the UI thread.
    	this.SetDisplaySettings(localDisplaySettings);
        this.isVisible = localDisplaySettings.bIsVisible;
    	EOSLog.OverlayInternal.Log(this.OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
        EOSOverlay.OnLoadURL(this.OverlayId.InstanceId, this.OverlayId.BrowserId, true);
        this.webView.loadUrl(url);
        if (this.loadingBar != null && this.isVisible) {
            this.loadingBar.showLoadingBar();
        }
        if (this.closeButton != null && this.GetDisplaySettings().bHasCloseButton) {
            this.closeButton.showCloseButton();
        }
        if (this.background != null && this.GetDisplaySettings().bHasDarkenedBackground) {
            this.background.showBackground();
        }
    }

    /**
     * Second step of LoadURL. The requested cookies are set only after the removal step reports
     * success, and a removal failure ends the load with OnLoadURL(false).
     */
    private void onCookiesRemoved(String url, String[] cookies, EOSOverlayWebviewDisplaySettings localDisplaySettings, Boolean success) {
    	if (!success) {
    		EOSLog.Overlay.Error(this.OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
    		EOSOverlay.OnLoadURL(this.OverlayId.InstanceId, this.OverlayId.BrowserId, false);
    		return;
    	}
    	
    	EOSCookies.SetCookies(url, Arrays.asList(cookies), b -> onCookiesSet(localDisplaySettings, url, b));
    }
    
    /**
     * Returns at once. The result arrives later through EOSOverlay.OnLoadURL, and the URL and
     * cookies are redacted in the log.
     */
    public void LoadURL(String url, String[] cookies, EOSOverlayWebviewDisplaySettings localDisplaySettings) {
    	EOSLog.Overlay.Log(this.OverlayId + " EOSOverlayBrowser.LoadURL");
    	EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(url) + ", Cookies: " + EOSLog.Redact(Arrays.toString(cookies)));
    	EOSCookies.RemoveAllCookies(b -> onCookiesRemoved(url, cookies, localDisplaySettings, b));
    }

    /**
     * Changes visibility and input flags together. INVISIBLE keeps the view in the layout. A view
     * that is disabled and not clickable gets no touches or clicks from EOSOverlayWebView, because
     * it requires both flags.
     */
    public void SetVisibility(View view, boolean isVisible) {
        EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSOverlayBrowser.SetVisibility:" + isVisible);
        if(isVisible) {
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
            view.setFocusable(true);
            view.setEnabled(true);
            view.setFocusableInTouchMode(true);
        } else {
            view.setVisibility(View.INVISIBLE);
            view.setClickable(false);
            view.setFocusable(false);
            view.setEnabled(false);
            view.setFocusableInTouchMode(false);
        }
    }

    /**
     * Touch listener on the full-window close-button view. Any touch event whose point is inside
     * the cross's square closes the overlay, including the first down event. Other touches return
     * false and are not consumed here.
     */
    private boolean onCloseButtonTouch(View closeButton, MotionEvent event) {
        if (this.closeButton != null && this.closeButton.shouldClose(event.getX(), event.getY())) {
            this.EndWebview(false);
            return true;
        }
        return false;
    }

    /**
     * Detaches and destroys the loading bar, close button, background and WebView, then clears the
     * fields. Called from onRenderProcessGone, it reports CRASHED. A second call finds webView
     * null and returns false without reporting again.
     */
    public boolean EndWebview(boolean crashed) {
        if (this.webView == null) {
            EOSLog.Overlay.Warning(this.OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
            return false;
        }

        this.loadingBar.destroy();
        this.loadingBar = null;
        this.closeButton.destroy();
        this.closeButton = null;
        this.background.destroy();
        this.background = null;
        this.webView.destroy();
        this.webView = null;

        EOSLog.Overlay.Log(this.OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + crashed);
        EOSOverlay.OnBrowserStatusChange(this.OverlayId.InstanceId, this.OverlayId.BrowserId, crashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
        return true;
    }

    /**
     * Builds a call to the page's promise resolver and sends it through EvaluateJS. For example,
     * callbackId 7, success true and argumentsJson [1] produce
     * window.__eos_detail__.resolveBridgePromise(
     * {"callbackId":7,"isSuccess":true,"arguments":[1]}).
     */
    public boolean InvokeJavascriptCallback(String argumentsJson, long callbackId, boolean isSuccess) {
        EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + callbackId + ", IsSuccess: " + isSuccess + ", ArgumentsString: " + EOSLog.Redact(argumentsJson));
        if (this.webView == null) {
            EOSLog.Overlay.Warning(this.OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + callbackId);
            return false;
        }

        JSONObject invokeJSONObj = new JSONObject();
        try {
            invokeJSONObj.put("callbackId", callbackId);
            invokeJSONObj.put("isSuccess", isSuccess);

            StringBuilder invokeCallJsonString = new StringBuilder();
            invokeCallJsonString.append("window.__eos_detail__.resolveBridgePromise( ");
            invokeCallJsonString.append(invokeJSONObj);
            // Removes the object's closing brace so that an "arguments" member can be appended.
            // argumentsJson is inserted as raw text and must itself be valid JSON.
            invokeCallJsonString.deleteCharAt(invokeCallJsonString.length() - 1);
            invokeCallJsonString.append(",\"arguments\":").append(argumentsJson).append("}").append(")");

            // Request id -1 and no result wanted, so nothing is reported back to EOSOverlay.
            return this.EvaluateJS(-1, false, invokeCallJsonString.toString());
        } catch (JSONException e) {
            EOSLog.Overlay.Error(this.OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called by WebView with the evaluation's output string. It is forwarded to EOSOverlay only
     * when the request asked for a result.
     */
    private void onEvaluateJsCompleted(long requestId, boolean bWantsResult, String result) {
        EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(result));
        if (bWantsResult) {
            EOSOverlay.OnEvaluateJavascriptResult(this.OverlayId.InstanceId, this.OverlayId.BrowserId, requestId, result);
        }
    }

    /**
     * Returns false only when the WebView is gone. Before the first page start, true means the
     * script was queued, not run. Any result arrives later through onEvaluateJsCompleted.
     */
    public boolean EvaluateJS(long requestId, boolean bWantsResult, String javascript) {
        EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + readyToEvaluate + ", Javascript: " + EOSLog.Redact(javascript));

        if (this.webView == null) {
            EOSLog.Overlay.Warning(this.OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + requestId + ", bWantsResult: " + bWantsResult);
            return false;
        }

        if (!this.readyToEvaluate) {
            this.queuedEvaluations.add(new EOSOverlayQueuedEvaluateJavascript(requestId, bWantsResult, javascript));
            return true;
        }

        this.webView.evaluateJavascript(javascript, s -> onEvaluateJsCompleted(requestId, bWantsResult, s));

        return true;
    }

    
    /**
     * Views are added to the root in the order background, web view, loading bar, close button,
     * which sets their first stacking. The WebView starts hidden until display settings make it
     * visible.
     */
    public EOSOverlayBrowser(Activity activity, EOSOverlayId overlayId, String javascript) {
        EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(javascript));
    	this.OverlayId = overlayId;
    	
    	// Queued first, so it runs before every other script when the page first starts.
    	this.queuedEvaluations.add(new EOSOverlayQueuedEvaluateJavascript(0, false, javascript));

        // getRootView climbs to the top of the window's view hierarchy, so the overlay views are
        // added there rather than inside the app's content frame.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

        this.background = new EOSOverlayBackground(activity, content);

        // A static WebView setting, so it turns off remote debugging for every WebView in the app,
        // not just this one.
        WebView.setWebContentsDebuggingEnabled(false);
        this.webView = new EOSOverlayWebView(activity, this.OverlayId);
        // Page scripts reach the native bridge through the global object eosBridgeJs.
        this.webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(this.OverlayId), "eosBridgeJs");
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebChromeClient(new EOSOverlayWebChromeClient(this.OverlayId));
        // The client holds this browser as its delegate, which is how onPageStarted,
        // onPageFinished and onRenderProcessGone reach the methods below.
        this.webView.setWebViewClient(new EOSOverlayWebViewClient(this.OverlayId, this));
        
        this.webView.setBackgroundColor(Color.TRANSPARENT); // Avoid any default opaque background.
        this.webView.getSettings().setDomStorageEnabled(true); // Enable DOM storage for the pages

        // Prevent the web view from producing rendering shadows and outer glows
        this.webView.setOutlineProvider(null);
        SetVisibility(this.webView, false);
        content.addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.webView.invalidate();

        this.loadingBar = new EOSOverlayLoadingBar(activity, content);
        this.loadingBar.bringToFront();

        this.closeButton = new EOSOverlayClosedButton(activity, content);
        this.closeButton.setOnTouchListener((v, event) -> onCloseButtonTouch(v, event));
    }
    
    /**
     * Runs the queue only once. The flag is set before the loop so that each EvaluateJS call
     * evaluates directly instead of adding to the list being iterated, which would throw
     * ConcurrentModificationException.
     */
    @Override
	public void onPageStarted() {
    	if (!this.readyToEvaluate) {
    		this.readyToEvaluate = true;
    		
    		for (EOSOverlayQueuedEvaluateJavascript queuedObj : this.queuedEvaluations) {
    			this.EvaluateJS(queuedObj.requestId, queuedObj.bWantsResult, queuedObj.javascript);
    		}
    		this.queuedEvaluations.clear();
    	}
	}
	/**
	 * The null check covers pages that finish after EndWebview cleared the loading bar.
	 */
	@Override
	public void onPageFinished() {
        if(this.loadingBar != null)
        {
            this.loadingBar.hideLoadingBar();
        }
	}
    /**
     * A lost renderer process ends the overlay and is reported as a crash.
     */
    @Override
    public void onRenderProcessGone() {
        this.EndWebview(true);
    }
}
