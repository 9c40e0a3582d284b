/*
 * Connects a WebView's JavaScript to native Android features: speech output, closing or recreating
 * the activity, APK installation, update checks, opening a browser, and an OBD adapter driven
 * through ElmBridge. Adapter work is submitted to one single-thread executor, so those tasks run
 * one at a time in submission order. Meanwhile the calling JavaScript thread blocks on the
 * returned Future for a bounded time, while the connection and status queries read ElmBridge
 * directly without queuing. Results go back to JavaScript as JSON strings, built with org.json or,
 * on error paths, assembled by hand with escapeJson. Speech works only after the engine's init
 * callback sets ttsReady, and shutdown releases the engine, the adapter and the executor.
 */
package com.selvevel.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Android bridge exposed to the WebView via @JavascriptInterface.
 *
 * Most scan operations run on a single background executor and return JSON strings.
 */
public class ScanBridge {
    private static final String TAG = "ScanBridge";
    /**
     * Default wait for one queued adapter task; scanFullScan doubles it to 60 seconds and
     * scanDisconnect uses its own 5 seconds.
     */
    private static final int OPERATION_TIMEOUT = 30; // seconds

    private final Activity activity;
    private final ElmBridge elm;
    /**
     * A single worker thread serializes every queued ElmBridge call, so two JavaScript requests
     * never talk to the adapter at the same time; a request that arrives during a long scan waits
     * its turn.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextToSpeech tts;
    /**
     * Stays false until the engine reports SUCCESS, and stays false for good if initialization
     * fails, which turns speak into a silent no-op.
     */
    private boolean ttsReady = false;
    private String pendingUpdateUrl = null;
    private long activeDownloadId = -1;
    private BroadcastReceiver downloadReceiver = null;

    public ScanBridge(Activity activity) {
        this.activity = activity;
        this.elm = new ElmBridge();

        // Engine setup is asynchronous: the callback runs later, and only then are language, rate
        // and pitch applied and speech enabled.
        tts = new TextToSpeech(activity, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.US);
                tts.setSpeechRate(0.95f);
                tts.setPitch(0.85f);
                ttsReady = true;
                Log.i(TAG, "TTS ready");
            } else {
                Log.e(TAG, "TTS init failed: " + status);
            }
        });
    }

    /**
     * Speaks the given text with Android's native TextToSpeech engine,
     * queued after any speech already in progress.
     */
    @JavascriptInterface
    public void speak(String text) {
        // Text sent before the engine is ready, after shutdown has cleared tts, or that is null or
        // empty is dropped rather than queued.
        if (ttsReady && tts != null && text != null && !text.isEmpty()) {
            // QUEUE_ADD appends to the current utterance instead of cutting it off; the time-based
            // id gives each request its own utterance id.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "selvevel_" + System.currentTimeMillis());
        }
    }

    /** Stop any pending speech */
    @JavascriptInterface
    public void stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * Order matters: stopping and then nulling tts makes later speak and stopSpeaking calls
     * no-ops, and shutdownNow interrupts any adapter task still running on the executor.
     */
    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        elm.disconnect();
        executor.shutdownNow();
    }

    /**
     * Close/exit the app completely and remove its task.
     */
    @JavascriptInterface
    public void closeApp() {
        // Bridge methods are invoked off the UI thread, so activity lifecycle calls are posted to
        // it.
        activity.runOnUiThread(() -> {
            activity.finishAndRemoveTask();
        });
    }

    /**
     * Restart the activity, which starts the Python server again.
     */
    @JavascriptInterface
    public void restartApp() {
        // recreate tears the activity down and builds it again, so any state held only by the
        // current activity instance is lost.
        activity.runOnUiThread(activity::recreate);
    }

    // ═══════════════════════════════════════════════════════
    // APK UPDATE
    // ═══════════════════════════════════════════════════════

    /**
     * Does not download natively; returns JSON telling the caller to
     * download the given URL itself.
     */
    @JavascriptInterface
    public String downloadAndInstallUpdate(String url) {
        // Double quotes are swapped for single quotes so the URL cannot close the JSON string
        // early; a null url throws here before any JSON is returned.
        return "{\"success\":true,\"use_python_download\":true,\"url\":\"" +
               url.replace("\"", "'") + "\"}";
    }

    /**
     * Native download progress is not tracked; always reports inactive.
     */
    @JavascriptInterface
    public String getDownloadProgress() {
        return "{\"active\":false}";
    }

    /**
     * Install an APK from a local file path.
     * Uses a PackageInstaller session to trigger the system app-install dialog.
     *
     * Falls back to ACTION_VIEW if PackageInstaller fails.
     */
    @JavascriptInterface
    public String installApkFromPath(String filePath) {
        // Any failure outside the installer attempt, including a FileProvider error in the
        // fallback, ends in the outer catch and yields a success:false JSON with the escaped
        // message.
        try {
            File apkFile = new File(filePath);
            if (!apkFile.exists()) {
                return "{\"success\":false,\"error\":\"APK file not found\"}";
            }

            // Try PackageInstaller session API
            try {
                PackageInstaller packageInstaller =
                    activity.getPackageManager().getPackageInstaller();

                PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Declaring the full file length up front lets the installer size the session
                // before any bytes are written.
                params.setSize(apkFile.length());

                // Exceptions from creating or opening the session also jump to the ACTION_VIEW
                // fallback below.
                int sessionId = packageInstaller.createSession(params);
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);

                // Write APK into session; a failed write abandons the session
                try (InputStream in = new FileInputStream(apkFile);
                     OutputStream out = session.openWrite("SelveVel_update", 0, apkFile.length())) {
                    // Copies the APK into the session in 64 KB chunks until read returns -1 at end
                    // of file.
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // fsync makes sure the written bytes are persisted before commit hands the
                    // session to the installer.
                    session.fsync(out);
                } catch (Exception e) {
                    // Abandoning releases the half-written session; rethrowing sends control to
                    // the fallback path.
                    session.abandon();
                    throw e;
                }

                // Create commit intent
                Intent commitIntent = new Intent(activity, activity.getClass());
                commitIntent.setAction("com.officialscanfixai.app.INSTALL_COMPLETE");
                // Using sessionId as the request code keeps PendingIntents from separate sessions
                // distinct; FLAG_MUTABLE lets the installer add its status extras to the intent it
                // sends back.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity, sessionId, commitIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                session.commit(pendingIntent.getIntentSender());

                Log.i(TAG, "PackageInstaller session committed, sessionId=" + sessionId);
                // Success here only means the session was committed; whether the user approves and
                // the install finishes is reported later through the commit intent.
                return "{\"success\":true,\"message\":\"Install prompt should appear\"}";

            } catch (Exception installerError) {
                Log.w(TAG, "PackageInstaller failed, falling back to ACTION_VIEW: " +
                      installerError.getMessage());

                // Fallback: ACTION_VIEW with FileProvider URI
                Uri contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile
                );

                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(contentUri,
                    "application/vnd.android.package-archive");
                // The read grant lets the installer app open the content URI, which it could not
                // read otherwise.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(installIntent);

                return "{\"success\":true,\"message\":\"Installer launched\"}";
            }

        } catch (Exception e) {
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    // ═══════════════════════════════════════════════════════
    // OPEN IN BROWSER
    // ═══════════════════════════════════════════════════════

    /**
     * Opens a URL in the Android default browser.
     */
    @JavascriptInterface
    public void openInBrowser(String url) {
        // Returns nothing to JavaScript; a null or unparsable URL, or no app able to handle it, is
        // only logged.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(browserIntent);
        } catch (Exception e) {
            Log.e(TAG, "openInBrowser failed: " + e.getMessage());
        }
    }

    /**
     * Check for APK updates via the update API.
     * On success returns the API response with current_version, latest_version
     * and download_url added; otherwise reports no update available.
     */
    @JavascriptInterface
    public String checkForUpdates() {
        // Runs synchronously on the calling thread rather than on the executor, with 5 second
        // connect and read timeouts, so it can block JavaScript for several seconds.
        try {
            URL url = new URL("https://appvendor.example/api/update/latest?current=4.11.0&platform=android");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "SelveVel-Android/4.11.0");

            // Any non-200 status skips parsing and falls through to the fixed "no update" answer
            // at the end, the same answer given for network or JSON errors.
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                // Parse the API response and add current_version + download_url for the JS
                JSONObject json = new JSONObject(response.toString());
                json.put("current_version", "4.11.0");
                // Reads the server's "version" field and falls back to the built-in version when
                // it is absent, so latest_version is always present.
                json.put("latest_version", json.optString("version", "4.11.0"));
                json.put("download_url", "https://appvendor.example/downloads/SelveVel.apk");
                return json.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Update check failed: " + e.getMessage());
        }
        return "{\"update_available\":false,\"current_version\":\"4.11.0\",\"latest_version\":\"4.11.0\"}";
    }

    /**
     * Auto-discover and connect to the first available ELM327 adapter.
     */
    @JavascriptInterface
    public String scanConnect() {
        // Blocks the caller for up to 30 seconds; a timeout, or an exception thrown inside the
        // task and wrapped in ExecutionException, lands in the catch below.
        try {
            return executor.submit(() -> {
                boolean connected = elm.autoConnect();

                JSONObject result = new JSONObject();
                if (connected) {
                    result.put("success", true);
                    // The port value comes from ElmBridge, and the adapter block is filled only
                    // after autoConnect reports success.
                    result.put("port", elm.getConnectedDevice());
                    result.put("connection_type", elm.getConnectionType());
                    result.put("demo_mode", false);
                    JSONObject adapter = new JSONObject();
                    adapter.put("type", elm.getAdapterType());
                    adapter.put("firmware", elm.getAdapterFirmware());
                    adapter.put("protocol", elm.getAdapterProtocol());
                    adapter.put("voltage", elm.getAdapterVoltage());
                    result.put("adapter", adapter);
                } else {
                    result.put("success", false);
                    result.put("error", "No OBD adapter found. Make sure your Bluetooth adapter is paired and plugged in, or connect to the adapter's WiFi network.");
                }
                return result.toString();
            }).get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanConnect error: " + e.getMessage());
            // Only this method and scanFullScan also show a toast on failure; the others report
            // errors through the JSON alone.
            showToast("Connection failed: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Connect to a specific ELM327 adapter.
     * @param host  IP address
     * @param port  TCP port
     */
    @JavascriptInterface
    public String scanConnectTo(final String host, final int port) {
        try {
            return executor.submit(() -> {
                boolean connected = elm.connect(host, port);

                JSONObject result = new JSONObject();
                if (connected) {
                    result.put("success", true);
                    // Unlike the other connect methods, the port is rebuilt from the arguments,
                    // and no connection_type is included.
                    result.put("port", host + ":" + port);
                    result.put("demo_mode", false);
                    JSONObject adapter = new JSONObject();
                    adapter.put("type", elm.getAdapterType());
                    adapter.put("firmware", elm.getAdapterFirmware());
                    adapter.put("protocol", elm.getAdapterProtocol());
                    adapter.put("voltage", elm.getAdapterVoltage());
                    result.put("adapter", adapter);
                } else {
                    result.put("success", false);
                    result.put("error", "Failed to connect to " + host + ":" + port);
                }
                return result.toString();
            }).get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanConnectTo error: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * List all paired Bluetooth devices.
     */
    @JavascriptInterface
    public String listBluetoothDevices() {
        // Runs directly on the calling thread; adapter I/O is not involved.
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            JSONArray arr = new JSONArray();
            // A device without Bluetooth, or with Bluetooth off, yields an empty JSON array rather
            // than an error.
            if (btAdapter == null || !btAdapter.isEnabled()) {
                return arr.toString();
            }
            Set<BluetoothDevice> paired = btAdapter.getBondedDevices();
            if (paired == null) return arr.toString();
            for (BluetoothDevice d : paired) {
                String name = d.getName();
                // Paired devices can have no cached name, so a placeholder keeps every entry with
                // a string name.
                if (name == null) name = "Unknown";
                JSONObject o = new JSONObject();
                o.put("name", name);
                o.put("address", d.getAddress());
                arr.put(o);
            }
            return arr.toString();
        } catch (Exception e) {
            Log.e(TAG, "listBluetoothDevices error: " + e.getMessage());
            // A permission or platform exception also returns an empty array, so callers cannot
            // tell it apart from no paired devices.
            return "[]";
        }
    }

    /**
     * Connect to a specific Bluetooth OBD adapter by its MAC address.
     * Returns JSON: {"success":true,"port":"...","adapter":{...}} or
     *               {"success":false,"error":"..."}
     */
    @JavascriptInterface
    public String scanConnectBluetooth(final String macAddress) {
        try {
            return executor.submit(() -> {
                boolean connected = elm.connectToAddress(macAddress);
                JSONObject result = new JSONObject();
                if (connected) {
                    result.put("success", true);
                    result.put("port", elm.getConnectedDevice());
                    // connection_type is fixed to "bluetooth" here, whereas scanConnect asks
                    // ElmBridge which transport it used.
                    result.put("connection_type", "bluetooth");
                    result.put("demo_mode", false);
                    JSONObject adapter = new JSONObject();
                    adapter.put("type", elm.getAdapterType());
                    adapter.put("firmware", elm.getAdapterFirmware());
                    adapter.put("protocol", elm.getAdapterProtocol());
                    adapter.put("voltage", elm.getAdapterVoltage());
                    result.put("adapter", adapter);
                } else {
                    result.put("success", false);
                    result.put("error", "Failed to connect. Make sure the adapter is plugged into the vehicle's OBD port and the vehicle is on.");
                }
                return result.toString();
            }).get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanConnectBluetooth error: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Disconnect from the ELM327 adapter.
     */
    @JavascriptInterface
    public String scanDisconnect() {
        // Waits at most 5 seconds for the queued disconnect, and the queue may still hold earlier
        // tasks.
        try {
            executor.submit(() -> { elm.disconnect(); return null; })
                    .get(5, TimeUnit.SECONDS);
        } catch (Exception e) {}
        // Reports success whether or not the disconnect finished, failed or timed out, because the
        // catch above discards every exception.
        return "{\"success\":true}";
    }

    /**
     * Check if currently connected.
     */
    @JavascriptInterface
    public boolean scanIsConnected() {
        try {
            // Read directly, not through the executor, so it answers at once even while a scan
            // occupies the worker thread.
            return elm.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Send a raw AT/OBD command.
     */
    @JavascriptInterface
    public String scanSendCommand(final String command) {
        try {
            // The adapter's reply comes back as plain text, not JSON; a failure returns text
            // starting with "ERROR: ".
            return executor.submit(() -> elm.sendCommand(command))
                    .get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "ERROR: " + e.getMessage();
        }
    }

    /**
     * Run a full vehicle scan — VIN, all modules, all DTCs.
     * Returns a JSON string.
     */
    @JavascriptInterface
    public String scanFullScan() {
        // Builds vehicle, modules and dtcs sections from one ElmBridge.ScanResult, using twice the
        // usual timeout.
        try {
            return executor.submit(() -> {
                ElmBridge.ScanResult sr = elm.fullScan();

                JSONObject result = new JSONObject();
                result.put("success", sr.success);

                // On failure the response holds only success and error, with no modules or dtcs
                // arrays.
                if (!sr.success) {
                    result.put("error", sr.error);
                    return result.toString();
                }

                // VIN + decoded fields
                if (sr.vin != null) {
                    JSONObject vehicle = new JSONObject();
                    vehicle.put("vin", sr.vin);
                    vehicle.put("year", decodeVinYear(sr.vin));
                    vehicle.put("make", "Ford");
                    vehicle.put("model", "");
                    result.put("vehicle", vehicle);
                }

                // Modules
                JSONArray modulesArr = new JSONArray();
                for (ElmBridge.ScanResult.Module m : sr.modules) {
                    JSONObject mo = new JSONObject();
                    mo.put("name", m.name);
                    mo.put("address", m.address);
                    mo.put("dtc_count", m.dtcs.size());
                    // A module is marked FAULT as soon as it reports at least one code; responding
                    // is copied separately, so a silent module with no codes shows OK.
                    mo.put("status", m.dtcs.isEmpty() ? "OK" : "FAULT");
                    mo.put("responding", m.responding);
                    modulesArr.put(mo);
                }
                result.put("modules", modulesArr);

                // DTCs
                JSONArray dtcsArr = new JSONArray();
                if (sr.allDtcs != null) {
                    // Each allDtcs entry holds the module name at index 0 and the code at index 1,
                    // a different layout from readEnhancedDtcs entries.
                    for (String[] entry : sr.allDtcs) {
                        JSONObject d = new JSONObject();
                        d.put("code", entry[1]);
                        d.put("module", entry[0]);
                        d.put("status", "active");
                        d.put("description", getDtcDescription(entry[1]));
                        dtcsArr.put(d);
                    }
                }
                result.put("dtcs", dtcsArr);

                return result.toString();
            }).get(OPERATION_TIMEOUT * 2, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanFullScan error: " + e.getMessage());
            showToast("Scan failed: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Read DTCs from the PCM plus enhanced DTCs from other modules.
     */
    @JavascriptInterface
    public String scanReadDTCs() {
        try {
            return executor.submit(() -> {
                // Both lists must be non-null; a null makes the task throw, and that surfaces as
                // the error response below.
                List<String> dtcs = elm.readDtcs();
                // Also read enhanced DTCs from other modules
                List<String[]> enhanced = elm.readEnhancedDtcs();

                JSONObject result = new JSONObject();
                JSONArray arr = new JSONArray();
                // PCM codes come first, each tagged "PCM"; enhanced codes follow, with the module
                // name at index 0 and the code at index 2.
                for (String code : dtcs) {
                    JSONObject d = new JSONObject();
                    d.put("code", code);
                    d.put("module", "PCM");
                    d.put("status", "active");
                    d.put("description", getDtcDescription(code));
                    arr.put(d);
                }
                for (String[] e : enhanced) {
                    JSONObject d = new JSONObject();
                    d.put("code", e[2]);
                    d.put("module", e[0]);
                    d.put("status", "active");
                    d.put("description", getDtcDescription(e[2]));
                    arr.put(d);
                }
                result.put("dtcs", arr);
                result.put("success", true);
                return result.toString();
            }).get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanReadDTCs error: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Clear DTCs.
     */
    @JavascriptInterface
    public String scanClearDTCs() {
        try {
            return executor.submit(() -> {
                boolean ok = elm.clearDtcs();
                JSONObject result = new JSONObject();
                result.put("success", ok);
                // An error text is added only when ElmBridge reports false; exceptions take the
                // catch path with their own message.
                if (!ok) result.put("error", "Failed to clear DTCs");
                return result.toString();
            }).get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanClearDTCs error: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Read just the VIN.
     */
    @JavascriptInterface
    public String scanReadVIN() {
        try {
            return executor.submit(() -> {
                String vin = elm.readVin();
                JSONObject result = new JSONObject();
                // An empty VIN string counts as a failed read, the same as null.
                if (vin != null && !vin.isEmpty()) {
                    result.put("vin", vin);
                    result.put("success", true);
                } else {
                    result.put("success", false);
                    result.put("error", "Could not read VIN");
                }
                return result.toString();
            }).get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanReadVIN error: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Read live PIDs.
     * @param pidsJson e.g. "[\"010C\",\"010D\",\"0105\"]"
     * @return JSON: {"success":true,"readings": {"010C": {"value":1200.0,"valid":true,"raw":"..."}}}
     */
    @JavascriptInterface
    public String scanLiveData(final String pidsJson) {
        try {
            return executor.submit(() -> {
                // Malformed input JSON throws inside the task and comes back as the error
                // response, so no PIDs are read at all.
                JSONArray pidArr = new JSONArray(pidsJson);
                JSONObject readings = new JSONObject();

                for (int i = 0; i < pidArr.length(); i++) {
                    String pid = pidArr.getString(i);
                    // PIDs are read one after another on the worker thread, so the whole list
                    // shares a single 30 second budget.
                    String raw = elm.readPid(pid);

                    // A PID with no response is left out of readings entirely instead of being
                    // marked invalid.
                    if (raw != null) {
                        // Parse the raw response into a numeric value
                        double value = parsePidValue(pid, raw);

                        JSONObject reading = new JSONObject();
                        // A reply that cannot be parsed is still returned with its raw text, but
                        // with value 0 and valid false.
                        if (Double.isNaN(value)) {
                            reading.put("value", 0);
                            reading.put("valid", false);
                        } else {
                            reading.put("value", value);
                            reading.put("valid", true);
                        }
                        reading.put("raw", raw);
                        readings.put(pid, reading);
                    }
                }

                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("readings", readings);
                return result.toString();
            }).get(OPERATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "scanLiveData error: " + e.getMessage());
            return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Get adapter info without triggering a full scan.
     */
    @JavascriptInterface
    public String scanGetAdapterInfo() {
        // Reads cached adapter fields directly without queuing, so it does not wait behind a
        // running scan.
        try {
            JSONObject result = new JSONObject();
            result.put("connected", elm.isConnected());
            result.put("type", elm.getAdapterType());
            result.put("firmware", elm.getAdapterFirmware());
            result.put("protocol", elm.getAdapterProtocol());
            result.put("voltage", elm.getAdapterVoltage());
            result.put("ip", elm.getConnectedIp());
            result.put("port", elm.getConnectedPort());
            return result.toString();
        } catch (Exception e) {
            return "{\"connected\":false}";
        }
    }

    /**
     * Calls isConnected twice; port and adapter are added only if the second check still finds a
     * connection, and region is always "US".
     */
    @JavascriptInterface
    public String scanGetStatus() {
        try {
            JSONObject result = new JSONObject();
            result.put("connected", elm.isConnected());
            result.put("region", "US");

            if (elm.isConnected()) {
                result.put("port", elm.getConnectedIp() + ":" + elm.getConnectedPort());
                JSONObject adapter = new JSONObject();
                adapter.put("type", elm.getAdapterType());
                adapter.put("firmware", elm.getAdapterFirmware());
                adapter.put("protocol", elm.getAdapterProtocol());
                adapter.put("voltage", elm.getAdapterVoltage());
                result.put("adapter", adapter);
            }
            return result.toString();
        } catch (Exception e) {
            return "{\"connected\":false}";
        }
    }

    // ═══════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════

    /**
     * Parse raw OBD response into a numeric value for known PIDs.
     * Expects an ELM327 "41" response such as "410CXXXX"; returns NaN otherwise.
     */
    private double parsePidValue(String pid, String raw) {
        try {
            // Strip spaces and non-hex characters
            String clean = raw.replaceAll("[^0-9A-Fa-f]", "");
            // Strip ELM wrapper (e.g. "410C0BB8" → "0BB8")
            int idx = clean.indexOf("41");
            if (idx < 0) return Double.NaN;
            // With "410C0BB8" this leaves "0BB8"; if fewer than four characters follow the "41",
            // substring throws and the catch returns NaN.
            clean = clean.substring(idx + 4); // skip "41" + 2-char PID

            // From a four-character request such as "010C" the PID byte "0C" is taken; shorter
            // strings are used as they are.
            String pidPart = pid.length() >= 4 ? pid.substring(2, 4) : pid;
            pidPart = pidPart.toUpperCase();

            switch (pidPart) {
                case "0C": { // Engine RPM
                    if (clean.length() >= 4) {
                        int a = Integer.parseInt(clean.substring(0, 2), 16);
                        int b = Integer.parseInt(clean.substring(2, 4), 16);
                        // Example: "0BB8" gives a=11 and b=184, so (11*256+184)/4 = 750.0.
                        return (a * 256 + b) / 4.0;
                    }
                    break;
                }
                case "0D": { // Vehicle Speed
                    if (clean.length() >= 2) {
                        return Integer.parseInt(clean.substring(0, 2), 16);
                    }
                    break;
                }
                case "05": // Coolant Temp
                case "0F": // Intake Temp
                case "46": // Ambient Temp
                case "5C": { // Oil Temp
                    if (clean.length() >= 2) {
                        // Example: byte 0x7B is 123, and 123 - 40 gives 83.
                        return Integer.parseInt(clean.substring(0, 2), 16) - 40;
                    }
                    break;
                }
                case "04": // Engine Load
                case "11": // Throttle
                case "2F": { // Fuel Level
                    if (clean.length() >= 2) {
                        // Scales one byte onto 0 to 100, so 0xFF gives 100.0 and 0x80 gives about
                        // 50.2.
                        return Integer.parseInt(clean.substring(0, 2), 16) * 100.0 / 255.0;
                    }
                    break;
                }
                case "43": { // Abs Load (two bytes)
                    if (clean.length() >= 4) {
                        return Integer.parseInt(clean.substring(0, 4), 16) * 100.0 / 255.0;
                    }
                    break;
                }
                case "0B": { // Intake Pressure
                    if (clean.length() >= 2) {
                        return Integer.parseInt(clean.substring(0, 2), 16);
                    }
                    break;
                }
                case "10": { // MAF
                    if (clean.length() >= 4) {
                        int a = Integer.parseInt(clean.substring(0, 2), 16);
                        int b = Integer.parseInt(clean.substring(2, 4), 16);
                        // Example: "01F4" is 500, and 500 / 100 gives 5.0.
                        return (a * 256 + b) / 100.0;
                    }
                    break;
                }
                case "42": { // Module Voltage
                    if (clean.length() >= 4) {
                        int a = Integer.parseInt(clean.substring(0, 2), 16);
                        int b = Integer.parseInt(clean.substring(2, 4), 16);
                        // Example: "3A98" gives 58*256+152 = 15000, and 15000 / 1000 gives 15.0.
                        return (a * 256 + b) / 1000.0;
                    }
                    break;
                }
                case "0E": { // Timing Advance
                    if (clean.length() >= 2) {
                        // Example: byte 0x80 is 128, and 128 / 2 - 64 gives 0.0.
                        return Integer.parseInt(clean.substring(0, 2), 16) / 2.0 - 64.0;
                    }
                    break;
                }
                default: {
                    // Try returning first byte as raw value
                    if (clean.length() >= 2) {
                        // Any PID not listed above returns its first data byte unscaled, so such
                        // values carry no unit conversion.
                        return Integer.parseInt(clean.substring(0, 2), 16);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "parsePidValue error for " + pid + ": " + ex.getMessage());
        }
        // Reached when the data is too short for the chosen case or parsing threw.
        return Double.NaN;
    }

    /**
     * Returns 0 when the VIN is null, shorter than 10 characters, or has a position-10 character
     * absent from the mapping string.
     */
    private int decodeVinYear(String vin) {
        if (vin == null || vin.length() < 10) return 0;
        // VIN position 10 encodes model year
        final String mapping = "ABCDEFGHJKLMNPRSTVWXY123456789";
        char yearChar = vin.charAt(9);
        int idx = mapping.indexOf(yearChar);
        // Letters run A=2010 to Y=2030; digits 1-9 stand for 2001-2009.
        if (idx >= 0) return (idx < 21 ? 2010 : 1980) + idx;
        return 0;
    }

    /**
     * Gives only a coarse category from the code's leading characters, checked in order; anything
     * unmatched, such as lowercase input, gets the generic text.
     */
    private String getDtcDescription(String code) {
        // Generic description by DTC prefix
        if (code == null) return "Unknown";
        if (code.startsWith("P0")) return "Powertrain generic fault";
        if (code.startsWith("P1")) return "Powertrain manufacturer-specific fault";
        if (code.startsWith("P2")) return "Powertrain generic fault";
        if (code.startsWith("P3")) return "Powertrain generic fault";
        if (code.startsWith("C")) return "Chassis fault";
        if (code.startsWith("B")) return "Body fault";
        if (code.startsWith("U")) return "Network/communication fault";
        return "Diagnostic trouble code";
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and control characters are
     * not doubled. For example, a"b becomes a\"b, and null becomes an empty string so error JSON
     * stays well formed.
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Toasts need the UI thread, while callers here run on the bridge or executor threads, so the
     * toast is posted to it.
     */
    private void showToast(final String message) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
}
