/*
 * Catches the browser's sign-in redirect in a separate activity and stores the URL and its arrival
 * time in static fields for EOSSDK to read later. It then starts the game's launcher activity and
 * finishes itself.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

/**
 * Opened by the browser with the sign-in redirect (<eos_login_protocol_scheme>://...?code=...).
 * Keeps the redirect URL and its time for EOSSDK, which stores it when the game's activity
 * resumes, then brings the game back and finishes.
 */
public class EOSAuthHandlerActivity extends Activity {
  /** The redirect URL, or "" when none is waiting. */
  public static String LoginData = "";
  /** When LoginData arrived, in ms since the epoch; EOSSDK refuses it after 60 s. */
  public static long LoginDataTimestamp = 0;

  /**
   * Empties both static fields; the sign-in and overlay tests call it before each case because
   * static fields outlive the activities that set them.
   */
  public static void ResetData() {
    LoginData = "";
    LoginDataTimestamp = 0;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Uri data = getIntent().getData();
    if (data != null) {
      LoginData = data.toString();
      // A second redirect that arrives before EOSSDK reads the first one overwrites both fields.
      LoginDataTimestamp = new Date().getTime();
      EOSLog.EosInternal.Log("Auth redirect received: " + EOSLog.Redact(LoginData));
    } else {
      EOSLog.EosInternal.Warning("Auth handler opened without data");
    }

    // The launch intent brings the game's existing task back to the front.
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launchIntent != null) {
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(launchIntent);
    } else {
      EOSLog.EosInternal.Error("No launch intent for " + getPackageName());
    }

    // Finishing inside onCreate keeps this handler off the back stack, so Back from the game never
    // returns to it.
    finish();
  }
}
