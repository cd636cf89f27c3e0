/*
 * Tests EOSOverlayBrowser under Robolectric. Each case builds a fresh activity and an overlay with
 * instance 7, browser 3 and the setup script "setup()". It then drives the overlay through its
 * public calls and the WebView client callbacks, and checks the root's views, the WebView's
 * recorded state and NativeGame.received. The two touch helpers exist because Robolectric's
 * WebView handles no touches by itself.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.evrivel.mobile.eossdk.stubs.NativeGame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Auth.class, NativeGame.Overlay.class, OverlayTest.ScriptsWebView.class})
public class OverlayTest {
  private static final String URL = "https://example.com/overlay";

  /** Keeps every script the WebView is asked to run; Robolectric's own shadow keeps the last. */
  @Implements(WebView.class)
  public static class ScriptsWebView extends ShadowWebView {
    /**
     * Static, so it is shared by every WebView; setUp clears it before each case.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Calling super keeps Robolectric's records of the last script and its callback, which the
      // tests also read.
      super.evaluateJavascript(script, callback);
    }
  }

  private ViewGroup root;
  private EOSOverlayBrowser browser;

  @Before
  public void setUp() {
    // The native call log, the script log and the redirect fields are all static, so each is
    // emptied before the case.
    NativeGame.received.clear();
    ScriptsWebView.scripts.clear();
    EOSAuthHandlerActivity.ResetData();
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    EOSSDK.init(game);
    // The overlay builds all its views in the constructor, so they are already in the root before
    // any LoadURL, as the first case checks.
    browser = new EOSOverlayBrowser(game, new EOSOverlayId(7, 3), "setup()");
    root = (ViewGroup) game.findViewById(android.R.id.content).getRootView();
  }

  // Returns the first direct child of the root that has the given type, or null; the close and
  // crash cases use null to show the views were removed.
  private <T extends View> T find(Class<T> type) {
    for (int i = 0; i < root.getChildCount(); i++) {
      if (type.isInstance(root.getChildAt(i))) {
        return type.cast(root.getChildAt(i));
      }
    }
    return null;
  }

  private EOSOverlayWebView webView() {
    return find(EOSOverlayWebView.class);
  }

  // Shows the page, the cross and the dimmed background at Z index 2, with the hit box off.
  private static EOSOverlayWebviewDisplaySettings visible() {
    EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
    settings.bIsVisible = true;
    settings.bHasCloseButton = true;
    settings.bHasDarkenedBackground = true;
    settings.ZIndex = 2;
    return settings;
  }

  /** Robolectric's page answers no touch: this one takes each that reaches it. */
  private static void pageTakesTouches(WebView webView) {
    // mProvider is WebView's hidden backend. The outer proxy forwards every call to it except
    // getViewDelegate, which returns the inner proxy.
    WebViewProvider provider = ReflectionHelpers.getField(webView, "mProvider");
    // The inner proxy answers onTouchEvent with true and forwards every other call to the real
    // delegate. A touch therefore reports as handled exactly when the WebView lets it through to
    // the page.
    Object page = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
        (proxy, method, args) -> method.getName().equals("onTouchEvent") ? true : method.invoke(provider.getViewDelegate(), args));
    ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
        (proxy, method, args) -> method.getName().equals("getViewDelegate") ? page : method.invoke(provider, args)));
  }

  // Sends a single ACTION_DOWN at a point given in pixels; the result says whether any view
  // handled it.
  private static boolean touch(View view, float x, float y) {
    long now = SystemClock.uptimeMillis();
    return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
  }

  @Test
  public void createdPageIsHiddenInTheRootViewWithItsBridge() {
    assertTrue(find(EOSOverlayBackground.class) != null && find(EOSOverlayLoadingBar.class) != null && find(EOSOverlayClosedButton.class) != null);
    assertEquals(View.INVISIBLE, webView().getVisibility());
    // The bridge is registered before any page loads, so a page can call it from the start.
    assertTrue(shadowOf(webView()).getJavascriptInterface("eosBridgeJs") instanceof EOSOverlayJavascriptInterface);
  }

  @Test
  public void loadUrlSetsCookiesReportsLoadsAndShowsThePage() {
    browser.LoadURL(URL, new String[] {"session=s1", "lang=en"}, visible());

    // Robolectric's cookie manager joins both cookies for the URL with "; ".
    assertEquals("session=s1; lang=en", CookieManager.getInstance().getCookie(URL));
    assertEquals(List.of("OnLoadURL(7, 3, true)"), NativeGame.received);
    assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
    assertEquals(View.VISIBLE, webView().getVisibility());
    assertEquals(View.VISIBLE, find(EOSOverlayClosedButton.class).getVisibility());
    assertEquals(View.VISIBLE, find(EOSOverlayBackground.class).getVisibility());
  }

  @Test
  public void aCookieFailureReportsAndLoadsNothing() {
    // Swaps in a cookie manager that fails every cookie whose value starts with "bad", so bad=1
    // fails and good=2 succeeds.
    ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
      @Override
      public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        callback.onReceiveValue(!value.startsWith("bad"));
      }
    });

    browser.LoadURL(URL, new String[] {"bad=1", "good=2"}, visible());

    // One failed cookie is enough: the native side gets OnLoadURL false, no URL is loaded and the
    // page stays hidden.
    assertEquals(List.of("OnLoadURL(7, 3, false)"), NativeGame.received);
    assertEquals(null, shadowOf(webView()).getLastLoadedUrl());
    assertEquals(View.INVISIBLE, webView().getVisibility());
  }

  @Test
  public void displaySettingsSetVisibilityZOrderAndHitBox() {
    EOSOverlayWebviewDisplaySettings settings = visible();
    settings.bHitBox = true;
    settings.HitBoxX = 10;
    settings.HitBoxY = 20;
    settings.HitBoxWidth = 100;
    settings.HitBoxHeight = 50;
    // A hit box of 10, 20, 100 by 50 dp covers x from 10 to 110 dp and y from 20 to 70 dp.
    browser.SetDisplaySettings(settings);

    float density = webView().getResources().getDisplayMetrics().density;
    // ZIndex 2 becomes Z 2 on the WebView, and the cross sits 0.1 above it, so it is drawn over
    // the page and is offered touches first.
    assertEquals(2f, webView().getZ(), 0f);
    assertEquals(2.1f, find(EOSOverlayClosedButton.class).getZ(), 0.001f);
    pageTakesTouches(webView());
    // The touch at 100, 60 dp lies inside the box and reaches the page. The one at 100, 10 dp lies
    // above the box and is not handled. Touches are multiplied by density because the box is in
    // dp.
    assertTrue(touch(webView(), 100 * density, 60 * density));
    assertFalse(touch(webView(), 100 * density, 10 * density));

    // A new settings object has everything off, which hides the page and makes it not clickable.
    browser.SetDisplaySettings(new EOSOverlayWebviewDisplaySettings());
    assertEquals(View.INVISIBLE, webView().getVisibility());
    assertFalse(webView().isClickable());
  }

  @Test
  public void scriptsWaitForThePageThenRunInOrderAndTheBridgeReachesTheGame() {
    // Before any page has started, scripts only wait in the queue, and none reaches the WebView.
    browser.EvaluateJS(1, false, "first()");
    browser.EvaluateJS(2, true, "second()");
    assertEquals(List.of(), ScriptsWebView.scripts);

    shadowOf(webView()).getWebViewClient().onPageStarted(webView(), URL, null);
    // On the first page start the setup script runs first, then the queued scripts in the order
    // they arrived.
    assertEquals(List.of("setup()", "first()", "second()"), ScriptsWebView.scripts);
    // This answers the last script, request 2. Request 1 asked for no result, so only
    // OnEvaluateJavascriptResult(7, 3, 2, 42) is recorded.
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("42");

    ((EOSOverlayJavascriptInterface) shadowOf(webView()).getJavascriptInterface("eosBridgeJs")).invoke("getFriends", "{\"max\":5}", 9);
    assertTrue(browser.InvokeJavascriptCallback("[1,2]", 9, true));

    assertEquals(List.of("OnEvaluateJavascriptResult(7, 3, 2, 42)", "OnJavascriptInvoke(7, 3, getFriends, {\"max\":5}, 9)"), NativeGame.received);
    assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":9,\"isSuccess\":true,\"arguments\":[1,2]})",
        shadowOf(webView()).getLastEvaluatedJavascript());
  }

  @Test
  public void aTapOnTheCrossClosesThePageOnce() {
    browser.LoadURL(URL, new String[0], visible());
    // Idling lets layout run, so the cross has a width to measure from.
    shadowOf(Looper.getMainLooper()).idle();
    EOSOverlayClosedButton cross = find(EOSOverlayClosedButton.class);
    float x = cross.getWidth() - cross.pixelsFromDp(27);
    float y = cross.pixelsFromDp(48);

    // A touch 40 px left of and below the point 27 dp from the right edge and 48 dp down is not
    // handled; a touch on the point itself closes the page.
    assertFalse(touch(cross, x - 40, y + 40));
    assertTrue(touch(cross, x, y));

    // Closing with the cross reports CLOSED once and removes all four views from the root.
    assertEquals(List.of("OnLoadURL(7, 3, true)", "OnBrowserStatusChange(7, 3, CLOSED)"), NativeGame.received);
    assertTrue(find(EOSOverlayBackground.class) == null && webView() == null && find(EOSOverlayLoadingBar.class) == null && find(EOSOverlayClosedButton.class) == null);
    // A later EndWebview returns false and reports nothing more.
    assertFalse(browser.EndWebview(false));
  }

  @Test
  public void aLostRenderProcessEndsThePageAsCrashed() {
    EOSOverlayWebView page = webView();
    // The client must return true here, or Android kills the app process along with the renderer.
    boolean handled = shadowOf(page).getWebViewClient().onRenderProcessGone(page, new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return true;
      }

      @Override
      public int rendererPriorityAtExit() {
        return 0;
      }
    });

    assertTrue(handled);
    // A lost renderer reports CRASHED rather than CLOSED and removes the WebView.
    assertEquals(List.of("OnBrowserStatusChange(7, 3, CRASHED)"), NativeGame.received);
    assertEquals(null, webView());
  }

  @Test
  public void theLoadingBarShowsWhileThePageLoads() {
    browser.LoadURL(URL, new String[0], visible());
    EOSOverlayLoadingBar bar = find(EOSOverlayLoadingBar.class);
    // The bar shows from LoadURL until onPageFinished, and is then GONE rather than INVISIBLE.
    assertEquals(View.VISIBLE, bar.getVisibility());

    shadowOf(webView()).getWebViewClient().onPageFinished(webView(), URL);
    assertEquals(View.GONE, bar.getVisibility());
  }
}
