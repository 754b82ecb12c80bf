/*
 * A single Robolectric test starts MainActivity as a Capacitor BridgeActivity with a WebView
 * package set and service-worker request resolution turned off, then follows a call from the web
 * layer to a native launch. It checks that the Hub plugin is registered, that the app URL is
 * loaded and its page calls Capacitor.Plugins.Hub.open(), and that a bridge message for Hub.open
 * starts ConnectedHubActivity and answers the JavaScript callback with success.
 */
package com.lorrivik.simsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startsTheBridgeAndOpensTheHubFromTheWebLayer() throws Exception {
        // The host's part: Robolectric has no WebView package and no service-worker support.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // config is private to BridgeActivity, so it is set by reflection after get() builds the
        // activity but before setup() runs onCreate, where the bridge is built from it.
        Field config = BridgeActivity.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(activity, new CapConfig.Builder(activity).setResolveServiceWorkerRequests(false).create());
        controller.setup();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("Hub"));
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getAppUrl(), url);
        // The WebView asks for the root path of the app's URL.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get(url + "/"));
        assertTrue(read(page.getData()).contains("Capacitor.Plugins.Hub.open()"));

        // Capacitor's message handler is the object exposed to JavaScript as androidBridge;
        // posting to it imitates the page calling Hub.open with callback 7 and no options.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"Hub\",\"methodName\":\"open\",\"options\":{}}");
        // The plugin call may finish off the main thread, so the loop idles the main looper and
        // sleeps until an activity starts or 5 s pass.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(ConnectedHubActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The bridge answers by evaluating JavaScript, so the latest script must carry callback 7
        // with success true.
        String reply = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("\"callbackId\":\"7\"") && reply.contains("\"success\":true"));
    }

    private static WebResourceRequest get(String url) {
        // A main-frame GET that accepts HTML, the shape of a page-load request; the remaining
        // methods return fixed values.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/html"); }
        };
    }

    private static String read(InputStream data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole stream and decodes it as UTF-8.
        data.transferTo(out);
        return out.toString("UTF-8");
    }
}
