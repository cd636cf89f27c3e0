/*
 * Checks that the host app can reach the library's merged resources through ResourceIds: the login
 * scheme, the toolbar color and the backup rules. It also checks that a browsable VIEW of the
 * scheme resolves to EOSAuthHandlerActivity.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
  @Test
  public void hostAppReadsTheLibrarysResourcesAndRoutesTheSchemeToTheHandler() throws Exception {
    Application app = RuntimeEnvironment.getApplication();

    String scheme = app.getString(ResourceIds.string.eos_login_protocol_scheme);
    assertEquals("eos.login", scheme);
    assertEquals(0xFF272727, app.getColor(ResourceIds.color.eos_customTabToolbarColor));

    XmlResourceParser rules = app.getResources().getXml(ResourceIds.xml.eossdk_backup_rules);
    while (rules.next() != XmlPullParser.START_TAG || !rules.getName().equals("exclude")) {}
    // SignInTest shows the keychain lives in the EOS_KeychainPreferences shared preferences, which
    // is the file these rules exclude from backup.
    assertEquals("EOS_KeychainPreferences.xml", rules.getAttributeValue(null, "path"));

    Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://auth?code=1"));
    // Browsers open links only to activities whose filter has BROWSABLE, and MATCH_DEFAULT_ONLY
    // also requires DEFAULT, so the manifest filter must declare both.
    redirect.addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo handler = app.getPackageManager().resolveActivity(redirect, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(EOSAuthHandlerActivity.class.getName(), handler.activityInfo.name);
  }
}
