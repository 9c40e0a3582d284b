/*
 * Launches MainActivity under Robolectric and prints what startup did: the service it started, the
 * class registered as NativeBridge on its WebView, the URL the WebView loaded with that page's
 * title, and the JavaScript evaluated afterwards.
 */
package com.selvevel.app;

import static com.selvevel.app.AppHost.get;
import static com.selvevel.app.AppHost.launch;
import static com.selvevel.app.AppHost.runUntil;
import static com.selvevel.app.AppHost.webView;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The start command (see README): Robolectric, as the app's host, launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(webView(activity));
        System.out.println("Service started: " + shadowOf(activity).getNextStartedService().getComponent().getClassName());
        System.out.println("NativeBridge registered: " + web.getJavascriptInterface("NativeBridge").getClass().getName());

        // The page URL is read only after this wait; the evaluated script is awaited separately
        // below, after the URL.
        runUntil(() -> web.getLastLoadedUrl() != null);
        System.out.println("Page URL loaded: " + web.getLastLoadedUrl());
        // The pattern matches a title on one line only, and a page without one prints "(none)".
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(get(web.getLastLoadedUrl()));
        System.out.println("Page title: " + (title.find() ? title.group(1) : "(none)"));
        runUntil(() -> web.getLastEvaluatedJavascript() != null);
        System.out.println("Then evaluated: " + web.getLastEvaluatedJavascript());
    }
}
