/*
 * Runs MainActivity under Robolectric and drives its Capacitor plugins the way the page's
 * JavaScript would. Each test calls start(), or lets call() start the activity the first time it
 * is needed. call() then posts a JSON message into the WebView's "androidBridge" interface and
 * waits for the matching "window.Capacitor.fromNative(...)" reply. data() and errorCode() split
 * that reply into its success or failure parts. The controller field is shared with subclasses, so
 * they can destroy and recreate the activity themselves; stop() tears down whatever activity is
 * left.
 */
package com.briririo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;

/** Starts MainActivity and calls its plugins the way the web page does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    /**
     * Stays null until start() runs, and subclasses may replace it to start the activity in other
     * ways.
     */
    protected ActivityController<MainActivity> controller;
    /**
     * JUnit makes a new instance for each test, so callback ids start again at "cb1" in every
     * test.
     */
    private int nextCallback = 1;

    @Before
    public void giveTheDeviceAWebView() {
        // A device has a WebView package, and Capacitor reads its version at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @After
    public void stop() {
        // Tests that never start an activity leave the controller null, so there is nothing to
        // tear down.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    /** Posts one call as the page's JavaScript does and returns the object handed to fromNative. */
    protected JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        if (controller == null) start();
        // A unique id such as "cb3" lets the loop below ignore replies that belong to earlier
        // calls.
        String callbackId = "cb" + nextCallback++;
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", method).put("options", options);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        String prefix = "window.Capacitor.fromNative(";
        // Plugin work may finish on other threads, so the loop keeps running the main looper and
        // sleeping until a reply shows up or 15 seconds pass.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recently evaluated script is inspected on each pass.
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // The slice drops the prefix and the closing parenthesis, so
                // "window.Capacitor.fromNative({...})" yields "{...}".
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to " + pluginId + "." + method);
    }

    protected static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // A successful reply without a data object comes back as an empty object, so callers can
        // read fields without null checks.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    protected static String errorCode(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), !answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    protected static int freePort() throws Exception {
        // Binding port 0 makes the OS pick a free port, which is closed again before it is
        // returned, so tests can then listen on it or find nothing there.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
