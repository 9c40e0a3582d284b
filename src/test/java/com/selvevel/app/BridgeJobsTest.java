package com.selvevel.app;

import static com.selvevel.app.AppHost.bridge;
import static com.selvevel.app.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    @Test
    public void speakQueuesTextOnceEngineIsReadyAndStopStops() {
        ScanBridge bridge = bridge(launch().get());
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());

        bridge.speak("before ready");
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.speak("");
        assertNull(tts.getLastSpokenText());
        bridge.speak("Two trouble codes found");
        bridge.speak("Scan complete");
        assertEquals(java.util.List.of("Two trouble codes found", "Scan complete"), tts.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        assertEquals(Locale.US, tts.getCurrentLanguage());

        bridge.stopSpeaking();
        assertTrue(tts.isStopped());
    }

    @Test
    public void closeAppFinishesAndRemovesTask() {
        MainActivity activity = launch().get();
        bridge(activity).closeApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDownloadJsonAndProgress() throws Exception {
        ScanBridge bridge = bridge(launch().get());
        JSONObject r = new JSONObject(bridge.downloadAndInstallUpdate("https://appvendor.example/a\"b.apk"));
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getBoolean("use_python_download"));
        assertEquals("https://appvendor.example/a'b.apk", r.getString("url"));
        assertFalse(new JSONObject(bridge.getDownloadProgress()).getBoolean("active"));
    }

    @Test
    public void installApkCommitsInstallerSession() throws Exception {
        MainActivity activity = launch().get();
        ScanBridge bridge = bridge(activity);
        shadowOf(activity).clearNextStartedActivities();
        assertEquals("APK file not found",
            new JSONObject(bridge.installApkFromPath("/no/such.apk")).getString("error"));

        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        JSONObject r = new JSONObject(bridge.installApkFromPath(apk.getPath()));
        assertEquals("Install prompt should appear", r.getString("message"));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        shadowOf(installer).setSessionSucceeds(session);   // the system answers the commit
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getAction().endsWith(".INSTALL_COMPLETE"));
    }

    /** A host whose installer can't make a session. */
    @Implements(PackageInstaller.class)
    public static class NoInstallerSessions extends ShadowPackageInstaller {
        @Implementation
        @Override
        protected int createSession(PackageInstaller.SessionParams params) throws IOException {
            throw new IOException("No space for an installer session");
        }
    }

    @Test
    @Config(shadows = NoInstallerSessions.class)
    public void installApkFallsBackToViewIntentWithFileProviderUri() throws Exception {
        MainActivity activity = launch().get();
        shadowOf(activity).clearNextStartedActivities();
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});

        JSONObject r = new JSONObject(bridge(activity).installApkFromPath(apk.getPath()));
        assertEquals("Installer launched", r.getString("message"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.selvevel.app.fileprovider/cache/update.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openInBrowserStartsViewIntentInNewTask() {
        MainActivity activity = launch().get();
        shadowOf(activity).clearNextStartedActivities();
        bridge(activity).openInBrowser("https://appvendor.example/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://appvendor.example/help", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        bridge(activity).openInBrowser(null);   // logged, not thrown
    }

    @Test
    public void checkForUpdatesAsksVendorServer() throws Exception {
        ScanBridge bridge = bridge(launch().get());
        JSONObject offline = new JSONObject(bridge.checkForUpdates());
        assertFalse(offline.getBoolean("update_available"));
        assertEquals("4.11.0", offline.getString("latest_version"));

        VendorServer vendor = new VendorServer("4.12.0").start(443);
        try {
            JSONObject r = new JSONObject(bridge.checkForUpdates());
            assertTrue(r.getBoolean("update_available"));
            assertEquals("4.12.0", r.getString("latest_version"));
            assertEquals("4.11.0", r.getString("current_version"));
            assertEquals("https://appvendor.example/downloads/SelveVel.apk", r.getString("download_url"));
        } finally {
            vendor.stop();
        }
        vendor = new VendorServer("4.11.0").start(443);
        try {
            assertFalse(new JSONObject(bridge.checkForUpdates()).getBoolean("update_available"));
        } finally {
            vendor.stop();
        }
    }
}
