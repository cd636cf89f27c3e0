/*
 * Runs one sign-in and one overlay page in the order a game would, printing the recorded native
 * calls after each phase. The key-store provider and the browser service go in before EOSSDK.init.
 * The game's pause and resume is what makes EOSSDK pick up the redirect.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStub;
import com.evrivel.mobile.eossdk.stubs.BrowserCustomTabsService;
import com.evrivel.mobile.eossdk.stubs.NativeGame;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Example, not a test: the game's part, with Robolectric as the Android host and the stand-ins of
 * stubs/ as the device's browser and key store and the game's native side. It signs in through
 * the browser and opens one overlay page, printing what the native side receives.
 * Run: mvn -q test -Dtest=GameExample [-Dcode=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Auth.class, NativeGame.Overlay.class})
public class GameExample {
  @Test
  public void run() {
    // The JVM has no provider named AndroidKeyStore, so one is registered process-wide before
    // init.
    Security.addProvider(new AndroidKeyStoreStub());
    BrowserCustomTabsService.install(RuntimeEnvironment.getApplication());
    ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
    EOSSDK.init(game.get());
    // Runs pending main-thread work, including the browser service binding; SignInTest shows
    // PrewarmURL answers 4 until this has run.
    shadowOf(Looper.getMainLooper()).idle();

    // Sign-in: the browser opens, its redirect comes back, the game resumes.
    System.out.println("LaunchURL: " + EOSSDK.LaunchURL("https://example.com/login"));
    Uri redirect = Uri.parse("eos.login://auth?code=" + System.getProperty("code", "example-code"));
    // Only create() is run, which is enough: the handler stores the URL, starts the launch intent
    // and finishes, all inside onCreate.
    Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).create();
    // Pausing and then resuming the game triggers EOSSDK's lifecycle callback, which passes the
    // stored redirect to the native auth call.
    game.pause().resume();
    print();

    // Overlay: a page loaded with two cookies, shown, and asked for its title once it starts.
    EOSOverlayBrowser page = new EOSOverlayBrowser(game.get(), new EOSOverlayId(1, 1), "console.log('ready')");
    EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
    settings.bIsVisible = true;
    settings.bHasCloseButton = true;
    page.LoadURL("https://example.com/overlay", new String[] {"session=s1", "lang=en"}, settings);
    WebView webView = findWebView(game.get());
    // Robolectric never loads pages, so the start event is fired by hand; firing it is what lets
    // later scripts run at once.
    shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.com/overlay", null);
    page.EvaluateJS(5, true, "document.title");
    // Feeds the page's JSON answer to the callback of the last script run, which is
    // "document.title", request 5, because the page had already started.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Overlay\"");
    print();
  }

  private static void print() {
    NativeGame.received.forEach(call -> System.out.println("native side received: " + call));
    NativeGame.received.clear();
  }

  private static WebView findWebView(Activity activity) {
    // Overlay views are direct children of the decor root rather than of the content view, so the
    // search starts at getRootView and looks only one level down.
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      if (child instanceof WebView) {
        return (WebView) child;
      }
    }
    return null;
  }
}
