/*
 * Hosts a full-screen WebView whose interface is served by an embedded Python HTTP server on local
 * port 8085, started through Chaquopy on a background thread. onCreate sets the window flags,
 * starts the diagnostic foreground service, takes a wake lock, asks for Bluetooth and notification
 * permissions, configures the WebView with its NativeBridge JavaScript interface, and then
 * launches the server. After the server starts, the page is loaded with a delay, and a script is
 * injected that falls back to paired Bluetooth adapters when the server lists no devices. Pages
 * loaded from file URLs get bridge.js from assets instead. onDestroy shuts down the bridge, wake
 * lock, service and WebView in turn.
 */
package com.selvevel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {
    private static final String TAG = "SelveVel";
    private static final int SERVER_PORT = 8085;
    private WebView webView;
    private ScanBridge scanBridge;
    /**
     * Written from the PythonServerInit thread: set true once start_api_server returns and false
     * after any exception during startup.
     */
    private boolean pythonServerStarted = false;
    /**
     * Matched in onRequestPermissionsResult; the notification request uses 1002 instead, and only
     * super sees that result.
     */
    private static final int BT_PERMISSION_REQUEST = 1001;

    /**
     * Counts total attempts, not extra ones: after each failure retryCount is incremented and
     * another attempt runs only while it stays below this value. With 2, the first failure gives 1
     * < 2, so one retry runs; the second failure gives 2, so the failure path runs.
     */
    private static final int MAX_RETRIES = 2;
    private int retryCount = 0;
    /**
     * Stays null if no PowerManager is returned or acquisition throws, which is why onDestroy
     * checks for null and isHeld before releasing.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView further down, because window features cannot be requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Keep screen on during the diagnostic session
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Start foreground service
        startForegroundNotification();
        // Wake lock — keeps the CPU running during OBD sessions
        acquireWakeLock();

        // Request Bluetooth permissions on Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later these are runtime permissions; the request is made only if
            // either one is missing. The answer arrives later in onRequestPermissionsResult, so
            // WebView setup continues without waiting.
            String[] btPerms = {
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN"
            };
            boolean needBt = false;
            for (String p : btPerms) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    needBt = true;
                    break;
                }
            }
            if (needBt) {
                requestPermissions(btPerms, BT_PERMISSION_REQUEST);
            }
        }

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1002);
            }
        }

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // No-cache mode plus clearCache makes each launch fetch pages afresh from the Python
        // server rather than reuse a copy from an earlier run.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();

        scanBridge = new ScanBridge(this);
        // Exposed to pages as window.NativeBridge; the injected override calls
        // NativeBridge.listBluetoothDevices and the fallback page calls NativeBridge.restartApp,
        // so this name must match those scripts.
        webView.addJavascriptInterface(scanBridge, "NativeBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url != null && url.startsWith("file:///")) {
                    injectBridgeScript();
                } else if (url != null && url.contains("127.0.0.1")) {
                    // Python-served content loaded — inject Bluetooth override
                    injectBluetoothOverride();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e(TAG, "WebView error: " + description + " for URL: " + failingUrl);
                // Only failures against the local server trigger a reload. Each failed reload
                // reports another error and schedules another load, so this repeats every 3
                // seconds until the server answers.
                if (failingUrl != null && (failingUrl.contains("localhost") || failingUrl.contains("127.0.0.1"))) {
                    Log.w(TAG, "Python server not ready yet, retrying in 3 seconds...");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        view.loadUrl("http://127.0.0.1:" + SERVER_PORT);
                    }, 3000);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d(TAG, "JS: " + msg.message() + " (line " + msg.lineNumber() + ")");
                return true;
            }
        });

        // Request battery optimization exemption
        requestBatteryExemption();

        // Start Python API server in background thread (with retry)
        startPythonServer();
    }

    /**
     * Start the Python API server.
     * After success: waits, loads WebView from Python server, injects Bluetooth override.
     * On failure: tries up to MAX_RETRIES times in total with a 2-second delay between attempts,
     * then reports the failure and shows a fallback page.
     */
    private void startPythonServer() {
        // Python startup and the server call run off the main thread; everything that touches the
        // WebView is posted back to the main Looper, since WebView calls must happen on the UI
        // thread.
        new Thread(() -> {
            try {
                // The interpreter may be started only once per process, so retries and later calls
                // reuse the one already running.
                if (!Python.isStarted()) {
                    Python.start(new AndroidPlatform(this));
                }
                Python py = Python.getInstance();
                PyObject start_server = py.getModule("start_server");
                // Calls start_api_server(8085) in the Python module start_server. toInt converts
                // the result, so a return value that is not an integer throws here and is handled
                // like any other startup failure.
                PyObject result = start_server.callAttr("start_api_server", SERVER_PORT);
                int port = result.toInt();
                Log.i(TAG, "Python API server started on port " + port);
                pythonServerStarted = true;

                // Wait for server to fully initialize, then load WebView
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Log.i(TAG, "Loading WebView from Python server...");
                    webView.loadUrl("http://127.0.0.1:" + SERVER_PORT);
                    // Inject Bluetooth override after page loads
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Log.i(TAG, "Injecting Bluetooth override (delayed)...");
                        injectBluetoothOverride();
                        // Trigger device refresh AFTER override is injected
                        webView.evaluateJavascript(
                            "if(typeof refreshDevices==='function')refreshDevices();", null);
                    }, 3000);
                }, 5000);  // 5s initial wait for Python server init

            } catch (Exception e) {
                Log.e(TAG, "Failed to start Python server (attempt " + (retryCount + 1) + "): " + e.getMessage(), e);
                pythonServerStarted = false;

                // Retry path: the worker sleeps 2 s, then posts startPythonServer to the main
                // thread, which starts a fresh PythonServerInit thread. An interrupted sleep is
                // ignored, so the retry still runs.
                retryCount++;
                if (retryCount < MAX_RETRIES) {
                    Log.w(TAG, "Retrying Python server start in 2 seconds... (attempt " + (retryCount + 1) + "/" + MAX_RETRIES + ")");
                    try { Thread.sleep(2000); } catch (InterruptedException ie) {}
                    // Retry from the main thread
                    new Handler(Looper.getMainLooper()).post(() -> startPythonServer());
                } else {
                    Log.e(TAG, "All " + MAX_RETRIES + " retry attempts failed. Reporting and falling back.");

                    // Send crash report to server (all exceptions caught)
                    final String errMsg = e.getMessage();
                    // The report is sent on its own thread so the fallback page is not held up by
                    // connection and read timeouts of up to 5 s each. Any failure while sending is
                    // only logged.
                    new Thread(() -> {
                        try {
                            // The report JSON is built by hand: double quotes in the message become
                            // single quotes, and JSONObject.quote escapes the rest. A null message
                            // is sent as "unknown".
                            String json = "{\"type\":\"python_start_failure\",\"error\":"
                                + JSONObject.quote(errMsg != null ? errMsg.replace("\"", "'") : "unknown")
                                + ",\"retries\":" + MAX_RETRIES
                                + ",\"android_version\":" + Build.VERSION.SDK_INT
                                + ",\"device\":\"" + Build.MANUFACTURER + " " + Build.MODEL
                                + "\",\"app_version\":\"4.4.0\""
                                + ",\"timestamp\":\""
                                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                                + "\"}";
                            // getResponseCode forces the POST to be sent and waits for the reply;
                            // the response body is not read.
                            HttpURLConnection conn = (HttpURLConnection)
                                new URL("https://crash-reports.example/api/errors/android").openConnection();
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setDoOutput(true);
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.getOutputStream().write(json.getBytes("UTF-8"));
                            conn.getResponseCode();
                            conn.disconnect();
                            Log.i(TAG, "Crash report sent to server");
                        } catch (Exception re) {
                            Log.w(TAG, "Could not send crash report: " + re.getMessage());
                        }
                    }).start();

                    // Show fallback message with a restart button
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Inline page shown once all attempts fail. Its button calls
                        // NativeBridge.restartApp, which works because the interface was added
                        // before any page load. The device line shows the manufacturer, model and
                        // SDK level from Build.
                        String html = "<!DOCTYPE html><html><head>"
                            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                            + "<style>body{background:#0a0a1a;color:#e0e0e0;font-family:sans-serif;"
                            + "text-align:center;padding:40px 20px;}"
                            + "h1{color:#ff5252;font-size:1.5rem;}"
                            + "p{color:#aaa;line-height:1.6;max-width:400px;margin:12px auto;}"
                            + ".ok{color:#00e676;font-weight:bold;margin-top:24px;}"
                            + "button{background:#4fc3f7;color:#0a0a1a;border:none;padding:14px 28px;"
                            + "border-radius:8px;font-size:1rem;font-weight:bold;margin-top:20px;cursor:pointer;}"
                            + "</style></head><body>"
                            + "<h1>Startup Issue Detected</h1>"
                            + "<p>SelveVel encountered an issue starting up on your device.</p>"
                            + "<p class='ok'>This issue has been automatically reported to our team "
                            + "and a fix will be worked on shortly.</p>"
                            + "<p>You can try restarting the app. If the issue persists, an update will be available soon.</p>"
                            + "<button onclick='NativeBridge.restartApp()'>Restart App</button>"
                            + "<p style='color:#666;font-size:0.8rem;margin-top:30px;'>"
                            + "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                            + " | Android " + Build.VERSION.SDK_INT
                            + "</p></body></html>";
                        // Base64 encoding spares the markup from percent-encoding; without it,
                        // characters such as the '#' in the colour values could end the data
                        // early.
                        webView.loadData(
                            Base64.encodeToString(html.getBytes(), Base64.NO_PADDING),
                            "text/html", "base64");
                    });
                }
            }
        }, "PythonServerInit").start();
    }

    /**
     * Load the Python ELM327 module.
     */
    private void provideElmBridgeToPython() {
        // Importing core.elm327_android runs that module's import-time code; any failure,
        // including an interpreter that is not yet available, is only logged as a warning.
        try {
            Python py = Python.getInstance();
            py.getModule("core.elm327_android");
            Log.i(TAG, "ElmBridge provided to Python layer");
        } catch (Exception e) {
            Log.w(TAG, "Could not provide ElmBridge to Python: " + e.getMessage());
        }
    }

    /**
     * Inject Bluetooth device filtering into the page loaded from Python server.
     * If the server returns no devices, paired devices are listed through the
     * native bridge and only those whose names match OBD-II adapter keywords are shown.
     */
    private void injectBluetoothOverride() {
        // Wraps window.api once per page. For /api/devices the server's own result is returned if
        // it holds at least one device. Otherwise paired devices come from NativeBridge and are
        // kept only when the upper-cased name contains a keyword from a fixed list. For example,
        // "OBDII" is kept with port and bt_address set to its address, while "Headphones" is
        // dropped. If window.api does not exist yet, the first call throws inside its try and the
        // native list is used. All other paths go to the original api.
        String js =
            "(function() {" +
            "  if (window._btOverrideInjected) return;" +
            "  window._btOverrideInjected = true;" +
            "  console.log('SelveVel: Bluetooth override injected');" +
            "  var _origFetch = window.fetch;" +
            "  var _origApi = window.api;" +
            "  window.api = async function(method, path, body) {" +
            "    if (path === '/api/devices') {" +
            "      try {" +
            "        var serverResult = await _origApi(method, path, body);" +
            "        if (serverResult && serverResult.devices && serverResult.devices.length > 0) {" +
            "          return serverResult;" +
            "        }" +
            "      } catch(e) {}" +
            "      try {" +
            "        var devJson = NativeBridge.listBluetoothDevices();" +
            "        var devArr = JSON.parse(devJson);" +
            "        var OBD_KW = ['OBD','ELM','OBDLINK','VEEPEAK','BAFX','KONNWEI','SCAN','VGATE','VLINK','THINKCAR','LAUNCH','AUTEL','BLUEDRIVER','FIXD','XTOOL','TOPDON'];" +
            "        var devices = [];" +
            "        for (var i = 0; i < devArr.length; i++) {" +
            "          var d = devArr[i];" +
            "          var name = d.name || '';" +
            "          var isObd = false;" +
            "          for (var k = 0; k < OBD_KW.length; k++) {" +
            "            if (name.toUpperCase().indexOf(OBD_KW[k]) >= 0) { isObd = true; break; }" +
            "          }" +
            "          if (isObd) {" +
            "            devices.push({port: d.address, name: name, description: name, type: 'bluetooth', bt_address: d.address, is_obd: true, is_incoming: false});" +
            "          }" +
            "        }" +
            "        return {success: true, devices: devices, simulators: []};" +
            "      } catch(e2) {" +
            "        console.warn('BT device list error: ' + e2.message);" +
            "        return {success: true, devices: [], simulators: []};" +
            "      }" +
            "    }" +
            "    return _origApi(method, path, body);" +
            "  };" +
            "  console.log('SelveVel: Bluetooth override ready');" +
            "  if (typeof refreshDevices === 'function') { setTimeout(refreshDevices, 500); }" +
            "})();";

        // Both callers, onPageFinished and the main-looper handler, already run on the UI thread
        // that evaluateJavascript requires.
        webView.evaluateJavascript(js, null);
        Log.i(TAG, "Bluetooth override injected (Python server mode)");
    }

    /**
     * Reads the whole asset in 8 KB chunks before decoding it as UTF-8 once, so a multi-byte
     * character split across two chunks still decodes correctly. Any failure falls back to the
     * inline stub.
     */
    private void injectBridgeScript() {
        try {
            InputStream is = getAssets().open("bridge.js");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            is.close();
            String bridgeJs = new String(baos.toByteArray(), "UTF-8");
            webView.evaluateJavascript(bridgeJs, null);
            Log.i(TAG, "Bridge script injected successfully (fallback mode)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to inject bridge.js: " + e.getMessage());
            injectBridgeInline();
        }
    }

    private void injectBridgeInline() {
        String js = "(function() { if (window._bridgeInjected) return; "
            + "window._bridgeInjected = true; "
            + "console.log('SelveVel Native Bridge active (inline fallback)'); "
            + "})();";
        webView.evaluateJavascript(js, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Counts as granted only if no entry in grantResults is a denial. A grant re-runs
        // refreshDevices, because any earlier scan ran before the permissions existed.
        if (requestCode == BT_PERMISSION_REQUEST) {
            boolean granted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
            }
            if (granted) {
                Log.i(TAG, "Bluetooth permissions granted — refreshing devices");
                // Re-trigger device scan now that permissions are granted
                webView.evaluateJavascript(
                    "if(typeof refreshDevices==='function')refreshDevices();", null);
            } else {
                Log.w(TAG, "Bluetooth permissions denied by user");
            }
        }
    }

    /**
     * Start the foreground service that shows a persistent notification.
     */
    private void startForegroundNotification() {
        try {
            Intent serviceIntent = new Intent(this, DiagnosticService.class);
            // API 26 and later require startForegroundService for starting a service that will run
            // in the foreground; older versions use startService. A failure is logged and startup
            // continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            Log.i(TAG, "Foreground diagnostic service started");
        } catch (Exception e) {
            Log.w(TAG, "Could not start foreground service: " + e.getMessage());
        }
    }

    /**
     * Acquire a partial wake lock — keeps CPU running (OBD polling continues)
     * but allows screen to sleep.
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "SelveVel::DiagWakeLock"
                );
                // 60 * 60 * 1000L = 3,600,000 ms, so the lock releases itself after one hour even
                // if onDestroy never runs.
                wakeLock.acquire(60 * 60 * 1000L);  // 1 hour max
                Log.i(TAG, "Wake lock acquired (1 hour timeout)");
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not acquire wake lock: " + e.getMessage());
        }
    }

    /**
     * Request battery optimization exemption so Android doesn't kill
     * the app during long background OBD logging sessions.
     */
    private void requestBatteryExemption() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Prompts only when the app is not already exempt; the system dialog opens on top of
            // this activity while onCreate is still running.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                Log.i(TAG, "Requested battery optimization exemption");
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not request battery exemption: " + e.getMessage());
        }
    }

    /**
     * Handle notification tap — navigate WebView to the requested section
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see the notification's extras. For
        // example, an open_section of "live" produces switchSection("live").
        setIntent(intent);
        String section = intent.getStringExtra("open_section");
        if (section != null && webView != null) {
            Log.i(TAG, "Notification tap — navigating to section: " + section);
            // Quote the section as a JS string literal so it cannot break out of the call
            webView.evaluateJavascript(
                "if(typeof switchSection==='function')switchSection(" + JSONObject.quote(section) + ");", null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; the history was cleared at startup, so it holds
        // only pages loaded in this session.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Execute JavaScript in the WebView on the UI thread
     */
    public void evaluateJs(String script) {
        // Callable from any thread; the script is handed to the UI thread. Calls made before
        // onCreate has created the WebView are dropped.
        if (webView != null) {
            runOnUiThread(() -> webView.evaluateJavascript(script, null));
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the bridge is shut down, the wake lock is released if still held, the
        // service is stopped, and the WebView is destroyed last.
        super.onDestroy();
        // Shut down the bridge
        if (scanBridge != null) {
            scanBridge.shutdown();
        }
        // Release the wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.i(TAG, "Wake lock released");
        }
        // Stop the foreground service
        try {
            Intent stopIntent = new Intent(this, DiagnosticService.class);
            stopService(stopIntent);
        } catch (Exception e) {
            Log.w(TAG, "Could not stop diagnostic service: " + e.getMessage());
        }
        if (webView != null) {
            webView.destroy();
        }
    }
}
