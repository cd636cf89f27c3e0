/*
 * Call install before the code under test resolves or binds a Custom Tabs provider, since the
 * package manager and the bind routing exist only after it runs.
 */
package com.evrivel.mobile.eossdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for a browser on the device: install() makes its https activity and its Custom Tabs
 * service known to the package manager, and binds the service to this CustomTabsService, which
 * accepts warmup and new sessions and records the URLs it is asked to prewarm.
 */
public class BrowserCustomTabsService extends CustomTabsService {
    public static final String PACKAGE = "org.example.browser";
    public static final List<Uri> prewarmed = new ArrayList<>();

    /** Makes the browser known to the application's package manager. */
    public static void install(Application application) {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        ComponentName browser = new ComponentName(PACKAGE, PACKAGE + ".Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, links);

        ComponentName service = new ComponentName(PACKAGE, BrowserCustomTabsService.class.getName());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        // A fresh service is created on each install call, and its binder is what the bindService
        // call routed by the next line receives.
        BrowserCustomTabsService running = Robolectric.setupService(BrowserCustomTabsService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service, running.onBind(bind));
    }

    @Override
    protected boolean warmup(long flags) {
        // Warmup does no work here and always reports success, whereas a real browser uses this
        // call to start its engine.
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        // The URL is only recorded, never prefetched, and the extras and other likely bundles are
        // ignored.
        prewarmed.add(url);
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
