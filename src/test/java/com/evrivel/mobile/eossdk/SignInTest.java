/*
 * Tests EOSSDK's browser sign-in and keychain under Robolectric. setUp resets every static of
 * EOSSDK and EOSAuthHandlerActivity and reinstalls the key-store provider and the browser service,
 * because statics and providers last across cases in one JVM. redirect plays the browser opening
 * the handler, and comeBack plays the game returning, which is when EOSSDK looks for a waiting
 * redirect and calls native auth.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStub;
import com.evrivel.mobile.eossdk.stubs.BrowserCustomTabsService;
import com.evrivel.mobile.eossdk.stubs.NativeGame;

import java.security.Security;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeGame.Auth.class)
public class SignInTest {
  private static final String REDIRECT = "eos.login://auth?code=abc123";

  private Application app;
  private ActivityController<Activity> game;

  @Before
  public void setUp() {
    // Security.addProvider ignores a name that is already installed, so the old provider is
    // removed first to make the new instance the one in use.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
    EOSSDK.loginState = LoginState.NONE;
    EOSSDK.customTabsClient = null;
    EOSSDK.customTabsSession = null;
    EOSSDK.customTabsIntent = null;
    EOSAuthHandlerActivity.ResetData();
    NativeGame.received.clear();
    BrowserCustomTabsService.prewarmed.clear();

    app = RuntimeEnvironment.getApplication();
    BrowserCustomTabsService.install(app);
    game = Robolectric.buildActivity(Activity.class).setup();
  }

  private Activity redirect(String url) {
    return Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().get();
  }

  private void comeBack() {
    game.pause().resume();
  }

  @Test
  public void initBindsTheBrowsersCustomTabsServiceAndRegistersCallbacksOnce() {
    EOSSDK.init(game.get());
    // Called twice on purpose: the second call must not register the lifecycle callbacks again.
    EOSSDK.init(game.get());
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(EOSSDK.customTabsSession);
    assertTrue(shadowOf(app).getBoundServiceConnections().contains(EOSSDK.serviceConnection));
    // Application's private callback list, read by reflection to count how many times the
    // callbacks were registered.
    List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
    assertEquals(1, callbacks.stream().filter(c -> c == EOSSDK.lifecycleCallbacks).count());
  }

  @Test
  public void launchUrlOpensTheBrowserAndTheRedirectSignsInOnce() {
    EOSSDK.init(game.get());

    assertEquals(0, EOSSDK.LaunchURL("https://example.com/login"));
    Intent opened = shadowOf(game.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse("https://example.com/login"), opened.getData());

    // Registers the plain activity as the launcher, so the handler has a launch intent to start.
    ComponentName launcher = new ComponentName(app, Activity.class);
    IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
    main.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    Activity handler = redirect(REDIRECT);
    assertEquals(launcher, shadowOf(handler).getNextStartedActivity().getComponent());
    assertTrue(handler.isFinishing());
    comeBack();
    // The second return finds nothing: the redirect is delivered once, and the auth key reads
    // empty afterwards.
    comeBack();

    assertEquals(List.of("auth(" + REDIRECT + ")"), NativeGame.received);
    assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
  }

  @Test
  public void comingBackWithoutAFreshKeyCancels() {
    EOSSDK.init(game.get());
    EOSSDK.LaunchURL("https://example.com/login");
    // Coming back with no redirect waiting cancels, which is recorded as
    // auth(auth?error=cancelled).
    comeBack();

    EOSSDK.LaunchURL("https://example.com/login");
    redirect(REDIRECT);
    // Ages the redirect by 61 s, past EOSSDK's 60 s limit, so it also counts as no redirect and
    // cancels.
    EOSAuthHandlerActivity.LoginDataTimestamp -= 61_000;
    comeBack();

    assertEquals(List.of("auth(auth?error=cancelled)", "auth(auth?error=cancelled)"), NativeGame.received);
  }

  @Test
  public void aKeyCapturedBeforeInitCompletesLaunchUrlAtOnce() {
    // A redirect captured before init stays in the static fields. The next LaunchURL delivers it
    // at once and opens no browser.
    redirect(REDIRECT);
    EOSSDK.init(game.get());

    assertEquals(0, EOSSDK.LaunchURL("https://example.com/login"));

    assertEquals(List.of("auth(" + REDIRECT + ")"), NativeGame.received);
    assertNull(shadowOf(game.get()).getNextStartedActivity());
  }

  @Test
  public void launchUrlRefusesWhatItCannotOpen() {
    EOSSDK.init(game.get());
    // Per these assertions, the result is 1 for a URL that is not https, 2 when no activity opens
    // https, and 3 when only the system's cross-profile forwarder does.
    assertEquals(1, EOSSDK.LaunchURL("http://example.com/login"));

    shadowOf(app.getPackageManager()).removeActivity(new ComponentName(BrowserCustomTabsService.PACKAGE, BrowserCustomTabsService.PACKAGE + ".Browser"));
    assertEquals(2, EOSSDK.LaunchURL("https://example.com/login"));

    ComponentName forwarder = new ComponentName("android", "com.android.internal.app.ForwardIntentToParent");
    IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
    https.addCategory(Intent.CATEGORY_DEFAULT);
    https.addDataScheme("https");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(forwarder);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(forwarder, https);
    assertEquals(3, EOSSDK.LaunchURL("https://example.com/login"));
    assertNull(shadowOf(game.get()).getNextStartedActivity());
  }

  @Test
  public void prewarmNeedsTheServiceThenLaunchUrlOpensTheCustomTab() {
    EOSSDK.init(game.get());
    // PrewarmURL gives 4 until the custom tabs service is connected. Idling completes the binding,
    // after which prewarming succeeds and the browser records the URL.
    assertEquals(4, EOSSDK.PrewarmURL("https://example.com/login"));

    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, EOSSDK.PrewarmURL("https://example.com/login"));
    assertEquals(List.of(Uri.parse("https://example.com/login")), BrowserCustomTabsService.prewarmed);

    assertEquals(0, EOSSDK.LaunchURL("https://example.com/login"));
    Intent opened = shadowOf(game.get()).getNextStartedActivity();
    // With a session bound, LaunchURL opens a Custom Tab that carries that session.
    assertTrue(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    assertEquals(Uri.parse("https://example.com/login"), opened.getData());
  }

  @Test
  public void keychainKeepsValuesEncrypted() {
    EOSSDK.init(game.get());
    assertTrue(EOSSDK.Keychain_WriteValue("playerToken", "secret-one"));
    assertTrue(EOSSDK.Keychain_WriteValue("refresh", "secret-two"));

    assertEquals("secret-one", EOSSDK.Keychain_ReadValue("playerToken"));
    assertEquals("secret-two", EOSSDK.Keychain_ReadValue("refresh"));
    // An absent key reads as "" rather than null.
    assertEquals("", EOSSDK.Keychain_ReadValue("absent"));
    String stored = app.getSharedPreferences("EOS_KeychainPreferences", 0).getAll().toString();
    // Mode 0 is MODE_PRIVATE; the dump must contain neither a value nor a key name as plain text.
    assertFalse(stored.contains("secret") || stored.contains("playerToken"));
  }
}
