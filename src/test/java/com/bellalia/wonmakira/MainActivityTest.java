/*
 * Launches MainActivity under Robolectric from the package's launcher intent, then calls the
 * WmkNav plugin with the JSON messages a web page posts to the WebView's androidBridge interface.
 * Each test checks the JavaScript reply and the window, vibrator or picture-in-picture state that
 * results. Every test gets a fresh activity from the @Before method; call posts a message and idle
 * drains the loopers until the reply is evaluated. PiP tests must call supportPip first, because
 * without that feature the plugin answers pip and ok as false.
 */
package com.bellalia.wonmakira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and drives WmkNav with the messages Capacitor's JS bridge posts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Intent launch;
    /**
     * Kept so tests can drive later lifecycle steps such as pause, userLeaving and stop on the
     * same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.0.0";
        // Registered before setup so a WebView package is already in place when the activity
        // builds its bridge and WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Resolves the manifest's launcher entry; the first test checks that it targets
        // MainActivity.
        launch = pm.getLaunchIntentForPackage("com.bellalia.wonmakira");
        // setup runs create, start, resume and visible, so the bridge and plugins exist before any
        // test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a web app's call to WmkNav and returns what the bridge then evaluates in the WebView. */
    private String call(String method, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The callbackId is set to the method name, so the evaluated reply carries that name and
        // consecutive calls are told apart.
        bridge.postMessage("{\"callbackId\":\"" + method + "\",\"pluginId\":\"WmkNav\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return idle();
    }

    /** Runs the plugin thread's and the main thread's queues twice, since each posts to the other. */
    private String idle() {
        for (int pass = 0; pass < 2; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        // Only the most recent script is kept, so the reply must be the last thing evaluated when
        // the caller checks it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void supportPip() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    }

    private boolean autoEnter() {
        // Reads the auto-enter flag from the PictureInPictureParams the plugin builds, rather than
        // inferring it from the activity's mode.
        return ((WmkNavPlugin) activity.getBridge().getPlugin("WmkNav").getInstance()).pipParams().isAutoEnterEnabled();
    }

    private long[] vibrated(String options) {
        assertTrue(call("vibrate", options).contains("\"success\":true"));
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        // The shadow keeps the last pattern played, so each call in one test reads its own result.
        return shadowOf(vibrator).getPattern();
    }

    @Test
    public void launcherStartsBridgeWithWmkNavOnTheAppPage() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(activity.getBridge().getPlugin("WmkNav"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void keepAwakeIsOnWithoutOptionAndOffClearsIt() {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue(call("keepAwake", "{}").contains("\"success\":true"));
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        // An explicit false clears the flag, while an empty options object turns it on, as the
        // previous assertion shows.
        assertTrue(call("keepAwake", "{\"on\":false}").contains("\"success\":true"));
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void setNavigatingTurnsAutoEnterOnAndOff() {
        supportPip();
        assertTrue(call("setNavigating", "{\"active\":true}").contains("\"data\":{\"pip\":true}"));
        assertTrue(autoEnter());
        assertTrue(call("setNavigating", "{\"active\":false}").contains("\"data\":{\"pip\":true}"));
        assertFalse(autoEnter());
    }

    @Test
    public void enterPipEntersPictureInPicture() {
        supportPip();
        assertTrue(call("enterPip", "{}").contains("\"data\":{\"ok\":true}"));
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void withoutPipFeatureNeitherCallOffersPip() {
        assertTrue(call("setNavigating", "{\"active\":true}").contains("\"data\":{\"pip\":false}"));
        assertTrue(call("enterPip", "{}").contains("\"data\":{\"ok\":false}"));
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test
    public void vibratePlaysClampedPatternAfterLeadingDelay() {
        // Traces as follows: a zero delay is prepended, 300 stays, 5000 is capped at 2000, and -5
        // is raised to 0.
        assertArrayEquals(new long[]{0, 300, 2000, 0}, vibrated("{\"pattern\":[300,5000,-5]}"));
    }

    @Test
    public void vibratePlaysOneDurationOr200Ms() {
        assertArrayEquals(new long[]{0, 200}, vibrated("{}"));
        assertArrayEquals(new long[]{0, 450}, vibrated("{\"pattern\":450}"));
        // A pattern holding no usable number falls back to the same 200 ms as an absent one.
        assertArrayEquals(new long[]{0, 200}, vibrated("{\"pattern\":[\"x\"]}"));
    }

    @Test
    public void leavingWhileNavigatingLeavesPipToTheAutoEnterFlag() {
        supportPip();
        call("setNavigating", "{\"active\":true}");
        // Robolectric makes no PiP change here, so the test can only check that the auto-enter
        // flag is still set.
        controller.pause().userLeaving();
        assertTrue(autoEnter());
        assertFalse(activity.isInPictureInPictureMode()); // API 31+: Android enters, not the activity
    }

    /** Android's call on a PiP change (Robolectric makes none); returns what reaches the WebView. */
    private String pipChanged(boolean inPip) {
        activity.onPictureInPictureModeChanged(inPip, activity.getResources().getConfiguration());
        return idle();
    }

    @Test
    public void pipEventTellsDismissedFromExpanded() {
        call("addListener", "{\"eventName\":\"pip\"}");
        assertTrue(pipChanged(true).contains("\"data\":{\"active\":true,\"closed\":false}"));
        assertTrue(pipChanged(false).contains("\"data\":{\"active\":false,\"closed\":false}"));
        controller.pause().stop();
        // After stop, leaving PiP is reported as closed, which means dismissed. Before stop, the
        // same false change means the window was expanded back to full screen.
        assertTrue(pipChanged(false).contains("\"data\":{\"active\":false,\"closed\":true}"));
    }
}
