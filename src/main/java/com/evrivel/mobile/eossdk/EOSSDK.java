/*
 * Drives a browser sign-in for native code and holds its result in encrypted preferences. init
 * stores the activity, binds a Custom Tabs service when a browser offers one and registers
 * lifecycle callbacks. PrewarmURL builds a Custom Tab intent on the connected session, and
 * LaunchURL opens the URL in that tab or in a plain browser intent. On each resume, login data
 * left by EOSAuthHandlerActivity is written with its timestamp, and a key under a minute old
 * completes the login through auth, while an absent or stale key cancels it. The static loginState
 * gates both outcomes.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Java side of the EOS SDK; auth() is implemented in native code.

public class EOSSDK {
  /**
   * Set by init and used as the Context for keychain access, package queries and starting intents,
   * so every such call needs init to have run first.
   */
  static Activity activity;
  static Context applicationContext;

  /**
   * Only touched by LocalWebViewClient, which hides and destroys it once the auth redirect is
   * seen.
   */
  static WebView webView;
  static CustomTabsClient customTabsClient;
  static CustomTabsSession customTabsSession;
  /**
   * Built by PrewarmURL and cleared on service disconnect; while null, LaunchURL falls back to a
   * plain ACTION_VIEW intent.
   */
  static CustomTabsIntent customTabsIntent;

  /**
   * Preference key names in the encrypted store: AuthKey holds the login data and AuthKeyTime its
   * arrival time in epoch milliseconds as a decimal string, both set to empty strings when
   * cleared.
   */
  public static final String AuthKey = "AuthKey";
  public static final String AuthKeyTime = "AuthKeyTime";

  /**
   * Moves NONE to IN_PROGRESS in LaunchURL, then to COMPLETED or CANCELED, or back to NONE when
   * the launch fails. completeLogin and cancelLogin act only from IN_PROGRESS, so auth() is called
   * once per launch and never for a failed one.
   */
  static LoginState loginState = LoginState.NONE;

  /**
   * Receives the stored login data on success or the fixed string auth?error=cancelled on cancel;
   * LocalWebViewClient passes the full redirect URL instead.
   */
  public static native void auth(String code);

  /**
   * Fills the static client and session once the service bound by bindCustomTabService connects;
   * binding is asynchronous, so both stay null until then.
   */
  static final CustomTabsServiceConnection serviceConnection =
      new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(
            ComponentName componentName, CustomTabsClient customTabsClient) {
          EOSSDK.customTabsClient = customTabsClient;
          // Warmup is only a hint to the browser; a failure is logged and the session is still
          // requested.
          boolean warmupStatus = EOSSDK.customTabsClient.warmup(0L);

          if (!warmupStatus) {
            EOSLog.Eos.Warning("Custom Tab Client warmup failed");
          } else {
            EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
          }

          // A null session leaves customTabsSession null, so PrewarmURL later returns
          // CUSTOM_TAB_EXCEPTION.
          customTabsSession = EOSSDK.customTabsClient.newSession(null);

          if (customTabsSession == null) {
            EOSLog.Eos.Error("Custom Tab Session failed");
          } else {
            EOSLog.EosInternal.Log("Custom Tab Session successful");
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
          EOSLog.EosInternal.Log("Custom Tab service disconnected");
          // Clearing all three makes PrewarmURL fail and LaunchURL use the plain browser intent
          // until a new connection arrives.
          customTabsClient = null;
          customTabsSession = null;
          customTabsIntent = null;
        }
      };

  static final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
      new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        // Registered on the Application, so this runs on resume of any activity in the app,
        // including the return from the browser.
        @Override
        public void onActivityResumed(Activity activity) {
          // Store LoginFlow auth key if it exists.
          if (!EOSAuthHandlerActivity.LoginData.isEmpty()) {
            // storeAuthKey() also resets the login data.
            storeAuthKey();
          }

          // Checked after storing, so a code that just arrived counts as valid; without a fresh
          // key, cancelLogin changes nothing unless a launch is in progress.
          if (isAuthKeyValid()) {
            switch (loginState) {
              case NONE:
                break;

              case IN_PROGRESS:
                {
                  String authKey = readAuthKey();
                  completeLogin(authKey);
                  // Cleared after use so a later launch cannot complete from the same key.
                  clearAuthKey();
                  break;
                }

              // COMPLETED and CANCELED land here and are only logged.
              default:
                EOSLog.EosInternal.Error("Unhandled case: unknown login state");
            }
          } else {
            cancelLogin();
          }
        }

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
      };

  public static Activity GetActivity() {
    return activity;
  }

  public static Context GetApplicationContext() {
    return applicationContext;
  }

  public static String GetOSVersion() {
    return Build.VERSION.RELEASE;
  }

  // Setup secure storage

  private static final String KEYCHAIN_NAME = "EOS_KeychainPreferences";

  /**
   * Opens the encrypted store anew on each call with its master key from MasterKeys.getOrCreate;
   * returns an empty string both for a missing key and for any exception, which is logged.
   */
  public static String Keychain_ReadValue(String key) {
    String value = "";

    try {
      SharedPreferences sharedPreferences =
          EncryptedSharedPreferences.create(
              KEYCHAIN_NAME,
              MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
              activity,
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

      value = sharedPreferences.getString(key, "");
    } catch (Exception e) {
      EOSLog.EosInternal.Error("Keychain ReadValue failed. " + e.getMessage());
    }

    return value;
  }

  public static boolean Keychain_WriteValue(String key, String value) {
    boolean success = false;

    try {
      SharedPreferences sharedPreferences =
          EncryptedSharedPreferences.create(
              KEYCHAIN_NAME,
              MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
              activity,
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(key, value);
      // commit writes synchronously and reports whether the write reached storage; an exception
      // leaves the result false.
      success = editor.commit();
    } catch (Exception e) {
      EOSLog.EosInternal.Error("Keychain WriteValue failed. " + e.getMessage());
    }

    return success;
  }

  public static long LaunchURL(String url) {
    LaunchUrlResult result;
    if (url.startsWith("https://")) {
      // loginState becomes IN_PROGRESS before the key check because completeLogin acts only from
      // that state; each failure path below puts it back to NONE.
      try {
        // Set login state
        loginState = LoginState.IN_PROGRESS;

        isOculusDevice();

        // A key stored under a minute ago completes the login at once, without opening any
        // browser.
        if (isAuthKeyValid()) {
          String authKey = readAuthKey();
          completeLogin(authKey);
          clearAuthKey();
        } else if (customTabsIntent != null) {
          customTabsIntent.launchUrl(activity, Uri.parse(url));
        } else {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

          // NO_HISTORY keeps the browser activity off the back stack once the user leaves it.
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

          // resolveActivity returns null when no activity handles the VIEW intent, reported as
          // RESOLVE_ACTIVITY_EXCEPTION.
          ComponentName resolvedActivity = intent.resolveActivity(activity.getPackageManager());

          if (resolvedActivity == null) {
            EOSLog.Eos.Error("No browser found for intent");
            loginState = LoginState.NONE;
            return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
          }

          // The intent would only be forwarded to another profile: no browser in this one.
          if (resolvedActivity.getClassName().endsWith("ForwardIntentToParent")) {
            // Android assigns UIDs in blocks of 100000 per user, so the quotient is this profile's
            // user id, e.g. uid 1010123 gives 10.
            EOSLog.Eos.Error(
                "No browser found in current profile " + android.os.Process.myUid() / 100000);
            loginState = LoginState.NONE;
            return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
          }

          activity.startActivity(intent);
        }

        // SUCCESS means the intent was started or the login completed from a stored key, not that
        // sign-in finished.
        result = LaunchUrlResult.SUCCESS;
      } catch (ActivityNotFoundException ex) {
        EOSLog.Eos.Error("Activity not found. " + ex.getMessage());
        result = LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION;
        loginState = LoginState.NONE;
      } catch (Exception ex) {
        EOSLog.Eos.Error("Error launching URL. " + ex.getMessage());
        result = LaunchUrlResult.GENERIC_EXCEPTION;
        loginState = LoginState.NONE;
      }
    } else {
      EOSLog.Eos.Error("Invalid URL format");
      result = LaunchUrlResult.INVALID_URL;
    }

    return result.Value();
  }

  /**
   * Needs a session from the service connection; without one it returns CUSTOM_TAB_EXCEPTION and
   * leaves customTabsIntent as it was.
   */
  public static long PrewarmURL(String url) {
    LaunchUrlResult result;
    if (customTabsSession == null) {
      EOSLog.Eos.Error("No Custom Tab Session available");
      result = LaunchUrlResult.CUSTOM_TAB_EXCEPTION;
    } else {
      // mayLaunchUrl only asks the browser to preload; its result is logged and the intent is
      // built either way, so the method returns SUCCESS in both cases.
      boolean mayLaunchUrl = customTabsSession.mayLaunchUrl(Uri.parse(url), null, null);

      if (mayLaunchUrl) {
        EOSLog.Eos.Log("Prewarming URL successful");
      } else {
        EOSLog.Eos.Log("Failed to prewarm URL");
      }

      // The intent built below replaces any from an earlier call, and LaunchURL opens whatever URL
      // it is given with it, not necessarily the prewarmed one.
      CustomTabColorSchemeParams customTabToolbarColor =
          new CustomTabColorSchemeParams.Builder()
              .setToolbarColor(Color.parseColor("#272727"))
              .build();

      // Custom Tab intent bound to the prewarmed session
      customTabsIntent =
          new CustomTabsIntent.Builder(customTabsSession)
              .setDefaultColorSchemeParams(customTabToolbarColor)
              .setShowTitle(true)
              .build();

      customTabsIntent.intent.addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      customTabsIntent.intent.putExtra(
          Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.getPackageName()));

      result = LaunchUrlResult.SUCCESS;
    }

    return result.Value();
  }

  /**
   * Both callers check that LoginData is non-empty first; the timestamp copied here is where the
   * 60 second window in isAuthKeyValid starts.
   */
  static void storeAuthKey() {
    Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
    Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
    EOSAuthHandlerActivity.ResetData();
  }

  /**
   * Does nothing unless a launch is in progress, so repeated resumes send at most one cancel.
   */
  static void cancelLogin() {
    if (loginState == LoginState.IN_PROGRESS) {
      loginState = LoginState.CANCELED;

      String canceledStateCode = "auth?error=cancelled";
      auth(canceledStateCode);
    }
  }

  static void completeLogin(String loginData) {
    if (loginState == LoginState.IN_PROGRESS) {
      loginState = LoginState.COMPLETED;
      auth(loginData);
    }
  }

  static String readAuthKey() {
    return Keychain_ReadValue(AuthKey);
  }

  /**
   * Example: with a stored time of 1,000,000 ms, a check at 1,045,000 gives 45,000 ms and returns
   * true; at 1,070,000 the 70,000 ms difference exceeds 60,000, so the key is cleared and false
   * returned. An empty value, as after clearAuthKey, is never valid.
   */
  static boolean isAuthKeyValid() {
    String authKeyTime = Keychain_ReadValue(AuthKeyTime);
    if (authKeyTime == null || authKeyTime.isEmpty()) {
      return false;
    }

    long timestamp = new Date().getTime();
    long timeDiff = timestamp - Long.parseLong(authKeyTime);

    if (timeDiff > 60 * 1000) {
      clearAuthKey();
      return false;
    } else {
      return true;
    }
  }

  static void clearAuthKey() {
    // Writes empty strings rather than removing entries; readers treat empty as absent.
    Keychain_WriteValue(AuthKey, "");
    Keychain_WriteValue(AuthKeyTime, "");
  }

  /**
   * Caches only a found package; a null result is computed again on the next call.
   */
  private static String customTabsPackage = null;

  static String findCustomTabsPackage() {
    if (customTabsPackage != null) {
      return customTabsPackage;
    }

    Intent intent =
        new Intent()
            .setAction(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.fromParts("http", "", null));

    // MATCH_DEFAULT_ONLY keeps activities that accept implicit intents; if none match, the query
    // is repeated without flags.
    List<ResolveInfo> activities = queryActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (activities.isEmpty()) {
      activities = queryActivities(intent, 0);
    }

    List<String> customTabsPackages = new ArrayList<String>();
    // Keeps each browser package that also exposes the Custom Tabs connection service; the first
    // in the order the package manager returned is chosen.
    for (ResolveInfo info : activities) {
      Intent serviceIntent = new Intent();
      serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
      serviceIntent.setPackage(info.activityInfo.packageName);
      // Resolve service.
      if (resolveCustomTabService(serviceIntent)) {
        customTabsPackages.add(info.activityInfo.packageName);
      }
    }

    if (customTabsPackages.isEmpty()) {
      customTabsPackage = null;
    } else {
      customTabsPackage = customTabsPackages.get(0);
    }

    return customTabsPackage;
  }

  static List<ResolveInfo> queryActivities(Intent intent, int flags) {
    PackageManager packageManager = activity.getPackageManager();

    // API 33 (TIRAMISU) added the ResolveInfoFlags overload; older versions use the deprecated int
    // form in queryActivitiesLegacy.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags));
    } else {
      return queryActivitiesLegacy(intent, flags);
    }
  }

  @SuppressWarnings("deprecation")
  static List<ResolveInfo> queryActivitiesLegacy(Intent intent, int flags) {
    PackageManager packageManager = activity.getPackageManager();

    return packageManager.queryIntentActivities(intent, flags);
  }

  /**
   * Must run before any other call here, since they all read the stored activity.
   */
  public static void init(Activity activity) {
    EOSSDK.activity = activity;

    // Store the application context
    applicationContext = activity.getApplicationContext();

    // Binding is asynchronous, so customTabsSession stays null until onCustomTabsServiceConnected
    // runs and a PrewarmURL right after init can fail.
    bindCustomTabService();

    // Register lifecycle callbacks to react when the activity resumes.
    Application application = EOSSDK.activity.getApplication();
    if (application != null) {
      // Unregistering first keeps a single registration when init is called again.
      application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
      application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    // Store LoginFlow auth key if it exists.
    if (!EOSAuthHandlerActivity.LoginData.isEmpty()) {
      // storeAuthKey() also resets the login data.
      storeAuthKey();
    }
  }

  /**
   * A missing Custom Tabs browser or a failed bind is only logged; LaunchURL then uses the plain
   * intent.
   */
  static void bindCustomTabService() {
    // Find a suitable package
    String packageName = findCustomTabsPackage();
    if (packageName == null) {
      EOSLog.EosInternal.Log("No package found for binding custom tab service");
    } else {
      boolean ok =
          CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);

      if (ok) {
        EOSLog.EosInternal.Log("Custom tab bind successful");
      } else {
        EOSLog.EosInternal.Log("Custom tab bind fail");
      }
    }
  }

  /**
   * Reads ro.product.manufacturer through the hidden android.os.SystemProperties.get by
   * reflection; passing the Class as receiver works because get is static. Any reflection failure
   * or a null value gives false.
   */
  private static boolean isOculusDevice() {
    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method method = c.getMethod("get", String.class);
      String manufacturer = (String) method.invoke(c, "ro.product.manufacturer");
      if (manufacturer != null) {
        return manufacturer.equals("Oculus");
      }
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      e.printStackTrace();
    }
    return false;
  }

  // WebView client that hands the auth redirect to native code
  private static class LocalWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();

      // A URL containing the redirect marker hides the view, hands the whole URL to auth and then
      // tears the view down; returning false lets the WebView load every URL itself.
      if (url.contains("epic/auth?code=")) {
        webView.setVisibility(View.INVISIBLE);
        auth(url);

        webView.removeAllViews();
        webView.destroy();
      }

      return false;
    }
  }

  /**
   * True when the package set on the intent has a service for the Custom Tabs connection action;
   * the version split mirrors queryActivities.
   */
  static boolean resolveCustomTabService(Intent intent) {
    PackageManager packageManager = activity.getPackageManager();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return packageManager.resolveService(intent, PackageManager.ResolveInfoFlags.of(0)) != null;
    } else {
      return resolveCustomTabServiceLegacy(intent);
    }
  }

  @SuppressWarnings("deprecation")
  static boolean resolveCustomTabServiceLegacy(Intent intent) {
    PackageManager packageManager = activity.getPackageManager();

    return packageManager.resolveService(intent, 0) != null;
  }
}
