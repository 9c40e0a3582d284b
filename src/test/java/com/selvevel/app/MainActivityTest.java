package com.selvevel.app;

import static com.selvevel.app.AppHost.get;
import static com.selvevel.app.AppHost.launch;
import static com.selvevel.app.AppHost.runUntil;
import static com.selvevel.app.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String REFRESH = "if(typeof refreshDevices==='function')refreshDevices();";

    /** The notification DiagnosticService shows once Android has started it for MainActivity. */
    private static Notification startedServiceNotification(MainActivity activity) {
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        assertEquals(DiagnosticService.class.getName(), serviceIntent.getComponent().getClassName());
        DiagnosticService service = Robolectric.buildService(DiagnosticService.class, serviceIntent)
            .create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void launchStartsServiceAndServerThenLoadsPageWithBluetoothOverride() throws Exception {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(webView(activity));

        assertTrue(web.getJavascriptInterface("NativeBridge") instanceof ScanBridge);
        assertNotNull(startedServiceNotification(activity));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("android.permission.POST_NOTIFICATIONS",
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(activity).getNextStartedActivity().getAction());

        runUntil(() -> web.getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:8085", web.getLastLoadedUrl());
        assertTrue(get("http://127.0.0.1:8085/").contains("function switchSection"));
        JSONObject devices = new JSONObject(get("http://127.0.0.1:8085/api/devices"));
        assertTrue(devices.getBoolean("success"));
        assertEquals(0, devices.getJSONArray("devices").length());

        runUntil(() -> REFRESH.equals(web.getLastEvaluatedJavascript()));
    }

    @Test
    public void finishedPageGetsBridgeScriptOrBluetoothOverrideByOrigin() throws Exception {
        WebView webView = webView(launch().get());
        ShadowWebView web = shadowOf(webView);
        WebViewClient client = web.getWebViewClient();

        client.onPageFinished(webView, "file:///android_asset/offline.html");
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/bridge.js")), StandardCharsets.UTF_8),
            web.getLastEvaluatedJavascript());

        client.onPageFinished(webView, "http://127.0.0.1:8085/");
        assertTrue(web.getLastEvaluatedJavascript().contains("NativeBridge.listBluetoothDevices()"));
    }

    @Test
    public void failedLocalPageReloadsServerRootThreeSecondsLater() throws Exception {
        WebView webView = webView(launch().get());
        ShadowWebView web = shadowOf(webView);
        runUntil(() -> REFRESH.equals(web.getLastEvaluatedJavascript()));   // the launch's own loads are done
        webView.loadUrl("about:blank");

        web.getWebViewClient().onReceivedError(webView, -2, "unreachable", "https://appvendor.example/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("about:blank", web.getLastLoadedUrl());

        web.getWebViewClient().onReceivedError(webView, -6, "refused", "http://127.0.0.1:8085/api/devices");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("about:blank", web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("http://127.0.0.1:8085", web.getLastLoadedUrl());
    }

    @Test
    public void bluetoothPermissionAnswerAndNotificationTapReachThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(webView(activity));
        String[] bt = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(bt), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        webView(activity).evaluateJavascript("before", null);
        activity.onRequestPermissionsResult(1001, bt, new int[]{granted, denied});
        assertEquals("before", web.getLastEvaluatedJavascript());
        activity.onRequestPermissionsResult(1001, bt, new int[]{granted, granted});
        assertEquals(REFRESH, web.getLastEvaluatedJavascript());

        Intent tap = shadowOf(startedServiceNotification(activity).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertEquals("if(typeof switchSection==='function')switchSection(\"diagnostics\");",
            web.getLastEvaluatedJavascript());
    }

    @Test
    public void backWalksWebViewHistoryThenLeaves() {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(webView(activity));

        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void evaluateJsRunsScriptOnUiThread() throws Exception {
        MainActivity activity = launch().get();
        Thread caller = new Thread(() -> activity.evaluateJs("switchSection('live')"));
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("switchSection('live')", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void destroyShutsDownSpeechReleasesWakeLockAndStopsService() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        ShadowWebView web = shadowOf(webView(activity));

        controller.pause().stop().destroy();

        assertTrue(((ShadowTextToSpeech) org.robolectric.shadow.api.Shadow.extract(
            ShadowTextToSpeech.getLastTextToSpeechInstance())).isShutdown());
        assertFalse(wakeLock.isHeld());
        assertEquals(DiagnosticService.class.getName(),
            shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(web.wasDestroyCalled());
    }
}
