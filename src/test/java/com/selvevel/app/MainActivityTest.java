package com.selvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper, as Android would, until the condition holds (fails after 30 s). */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }


    @Test
    public void launchStartsServiceAndServerThenLoadsPageWithBluetoothOverride() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);

        assertTrue(web.getJavascriptInterface("NativeBridge") instanceof ScanBridge);

        // Android starts the service MainActivity asked for; it goes to the foreground.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        assertEquals(DiagnosticService.class.getName(), serviceIntent.getComponent().getClassName());
        ServiceController<DiagnosticService> service =
            Robolectric.buildService(DiagnosticService.class, serviceIntent).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("diagnostics", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("open_section"));

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(activity).getNextStartedActivity().getAction());

        runUntil(() -> web.getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:8085", web.getLastLoadedUrl());
        assertTrue(get("http://127.0.0.1:8085/").contains("function switchSection"));
        JSONObject devices = new JSONObject(get("http://127.0.0.1:8085/api/devices"));
        assertTrue(devices.getBoolean("success"));
        assertEquals(0, devices.getJSONArray("simulators").length());

        runUntil(() -> web.getLastEvaluatedJavascript() != null);
        assertEquals("if(typeof refreshDevices==='function')refreshDevices();", web.getLastEvaluatedJavascript());
    }
}
