/*
 * Robolectric tests of ConnectedHubActivity, which binds a Custom Tabs provider, asks it to
 * validate HubRoutes.ORIGIN and, once verified, starts a Trusted Web Activity for a section or
 * shows a failure with Try again and a browser fallback. setUp creates one StandInBrowserService
 * binder, and install routes every bind for a package to it, so answers depend only on the static
 * trustedOrigins set. Tests drive the main looper and the system clock by hand to order the bind,
 * the validation answer and the 15 s timeout. Views are found by their position, so the assertions
 * depend on the order the shell adds them.
 */
package com.lorrivik.simsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;

import browser.StandInBrowserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectedHubActivityTest {
    private static final String CHROME = "com.android.chrome";
    /**
     * Shared with the shadows that install registers, so packages, installers and bind routes set
     * in one step are seen by every activity a test opens.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One binder serves every installed package, so Chrome and org.example.browser reach the same
     * service and differ only in how the package manager lists them.
     */
    private IBinder browser;

    @Before public void setUp() {
        // The set is static and outlives a test, so it is emptied to make every test start with no
        // verified origin.
        StandInBrowserService.trustedOrigins.clear();
        // As on Android, unbinding does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // onBind with the connection action returns the binder that CustomTabsService hands to
        // clients; it is made once here and reused for every bind.
        browser = Robolectric.setupService(StandInBrowserService.class).onBind(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    /** Installs the stand-in browser under a package, as the host would list and bind it. */
    private void install(String packageName, boolean trusted) {
        // Registers the service with a connection filter in the TWA category, so a query for
        // Trusted Web Activity providers finds this package.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName(packageName, StandInBrowserService.class.getName());
        packages.addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        filter.addCategory("androidx.browser.trusted.category.TrustedWebActivities");
        packages.addIntentFilterForService(service, filter);
        // The installer name is the only difference that trusted makes; the default-browser test
        // shows that an untrusted provider is refused unless it is the default browser.
        if (trusted) app.getPackageManager().setInstallerPackageName(packageName, "com.android.vending");
        // Makes bindService with the connection action for this package connect to the shared
        // binder under this component, so binding needs no real service process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName), service, browser);
    }

    /** A trusted Chrome that verifies HubRoutes.ORIGIN. */
    private void installTrustedChrome() {
        install(CHROME, true);
        StandInBrowserService.trustedOrigins.add(HubRoutes.ORIGIN);
    }

    private static ActivityController<ConnectedHubActivity> open(Intent intent) {
        // setup() runs create, start and resume, and idling then runs posted work such as
        // connection callbacks, so the launch or failure is in place before the test looks.
        ActivityController<ConnectedHubActivity> controller = Robolectric.buildActivity(ConnectedHubActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ActivityController<ConnectedHubActivity> open(String section) {
        // A null section is still put as an extra, which is how the overview test passes a missing
        // section.
        return open(new Intent(app, ConnectedHubActivity.class).putExtra("section", section));
    }

    /** The Trusted Web Activity that the shell started for request 41, or null. */
    private static Intent launched(Activity activity) {
        // Reading the next started activity consumes it, so a second call returns null unless the
        // shell launched again; the recreate and new-intent tests rely on this.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return null;
        assertEquals(41, started.requestCode);
        return started.intent;
    }

    /** The shell's views in the order it adds them: mark, title, tagline, progress, message, Try again, fallback. */
    private static View view(Activity activity, int index) {
        // Index 0 is the mark, 3 the progress, 4 the message, 5 Try again and 6 the fallback, all
        // children of the content view's first child.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static void assertFailed(Activity activity, String message) {
        String text = ((TextView) view(activity, 4)).getText().toString();
        // startsWith is used because the message text may continue after the quoted opening.
        assertTrue(text, text.startsWith(message));
        assertEquals(View.GONE, view(activity, 3).getVisibility());
        assertEquals(View.VISIBLE, view(activity, 5).getVisibility());
        assertEquals(View.VISIBLE, view(activity, 6).getVisibility());
    }

    @Test public void opensTheSectionAsATrustedWebActivityAndClosesWhenItReturns() {
        installTrustedChrome();
        ConnectedHubActivity activity = open("map").get();
        // Checks that the mark shows the crystal drawable resource.
        assertEquals(R.drawable.crystal, shadowOf(((ImageView) view(activity, 0)).getDrawable()).getCreatedFromResId());
        Intent twa = launched(activity);
        assertEquals(HubRoutes.section("map"), twa.getDataString());
        assertEquals(CHROME, twa.getPackage());
        // A RESULT_OK for the launch must finish the shell, so returning from the hub does not
        // leave it on screen.
        shadowOf(activity).receiveResult(twa, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test public void anUnverifiedOriginFailsAndTryAgainReconnects() {
        install(CHROME, true);
        // Only another origin is trusted, so the provider answers the validation with false.
        StandInBrowserService.trustedOrigins.add("https://other.example");
        ConnectedHubActivity activity = open("map").get();
        assertFailed(activity, "SimSync couldn’t verify");
        assertNull(launched(activity));
        // The failure stands after 15 s, and the provider is released at once.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Passing the 15 s timeout must not replace the verification message with the
        // slow-connection one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        shadowOf(Looper.getMainLooper()).idle();
        assertFailed(activity, "SimSync couldn’t verify");
        // The origin is trusted before Try again, so the reconnect validates; the click first
        // shows progress and hides both buttons, and the idle then runs the bind and answer.
        StandInBrowserService.trustedOrigins.add(HubRoutes.ORIGIN);
        view(activity, 5).performClick();
        assertEquals(View.VISIBLE, view(activity, 3).getVisibility());
        assertEquals(View.GONE, view(activity, 5).getVisibility());
        assertEquals(View.GONE, view(activity, 6).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HubRoutes.section("map"), launched(activity).getDataString());
    }

    @Test public void aResultAfterFifteenSecondsLaunchesNothing() {
        installTrustedChrome();
        // The bind completes, and the provider answers, only after the 15 s.
        ActivityController<ConnectedHubActivity> controller = Robolectric.buildActivity(ConnectedHubActivity.class, new Intent(app, ConnectedHubActivity.class)).create();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        shadowOf(Looper.getMainLooper()).idle();
        assertFailed(controller.get(), "The connection is taking longer");
        assertNull(launched(controller.get()));
    }

    @Test public void picksTheDefaultBrowserThenATrustedChromeAndNeverAnUntrustedProvider() {
        StandInBrowserService.trustedOrigins.add(HubRoutes.ORIGIN);
        // A lone provider with no installer set is refused and the message asks for Chrome.
        install("org.example.browser", false);
        assertFailed(open("map").get(), "Install or update Chrome");
        install(CHROME, true);
        // Adding a trusted Chrome, with the origin still trusted, makes a new shell launch in
        // Chrome.
        assertEquals(CHROME, launched(open("map").get()).getPackage());
        ComponentName browserActivity = new ComponentName("org.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browserActivity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        // Registering an https VIEW activity makes org.example.browser the default browser, and it
        // is then chosen over trusted Chrome though its installer was never set.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserActivity, view);
        assertEquals("org.example.browser", launched(open("map").get()).getPackage());
    }

    @Test public void aDisconnectAMissingTrustedWebActivityAndARefusedBindEachFail() {
        install(CHROME, true);
        // Bound, the engine disconnects before its answer is handled; that answer then does nothing.
        ConnectedHubActivity waiting = Robolectric.buildActivity(ConnectedHubActivity.class, new Intent(app, ConnectedHubActivity.class)).create().get();
        // Runs just the first queued task, so the connection exists and can be dropped before the
        // answer is handled.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(CHROME, StandInBrowserService.class.getName()));
        // The queued answer now runs and must leave the disconnect failure standing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFailed(waiting, "The app engine disconnected");
        StandInBrowserService.trustedOrigins.add(HubRoutes.ORIGIN);
        // With activity checks on, starting an intent that nothing resolves throws; the Trusted
        // Web Activity launch does, giving the unavailable message.
        shadowOf(app).checkActivities(true);
        assertFailed(open("map").get(), "The app engine is unavailable");
        // bindService with this action now returns false, so the shell fails before any launch.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        assertFailed(open("map").get(), "The app engine couldn’t start");
    }

    @Test public void theFallbackOpensTheSectionInABrowserOrSaysThereIsNone() {
        // No provider is installed here, so the shell fails and the fallback button is shown.
        ConnectedHubActivity activity = open("map").get();
        view(activity, 6).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(HubRoutes.section("map"), started.getDataString());
        // With activity checks on, no activity resolves the https VIEW intent, so the second click
        // fails with the message asking for a browser.
        shadowOf(app).checkActivities(true);
        view(activity, 6).performClick();
        assertFailed(activity, "Install a browser such as Chrome");
    }

    @Test public void recreatedAfterALaunchItNeitherBindsNorLaunchesAgain() {
        installTrustedChrome();
        ActivityController<ConnectedHubActivity> controller = open("map");
        launched(controller.get());
        // The first launch was consumed above; after recreation no connection remains and nothing
        // new starts, so the fact of the launch survives recreation.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(launched(controller.get()));
    }

    @Test public void theWorldsShortcutOpensTheWorldSection() throws Exception {
        installTrustedChrome();
        // Read as a launcher reads it: the launcher activity's shortcuts meta-data.
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = launcher.loadXmlMetaData(app.getPackageManager(), "android.app.shortcuts");
        String android = "http://schemas.android.com/apk/res/android";
        // Holds the short-label resource of the latest shortcut tag, 0 before any, so an intent
        // tag is matched to its enclosing shortcut.
        int label = 0;
        Intent worlds = null;
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (xml.getName().equals("shortcut")) label = xml.getAttributeResourceValue(android, "shortcutShortLabel", 0);
            // Parses the intent exactly as the launcher would from the worlds shortcut's XML.
            if (xml.getName().equals("intent") && label == R.string.shortcut_worlds) worlds = Intent.parseIntent(app.getResources(), xml, Xml.asAttributeSet(xml));
        }
        assertEquals(HubRoutes.ORIGIN + "/sims/app?tab=world", launched(open(worlds).get()).getDataString());
    }

    @Test public void anUnknownDifferentlyCasedOrMissingSectionOpensTheOverview() {
        installTrustedChrome();
        // Sections must match exactly: "World" differs from the shortcut's lowercase section only
        // in case, and it, an unknown name and null all fall back to the overview.
        for (String section : new String[] {"unknown", "World", null}) {
            assertEquals(HubRoutes.ORIGIN + "/sims/app?tab=overview", launched(open(section).get()).getDataString());
        }
        // HubRoutes.section itself rejects such names, so the shell must check the section before
        // calling it.
        assertThrows(IllegalArgumentException.class, () -> HubRoutes.section("World"));
    }

    @Test public void aNewIntentWhileTheShellIsOpenReconnectsToItsSection() {
        installTrustedChrome();
        ActivityController<ConnectedHubActivity> controller = open("map");
        launched(controller.get());
        // A new intent while the shell is open, after a launch, binds again and launches the new
        // section.
        controller.newIntent(new Intent(app, ConnectedHubActivity.class).putExtra("section", "ai"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HubRoutes.section("ai"), launched(controller.get()).getDataString());
    }
}
