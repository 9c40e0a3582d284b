/*
 * Checks startup when Python cannot import the app's module. The test points python.path at an
 * empty temporary folder, serves the vendor endpoints on port 443, and launches the activity. It
 * then requires a fallback page with a restart button, and exactly one crash report giving the
 * error and two retries.
 */
package com.selvevel.app;

import static com.selvevel.app.AppHost.launch;
import static com.selvevel.app.AppHost.runUntil;
import static com.selvevel.app.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;

import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {

    @Test
    public void pythonFailingTwiceIsReportedAndShowsFallbackPage() throws Exception {
        // This test's JVM starts Python on a folder without the app's module.
        System.setProperty("python.path", Files.createTempDirectory("no-modules").toString());
        VendorServer vendor = new VendorServer("4.11.0").start(443);
        try {
            long started = System.currentTimeMillis();
            ShadowWebView web = shadowOf(webView(launch().get()));

            runUntil(() -> web.getLastLoadData() != null);
            // The clock starts before launch, so this only proves at least 2 s passed, as a retry
            // after the first failure needs.
            assertTrue("a retry 2 s after the first failure", System.currentTimeMillis() - started >= 2000);
            // The WebView holds the page as Base64, so it is decoded before the text checks.
            String page = new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT));
            assertTrue(page.contains("Startup Issue Detected"));
            assertTrue(page.contains("Restart App"));

            runUntil(() -> !vendor.reports.isEmpty());
            // This pause lets a second report arrive, so the count of exactly one means something.
            Thread.sleep(500);
            assertEquals(1, vendor.reports.size());
            JSONObject report = new JSONObject(vendor.reports.get(0));
            assertEquals("python_start_failure", report.getString("type"));
            assertEquals(2, report.getInt("retries"));
            assertEquals("ModuleNotFoundError: No module named 'start_server'", report.getString("error"));
        } finally {
            // The server is stopped in finally, so port 443 is freed even when an assertion fails.
            vendor.stop();
        }
    }
}
