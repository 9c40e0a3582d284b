package com.selvevel.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ElmBridge — ELM327 OBD-II communication via Bluetooth SPP or a WiFi TCP socket.
 *
 * WiFi adapters are tried on port 35000, some clones on port 23.
 *
 * After connecting, the adapter is reset and configured, then a 0100 request
 * confirms that the vehicle answers.
 */
public class ElmBridge {

    private static final String TAG = "ElmBridge";

    private static final int CONNECT_TIMEOUT = 3000;   // ms
    private static final int READ_TIMEOUT    = 2000;   // ms — single command cap
    private static final int LONG_READ_TIMEOUT = 8000; // ms — 0100, VIN / DTC and raw command replies

    // Known ELM327 WiFi adapter addresses
    private static final String[][] ADAPTER_ADDRESSES = {
        {"192.168.0.10", "35000"},
        {"192.168.1.10", "35000"},
        {"192.168.4.1", "35000"},
        {"192.168.0.10", "23"},    // telnet port used by some clones
        {"192.168.1.10", "23"},
    };

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private String connectedIp   = "";
    private int    connectedPort = 0;
    private boolean initialized  = false;

    // Cached adapter info (populated during initializeAdapter)
    private String adapterType     = "";
    private String adapterFirmware = "";    // firmware part of the reset reply
    private String adapterProtocol = "";    // detected OBD protocol
    private String adapterVoltage  = "";    // from ATRV

    // ── Public connection API (also keeps old “connect”) ─────────────────────
    public boolean connectToAddress(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return false;
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device == null) return false;
            Log.i(TAG, "Connecting to user-selected device: " + device.getName() + " (" + address + ")");
            return connectToBluetoothDevice(device);
        } catch (Exception e) {
            Log.e(TAG, "connectToAddress failed: " + e.getMessage());
            return false;
        }
    }


    public boolean autoConnect() {
        // Try Bluetooth first
        if (connectBluetooth()) return true;
        // Fallback to WiFi
        for (String[] addr : ADAPTER_ADDRESSES) {
            String ip = System.getProperty("elm327.host", addr[0]);
            int port = Integer.parseInt(addr[1]);
            Log.d(TAG, "Trying WiFi " + ip + ":" + port);
            if (connectWifi(ip, port)) return true;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public boolean connectBluetooth() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null || !btAdapter.isEnabled()) {
                Log.d(TAG, "Bluetooth not available or not enabled");
                return false;
            }

            // Only already-paired devices are considered (no scanning)
            Set<BluetoothDevice> paired = btAdapter.getBondedDevices();
            if (paired == null || paired.isEmpty()) {
                Log.d(TAG, "No paired Bluetooth devices");
                return false;
            }

            for (BluetoothDevice device : paired) {
                String name = device.getName();
                if (name == null) continue;
                String upper = name.toUpperCase();

                // Known ELM327 Bluetooth adapter names to auto-try
                boolean isElm = upper.contains("OBD") || upper.contains("ELM") ||
                        upper.contains("VLINK") || upper.contains("SCAN") ||
                        upper.contains("VEEPEAK") || upper.contains("BAFX") ||
                        upper.contains("CARISTA") || upper.contains("KONNWEI") ||
                        upper.contains("FIXD") || upper.contains("OBDLINK") ||
                        upper.contains("VGATE") || upper.contains("FOXWELL") ||
                        upper.contains("BLUEDRIVER") || upper.contains("AUTEL") ||
                        upper.contains("LAUNCH") || upper.contains("THINKCAR") ||
                        upper.contains("INNOVA") || upper.contains("ANCEL");

                if (isElm) {
                    Log.i(TAG, "Found OBD adapter: " + name + " (" + device.getAddress() + ")");
                    if (connectToBluetoothDevice(device)) return true;
                }
            }

            // No known OBD adapter found in paired list
            Log.d(TAG, "No OBD adapter found in paired devices. User needs to pair their adapter first.");
            return false;

        } catch (Exception e) {
            Log.e(TAG, "Bluetooth connection error: " + e.getMessage());
            return false;
        }
    }

    // Try the SPP service record first, then the reflective RFCOMM channel 1 fallback.
    @SuppressLint("MissingPermission")
    private boolean connectToBluetoothDevice(BluetoothDevice device) {
        // Cancel any active BT discovery before opening a socket
        try { BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); }
        catch (Exception ignored) {}
        if (tryBluetoothConnect(device, false)) return true;
        if (tryBluetoothConnect(device, true)) return true;
        return false;
    }

    @SuppressLint("MissingPermission")
    private boolean tryBluetoothConnect(BluetoothDevice device, boolean useFallback) {
        final BluetoothSocket[] holder = new BluetoothSocket[1];
        String devName = device.getName() != null ? device.getName() : device.getAddress();
        try {
            if (useFallback) {
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                holder[0] = (BluetoothSocket) m.invoke(device, 1);
            } else {
                holder[0] = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }

            Thread t = new Thread(() -> {
                try { holder[0].connect(); }
                catch (Exception e) { try { holder[0].close(); } catch (Exception ignored) {} }
            });
            t.start();
            t.join(5000);

            if (t.isAlive()) {
                Log.d(TAG, "BT connect timeout for " + devName + (useFallback ? " (fallback)" : ""));
                try { holder[0].close(); } catch (Exception ignored) {}
                t.interrupt();
                return false;
            }
            if (holder[0].isConnected()) {
                disconnect();   // close any earlier WiFi or Bluetooth link first
                btSocket     = holder[0];
                inputStream  = btSocket.getInputStream();
                outputStream = btSocket.getOutputStream();
                connectedBtDevice = devName;
                // Capture MAC address for reconnection
                try { connectedBtMac = device.getAddress(); } catch (Exception ignored) {}
                connectionType = "bluetooth";
                if (initializeAdapter()) {
                    initialized = true;
                    Log.i(TAG, "Connected via Bluetooth" + (useFallback ? " (fallback)" : "") + "" + devName);
                    return true;
                }
                // Handshake failed — not an ELM adapter
                Log.d(TAG, devName + " connected but not an ELM327 adapter");
                disconnect();
                return false;
            }
            Log.d(TAG, "BT socket not connected for " + devName);
        } catch (Exception e) {
            Log.d(TAG, "BT connect error for " + devName + ": " + e.getMessage());
            try { if (holder[0] != null) holder[0].close(); } catch (Exception ignored) {}
            return false;
        }
        try { holder[0].close(); } catch (Exception ignored) {}
        return false;
    }

    // Bluetooth SPP (Serial Port Profile) UUID
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket btSocket;
    private String connectionType = "";  // "wifi" or "bluetooth"
    private String connectedBtDevice = "";
    private String connectedBtMac    = "";  // MAC address for auto-reconnect
    private volatile boolean reconnecting = false; // guard against reconnect storms
    private long lastReconnectMs = 0;

    public boolean connectWifi(String ip, int port) {
        disconnect();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            inputStream  = socket.getInputStream();
            outputStream = socket.getOutputStream();
            connectedIp   = ip;
            connectedPort = port;
            connectionType = "wifi";

            if (initializeAdapter()) {
                initialized = true;
                Log.i(TAG, "Connected via WiFi to " + ip + ":" + port);
                return true;
            } else {
                disconnect();
                return false;
            }

        } catch (Exception e) {
            Log.d(TAG, "WiFi connect failed " + ip + ":" + port + " - " + e.getMessage());
            disconnect();
            return false;
        }
    }

    /** Entry point that delegates to connectWifi(). */
    public boolean connect(String ip, int port) {
        return connectWifi(ip, port);
    }

    /** Returns "wifi", "bluetooth", or "" if not connected. */
    public String getConnectionType() {
        return connectionType;
    }

    /** Returns the connected device name/address for display. */
    public String getConnectedDevice() {
        if ("bluetooth".equals(connectionType)) return connectedBtDevice;
        return connectedIp + ":" + connectedPort;
    }

    // ── Initialization ────────────────────────────────────────────────────────

    private boolean initializeAdapter() {
        try {
            // Small initial wait for adapter response
            Thread.sleep(200);
            flushInput();

            // Reset the adapter and identify it from the reply
            String atzResp = sendRaw("ATZ\r", 3000);
            Log.d(TAG, "ATZ response: " + atzResp);

            boolean looksLikeElm = atzResp.contains("ELM327") ||
                                   atzResp.contains("ELM") ||
                                   atzResp.contains("OBD") ||
                                   atzResp.contains("STN");
            if (!looksLikeElm) {
                // Unrecognized reply — still proceed but note it
                Log.w(TAG, "Unrecognized adapter response: " + atzResp);
                adapterType = "Unknown";
                adapterFirmware = "Unknown";
            } else {
                adapterType = "ELM327";
                if (atzResp.contains("v")) {
                    int vStart = atzResp.indexOf("v");
                    String verPart = atzResp.substring(vStart).trim();
                    adapterFirmware = verPart.length() > 20 ? verPart.substring(0, 20) : verPart;
                }
                if (atzResp.contains("STN")) adapterType = "STN";
                if (atzResp.contains("OBDLink")) adapterType = "OBDLink";
            }

            // Echo setting
            String ateResp = sendRaw("ATE0\r", READ_TIMEOUT);
            if (!ateResp.contains("OK") && !ateResp.contains("ATE0")) {
                Log.w(TAG, "ATE0 unexpected: " + ateResp);
                // Not fatal — continue
            }

            // Further adapter settings
            sendRaw("ATL0\r", READ_TIMEOUT);
            sendRaw("ATS1\r", READ_TIMEOUT);
            sendRaw("ATH0\r", READ_TIMEOUT);

            // ATAL — allow long messages, then ATRV — get battery/adapter voltage
            sendRaw("ATAL\r", READ_TIMEOUT);
            String rvResp = sendRaw("ATRV\r", READ_TIMEOUT);
            if (rvResp != null && rvResp.contains("V")) {
                // Strip non-numeric/dot chars
                adapterVoltage = rvResp.replaceAll("[^0-9.]", "").trim();
                if (adapterVoltage.length() > 0) adapterVoltage = adapterVoltage + "V";
            }

            // ATSP6 — force ISO 15765-4 (CAN 11-bit, 500kbps)
            sendRaw("ATSP6\r", READ_TIMEOUT);
            // Response timeout of 0x64 × 4ms = 400ms
            sendRaw("ATST64\r", READ_TIMEOUT);
            // Retry 0100 a few times on SP6 so a slow ECU has time to answer.
            boolean ok = false;
            String lastResp = "";
            for (int i = 0; i < 3 && !ok; i++) {
                lastResp = sendRaw("0100\r", LONG_READ_TIMEOUT);
                Log.i(TAG, "0100 attempt " + (i+1) + "" + lastResp + "]");
                ok = lastResp != null && (lastResp.contains("4100") || lastResp.contains("41 00"));
                if (!ok) {
                    try { Thread.sleep(150); } catch (InterruptedException ignored) {}
                }
            }
            // Fall back to protocol auto-detect.
            if (!ok) {
                sendRaw("ATSP0\r", READ_TIMEOUT);
                for (int i = 0; i < 3 && !ok; i++) {
                    lastResp = sendRaw("0100\r", LONG_READ_TIMEOUT);
                    Log.i(TAG, "0100 auto-detect fallback (SP0) attempt " + (i+1) + ": [" + lastResp + "]");
                    ok = lastResp != null && (lastResp.contains("4100") || lastResp.contains("41 00"));
                    if (!ok) {
                        try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                    }
                }
            }

            if (ok) {
                String protoResp = sendRaw("ATDPN\r", READ_TIMEOUT);
                adapterProtocol = parseProtocolName(protoResp);
                Log.i(TAG, "OBD connection verified, protocol: " + adapterProtocol);
            } else {
                adapterProtocol = "Not detected (no vehicle?)";
                // SP0 auto-detect stays selected for later queries.
                Log.w(TAG, "OBD test FAILED after SP6 x3 + SP0 fallback. Last response: [" + lastResp + "]");
            }

            return true;  // Connected even when no vehicle answered

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize adapter: " + e.getMessage());
            return false;
        }
    }

    /** Convert a protocol-number response into a human-readable protocol name. */
    private String parseProtocolName(String atdpnResp) {
        if (atdpnResp == null) return "Unknown";
        String resp = atdpnResp.trim().replaceAll("\\s", "");
        if (resp.isEmpty()) return "Unknown";

        // The last character is the protocol number
        char last = resp.charAt(resp.length() - 1);

        // Letter-coded user protocols
        switch (last) {
            case 'B': return "User1 CAN";
            case 'C': return "User2 CAN";
        }

        // Digit-coded protocols
        switch (last) {
            case '1': return "SAE J1850 PWM";
            case '2': return "SAE J1850 VPW";
            case '3': return "ISO 9141-2";
            case '4': return "ISO 14230 KWP (5 baud)";
            case '5': return "ISO 14230 KWP (fast)";
            case '6': return "ISO 15765 CAN (11bit/500k)";
            case '7': return "ISO 15765 CAN (29bit/500k)";
            case '8': return "ISO 15765 CAN (11bit/250k)";
            case '9': return "ISO 15765 CAN (29bit/250k)";
            case 'A': return "SAE J1939 CAN";
            default:  return "Protocol " + last;
        }
    }

    // ── Command send/receive ──────────────────────────────────────────────────

    /**
     * Send an OBD command and return the hex response string.
     * Command should use ELM327 format (e.g. "0100\r" or "010C").
     */
    public String sendCommand(String cmd) {
        if (!isConnected()) {
            if (!tryReconnect()) return "ERROR: Not connected";
        }
        try {
            // Ensure command ends with carriage return
            if (!cmd.endsWith("\r")) cmd = cmd + "\r";
            String resp = sendRaw(cmd, LONG_READ_TIMEOUT);
            // If the link dropped mid-exchange, reconnect and retry once transparently
            if (resp != null && resp.startsWith("ERROR: LINK_DOWN")) {
                if (tryReconnect()) {
                    resp = sendRaw(cmd, LONG_READ_TIMEOUT);
                }
            }
            return resp;
        } catch (Exception e) {
            Log.e(TAG, "sendCommand error: " + e.getMessage());
            return "ERROR: " + e.getMessage();
        }
    }

    /** Silently reconnect to the last-connected Bluetooth device. Returns true if reconnected. */
    private synchronized boolean tryReconnect() {
        if (connectedBtMac == null || connectedBtMac.isEmpty()) return false;          // WiFi or never BT-connected
        if (reconnecting) return false;                                     // already in progress
        long now = System.currentTimeMillis();
        // Back off: don't hammer the radio in a tight loop.
        if (now - lastReconnectMs < 1200) return isConnected();
        lastReconnectMs = now;
        reconnecting = true;
        try {
            Log.w(TAG, "Link down — silent reconnect to " + connectedBtMac);
            // Tear down the dead socket without clearing who we are
            try { if (inputStream != null)  inputStream.close();  } catch (Exception ignored) {}
            try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) {}
            try { if (btSocket != null)     btSocket.close();     } catch (Exception ignored) {}
            inputStream = null; outputStream = null; btSocket = null;
            initialized = false;
            // Re-dial by MAC, same path the real connect used.
            if (connectToAddress(connectedBtMac)) {
                return isConnected();
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "reconnect failed: " + e.getMessage());
            return false;
        } finally {
            reconnecting = false;
        }
    }

    private String sendRaw(String cmd, int timeoutMs) {
        if (outputStream == null || inputStream == null) return "";
        try {
            if (socket != null) socket.setSoTimeout(timeoutMs);

            // Send command
            outputStream.write(cmd.getBytes());
            outputStream.flush();

            // Read response until '>' prompt character
            StringBuilder sb = new StringBuilder();
            long start = System.currentTimeMillis();
            boolean gotPrompt = false;

            while (System.currentTimeMillis() - start < timeoutMs) {
                if (inputStream.available() > 0) {
                    int b = inputStream.read();
                    if (b == -1) break;
                    char c = (char) b;
                    if (c == '>') {
                        gotPrompt = true;
                        break;
                    }
                    sb.append(c);
                } else {
                    // Small sleep to avoid busy-wait
                    Thread.sleep(10);
                }
            }

            String resp = sb.toString().trim();
            // Strip echo if command was echoed back
            String cmdTrimmed = cmd.trim();
            if (resp.startsWith(cmdTrimmed)) {
                resp = resp.substring(cmdTrimmed.length()).trim();
            }
            // Remove carriage returns and extra spaces
            resp = resp.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").trim();

            // No '>' prompt and nothing read: report "no data".
            if (!gotPrompt && resp.isEmpty()) {
                return "NO DATA";
            }
            return resp;

        } catch (Exception e) {
            Log.e(TAG, "sendRaw error for '" + cmd.trim() + "': " + e.getMessage());
            // Mark the stream dead so sendCommand knows to reconnect; don't throw.
            initialized = false;
            return "ERROR: LINK_DOWN " + e.getClass().getSimpleName();
        }
    }

    private void flushInput() {
        try {
            if (inputStream != null) {
                while (inputStream.available() > 0) {
                    inputStream.read();
                }
            }
        } catch (IOException ignored) {}
    }

    // ── Connection lifecycle ──────────────────────────────────────────────────

    public void disconnect() {
        initialized = false;
        try { if (inputStream  != null) { inputStream.close();  inputStream  = null; } } catch (IOException ignored) {}
        try { if (outputStream != null) { outputStream.close(); outputStream = null; } } catch (IOException ignored) {}
        try { if (socket       != null) { socket.close();       socket = null;       } } catch (IOException ignored) {}
        try { if (btSocket     != null) { btSocket.close();     btSocket = null;     } } catch (IOException ignored) {}
        connectedIp   = "";
        connectedPort = 0;
        connectedBtDevice = "";
        connectionType = "";
    }

    public boolean isConnected() {
        if ("bluetooth".equals(connectionType)) {
            return btSocket != null && btSocket.isConnected() && initialized;
        }
        return socket != null && socket.isConnected() && !socket.isClosed() && initialized;
    }

    // ── OBD-II PID reads ──────────────────────────────────────────────────────

    /**
     * Read VIN — PID 0902. Parses ISO 15765 multi-frame response.
     *
     * Expected response format:
     *   7E8 10 14 49 02 01 XX XX XX   ← first frame (partial)
     *   7E8 21 02 XX XX XX XX XX XX   ← continuation
     *   7E8 22 ...
     *
     * Raw concatenated result contains "49 02 01 ..." then the ASCII VIN.
     */
    public String readVin() {
        if (!isConnected()) return null;
        try {
            // Re-apply adapter settings before the VIN request
            sendRaw("ATE0\r", READ_TIMEOUT);
            sendRaw("ATL0\r", READ_TIMEOUT);
            sendRaw("ATS1\r", READ_TIMEOUT);
            sendRaw("ATH0\r", READ_TIMEOUT);
            sendRaw("ATAL\r", READ_TIMEOUT);

            String raw = sendRaw("0902\r", LONG_READ_TIMEOUT);
            if (raw == null || raw.contains("NO DATA") || raw.contains("ERROR")) return null;

            Log.d(TAG, "VIN raw response: " + raw);
            return parseVin(raw);
        } catch (Exception e) {
            Log.e(TAG, "readVin error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parse VIN from raw ELM327 multiline response.
     *
     * The response is cleaned into a stream of hex byte tokens; the bytes
     * after the 49 02 indicator and count byte are read as ASCII.
     */
    private String parseVin(String raw) {
        try {
            String[] lines = raw.split("(?=49 02 0[1-9A-F] )");
            StringBuilder allBytes = new StringBuilder();

            for (String line : lines) {
                String cleaned = line.trim();
                // Skip empty, prompt and filtered tokens
                if (cleaned.isEmpty() || cleaned.equals(">") || cleaned.matches("[0-9A-Fa-f]{3}( [0-9A-Fa-f]:)?")) continue;
                cleaned = cleaned.replaceAll("^49 02 0[2-9A-F]", "")
                                 .replaceAll("[0-9A-Fa-f]:", "")
                                 .replaceAll("\\s+", " ")
                                 .trim();
                allBytes.append(cleaned).append(" ");
            }

            // Now parse the hex stream
            String hexStream = allBytes.toString().replaceAll("\\s+", " ").trim();
            String[] bytes = hexStream.split(" ");

            Log.d(TAG, "VIN hex bytes: " + hexStream);

            // Find "49 02" response indicator and skip past it + count byte
            int startIdx = -1;
            for (int i = 0; i < bytes.length - 1; i++) {
                if (bytes[i].equalsIgnoreCase("49") && bytes[i + 1].equalsIgnoreCase("02")) {
                    startIdx = i + 3; // skip 49, 02, and count byte
                    break;
                }
            }

            if (startIdx < 0) {
                Log.d(TAG, "No 49 02 marker found, trying direct extraction");
                // Try to extract printable ASCII from whole stream
                return extractVinDirect(bytes);
            }

            // Read up to 17 ASCII bytes starting after the header
            StringBuilder vin = new StringBuilder();
            for (int i = startIdx; i < bytes.length && vin.length() < 17; i++) {
                String b = bytes[i];
                if (b.length() != 2) continue;
                // The first byte after the marker is skipped when it matches the filter
                if (i == startIdx && b.matches("00")) continue;
                try {
                    int code = Integer.parseInt(b, 16);
                    if (code >= 0x20 && code <= 0x7E) {
                        vin.append((char) code);
                    }
                } catch (NumberFormatException ignored) {}
            }

            String result = vin.toString().trim();
            Log.d(TAG, "Parsed VIN: " + result + " (length: " + result.length() + ")");

            // Validate length (standard VIN is 17 chars; some older vehicles 11)
            if (result.length() >= 17) return result.substring(0, 17);
            if (result.length() >= 11) return result; // older vehicles
            return extractVinDirect(bytes);

        } catch (Exception e) {
            Log.e(TAG, "VIN parse error: " + e.getMessage());
            return null;
        }
    }

    /** Fallback: find the longest run of VIN characters in the raw byte stream. */
    private String extractVinDirect(String[] bytes) {
        StringBuilder candidate = new StringBuilder();
        for (String b : bytes) {
            if (b.length() != 2) continue;
            try {
                int code = Integer.parseInt(b, 16);
                // Uppercase letters (except I, O, Q) and digits are valid VIN chars
                if ((code >= '0' && code <= '9') || (code >= 'A' && code <= 'Z') && code != 'I' && code != 'O' && code != 'Q') {
                    candidate.append((char) code);
                } else {
                    // Non-VIN char breaks the run
                    candidate.append(' ');
                }
            } catch (NumberFormatException ignored) {
                candidate.append(' ');
            }
        }
        // Extract longest run
        String best = "";
        for (String part : candidate.toString().split(" +")) {
            if (part.length() > best.length()) best = part;
        }
        if (best.length() >= 17) return best.substring(0, 17);
        if (best.length() >= 11) return best;
        return best.isEmpty() ? null : best;
    }

    /**
     * Read DTCs — mode 03 (stored) and mode 07 (pending).
     *
     * Mode 03 response:
     *   43 [count] [DTC hi] [DTC lo] [DTC hi] [DTC lo] ...
     *
     * DTC decoding: each DTC is 2 bytes.
     *   Byte 0 bits 7-6 select the prefix letter
     *   Remaining: digit1 = bits 5-4, digit2-4 = lower nibbles
     */
    public List<String> readDtcs() {
        List<String> codes = new ArrayList<>();
        if (!isConnected()) return codes;
        try {
            // Mode 03 — stored DTCs
            String raw03 = sendRaw("03\r", LONG_READ_TIMEOUT);
            parseDtcResponse(raw03, codes);

            // Mode 07 — pending/maturing DTCs
            String raw07 = sendRaw("07\r", LONG_READ_TIMEOUT);
            parseDtcResponse(raw07, codes);

        } catch (Exception e) {
            Log.e(TAG, "readDtcs error: " + e.getMessage());
        }
        return codes;
    }

    private void parseDtcResponse(String raw, List<String> codes) {
        if (raw == null || raw.contains("NO DATA") || raw.contains("ERROR")) return;

        String hex = raw.replaceAll("^[0-9A-Fa-f]{3} |[0-9A-Fa-f]:|\\s", "");

        // Find the response code byte: 43=mode03, 47=mode07
        int start = -1;
        if (hex.length() >= 2) {
            for (int i = 0; i <= hex.length() - 2; i += 2) {
                String byteStr = hex.substring(i, i + 2);
                if (byteStr.equalsIgnoreCase("43") || byteStr.equalsIgnoreCase("47")) {
                    start = i + 4; // skip response code byte + count byte
                    break;
                }
            }
        }
        if (start < 0) start = 0;

        // Parse 2-byte DTC pairs
        for (int i = start; i + 4 <= hex.length(); i += 4) {
            String dtcHex = hex.substring(i, i + 4);
            if (dtcHex.equals("0000")) continue; // padding
            String dtc = decodeDtc(dtcHex);
            if (dtc != null && !codes.contains(dtc)) {
                codes.add(dtc);
            }
        }
    }

    /**
     * Decode 4-hex-char DTC to standard code string.
     * Byte1 bits 7-6: prefix letter
     * Byte1 bits 5-0 + Byte2: remaining 14 bits for the rest of the code
     */
    private String decodeDtc(String hex4) {
        try {
            int val = Integer.parseInt(hex4, 16);
            if (val == 0) return null;

            char[] prefixes = {'P', 'C', 'B', 'U'};
            char prefix = prefixes[(val >> 14) & 0x03];
            int d1 = (val >> 12) & 0x03;
            int d2 = (val >> 8)  & 0x0F;
            int d3 = (val >> 4)  & 0x0F;
            int d4 =  val        & 0x0F;

            return String.format("%c%d%X%X%X", prefix, d1, d2, d3, d4);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clear DTCs — mode 04.
     * Sends 04 and checks for "44" (positive response).
     */
    public boolean clearDtcs() {
        if (!isConnected()) return false;
        try {
            String raw = sendRaw("04\r", LONG_READ_TIMEOUT);
            // Positive response is "44" (mode 04 + 0x40)
            return raw != null && (raw.contains("44") || raw.contains("OK"));
        } catch (Exception e) {
            Log.e(TAG, "clearDtcs error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Read a live PID value. Returns raw hex response string or null.
     * Example: readPid("010C") → "41 0C 1A F8"  (RPM response for 0x0C)
     */
    public String readPid(String pid) {
        if (!isConnected()) return null;
        String cmd = pid.length() > 2 && pid.startsWith("01") ? pid : "01" + pid;
        String raw = sendRaw(cmd + "\r", READ_TIMEOUT);
        if (raw == null || raw.contains("NO DATA") || raw.contains("ERROR")) return null;
        return raw;
    }

    /**
     * Read multiple PIDs in sequence. Returns array of raw responses.
     * Each element corresponds to the PID at same index.
     */
    public String[] readPids(String[] pids) {
        String[] results = new String[pids.length];
        for (int i = 0; i < pids.length; i++) {
            results[i] = readPid(pids[i]);
        }
        return results;
    }


    // ─────────────────────────────────────────────────────────────────────────
    // ENHANCED FORD UDS SCANNING
    // ─────────────────────────────────────────────────────────────────────────
    //
    // ELM327 limitation:
    //   - CAN filter can only allow ONE receive address at a time
    //   - To read from a different module, must send ATSH + ATCRA first
    //   - Modules are polled one at a time
    //
    // ELM327 control commands:
    //   ATSH [addr]  — set request header (request CAN ID)
    //   ATCRA [addr] — set CAN receive address filter (response CAN ID)
    //   ATCRA        — reset receive filter (accept all)
    //   ATSH 726     — set header for ABS module
    // ─────────────────────────────────────────────────────────────────────────

    // Module definitions: {txId, rxId, name}
    public static final String[][] FORD_MODULES = {
        // txId    rxId     name
        {"7E0", "7E8",   "PCM"},
        {"7E1", "7E9",   "TCM"},
        {"726", "72E",   "ABS"},
        {"720", "728",   "IPC"},
        {"727", "72F",   "ACM"},
        {"740", "748",   "DDM"},
        {"760", "768",   "APIM"},
        {"764", "76C",   "CCM"},
        {"737", "73F",   "RCM"},
        {"730", "738",   "PSCM"},
        {"724", "72C",   "SCCM"},
        {"741", "749",   "PDM"},
        {"731", "739",   "PAM"},
        {"7A7", "7AF",   "FCIM"},
        {"766", "76E",   "OCS"},
        {"757", "75F",   "SASM"},
        {"797", "79F",   "HVAC"},
    };

    // Modules scanned after switching the adapter to MS-CAN
    private static final String[][] MS_CAN_MODULES = {
        {"726", "72E",   "ABS"},
        {"720", "728",   "IPC"},
        {"727", "72F",   "ACM"},
        {"740", "748",   "DDM"},
        {"760", "768",   "APIM"},
        {"764", "76C",   "CCM"},
        {"737", "73F",   "RCM"},
        {"741", "749",   "PDM"},
        {"731", "739",   "PAM"},
        {"7A7", "7AF",   "FCIM"},
        {"766", "76E",   "OCS"},
        {"797", "79F",   "HVAC"},
    };

    /**
     * Enhanced DTC scan — queries each Ford module individually.
     * Returns a list of [moduleName, moduleAddress, dtcCode] triples.
     *
     * Flow per module:
     *   1. ATSH [txId]        — set request header
     *   2. ATCRA [rxId]       — filter responses to only that module
     *   3. Request the module's DTCs and parse the response
     *   4. Without DTC data, probe with 1001 to see whether the module answers
     *
     * The receive filter is reset when done.
     */
    public List<String[]> readEnhancedDtcs() {
        List<String[]> results = new ArrayList<>();
        respondingModules.clear();
        if (!isConnected()) return results;

        for (String[] mod : FORD_MODULES) {
            String txId = mod[0];
            String rxId = mod[1];
            String name = mod[2];
            try {
                // Switch to this module's CAN channel
                sendRaw("ATSH" + txId + "\r", READ_TIMEOUT);
                sendRaw("ATCRA" + rxId + "\r", READ_TIMEOUT);

                // Request the module's DTCs
                String resp = sendRaw("1902FF\r", LONG_READ_TIMEOUT);

                boolean gotData = false;
                if (resp != null && !resp.contains("NO DATA")
                        && !resp.contains("ERROR")
                        && !resp.contains("UNABLE")
                        && resp.length() > 4) {
                    List<String> moduleDtcs = parseUdsDtcResponse(resp);
                    for (String dtc : moduleDtcs) {
                        results.add(new String[]{name, txId, dtc});
                    }
                    gotData = true;
                }

                // Otherwise check whether the module answers at all
                if (!gotData) {
                    String probeResp = sendRaw("1001\r", READ_TIMEOUT);
                    if (probeResp != null && !probeResp.contains("NO DATA")
                            && !probeResp.contains("ERROR")
                            && !probeResp.contains("UNABLE")) {
                        gotData = true;
                    }
                }

                if (gotData) {
                    respondingModules.add(name);
                    Log.d(TAG, "Module " + name + " (" + txId + ") responded");
                }

            } catch (Exception e) {
                Log.d(TAG, "Enhanced scan error for " + name + ": " + e.getMessage());
            }
        }

        // Reset CAN filter back to accept all
        sendRaw("ATSH7DF\r", READ_TIMEOUT);
        sendRaw("ATCRA\r", READ_TIMEOUT);

        return results;
    }

    /**
     * MS-CAN scan.
     * Switches the ELM327 to MS-CAN (ATSP B), scans modules there, switches back to HS-CAN.
     */
    public List<String[]> readMsCanModules() {
        List<String[]> results = new ArrayList<>();
        if (!isConnected()) return results;

        Log.i(TAG, "Attempting MS-CAN scan...");

        // Try each switching sequence and test it with a request to 726
        boolean switched = false;
        String[][] msProtocols = {
            {"ATSP B",  "ATPB 81 04"},       // User1 CAN
            {"ATPP 2C SV 81", "ATPP 2C ON", "ATPP 2D SV 04", "ATPP 2D ON"},
            {"ATSP6", "ATST64"},         // Back to HS
        };

        // Try switching to MS-CAN
        for (String[] protoSeq : msProtocols) {
            try {
                for (String cmd : protoSeq) {
                    sendRaw(cmd + "\r", READ_TIMEOUT);
                }
                // After switching protocol, send a test request
                sendRaw("ATSH726\r", READ_TIMEOUT);
                sendRaw("ATCRA72E\r", READ_TIMEOUT);
                String testResp = sendRaw("1001\r", 3000);
                // The last sequence goes back to HS-CAN, so an answer there is no switch
                if (testResp != null && !protoSeq[0].equals("ATSP6") && !testResp.contains("NO DATA")
                        && !testResp.contains("ERROR")
                        && !testResp.contains("CAN ERROR")
                        && !testResp.contains("UNABLE")) {
                    switched = true;
                    Log.i(TAG, "MS-CAN switch successful");
                    break;
                }
            } catch (Exception e) {
                Log.d(TAG, "MS-CAN sequence failed: " + e.getMessage());
            }
        }

        if (!switched) {
            Log.w(TAG, "Could not switch to MS-CAN — scanning HS-CAN only");
            // Switch back to HS-CAN
            try {
                sendRaw("ATSP6\r", READ_TIMEOUT);
                if (adapterType.equals("STN") || adapterType.equals("OBDLink")) {
                    sendRaw("ATPC\r", READ_TIMEOUT);
                }
                sendRaw("ATSH7DF\r", READ_TIMEOUT);
                sendRaw("ATCRA\r", READ_TIMEOUT);
            } catch (Exception ignored) {}
            return results;
        }

        // Now on MS-CAN — scan each module
        for (String[] mod : MS_CAN_MODULES) {
            // Skip if already found on HS-CAN
            if (respondingModules.contains(mod[2])) continue;
            try {
                sendRaw("ATSH" + mod[0] + "\r", READ_TIMEOUT);
                sendRaw("ATCRA" + mod[1] + "\r", READ_TIMEOUT);
                String resp = sendRaw("1902FF\r", LONG_READ_TIMEOUT);
                boolean ok = false;
                if (resp != null && !resp.contains("NO DATA")
                        && !resp.contains("ERROR")
                        && !resp.contains("CAN ERROR")
                        && !resp.contains("UNABLE")
                        && resp.length() > 4) {
                    List<String> dtcs = parseUdsDtcResponse(resp);
                    for (String dtc : dtcs) {
                        results.add(new String[]{mod[2], mod[0], dtc});
                    }
                    ok = true;
                }
                if (!ok) {
                    // Otherwise probe with 1001 to see whether the module answers
                    String probeResp = sendRaw("1001\r", READ_TIMEOUT);
                    if (probeResp != null && !probeResp.contains("NO DATA")
                            && !probeResp.contains("ERROR")
                            && !probeResp.contains("CAN ERROR")
                            && !probeResp.contains("UNABLE")) {
                        ok = true;
                    }
                }
                if (ok) {
                    respondingModules.add(mod[2]);
                    Log.d(TAG, "MS-CAN module " + mod[2] + " (" + mod[0] + ") responded");
                }
            } catch (Exception e) {
                Log.d(TAG, "MS-CAN scan error for " + mod[2] + ": " + e.getMessage());
            }
        }

        // ALWAYS switch back to HS-CAN
        try {
            if (adapterType.equals("STN") || adapterType.equals("OBDLink")) {
                sendRaw("ATPC\r", READ_TIMEOUT);
            }
            sendRaw("ATSP6\r", READ_TIMEOUT);
            sendRaw("ATSH7DF\r", READ_TIMEOUT);
            sendRaw("ATCRA\r", READ_TIMEOUT);
            Log.i(TAG, "Restored HS-CAN");
        } catch (Exception e) {
            Log.w(TAG, "Failed to restore HS-CAN: " + e.getMessage());
        }

        return results;
    }

    /**
     * Parse a UDS 0x59 DTC response.
     *
     * Format:
     *   59 02 [statusAvail] [DTC1_H][DTC1_M][DTC1_L][DTC1_St] ...
     *
     * Each DTC = 4 bytes: 3-byte code + 1 status byte
     */
    private List<String> parseUdsDtcResponse(String raw) {
        List<String> codes = new ArrayList<>();
        String hex = raw.replaceAll("^[0-9A-Fa-f]{3} |[0-9A-Fa-f]:|\\s", "");
        // Find 59 03 or 59 02 marker
        int start = hex.indexOf("5903");
        if (start < 0) start = hex.indexOf("5902");
        if (start < 0) return codes;

        start += 4; // skip the marker
        if (start + 2 <= hex.length()) start += 2; // skip status avail mask byte

        // Parse 4-byte DTC+status records
        for (int i = start; i + 8 <= hex.length(); i += 8) {
            String dtcHex = hex.substring(i, i + 6);  // 3 bytes
            if (dtcHex.equals("000000")) continue; // padding

            String decoded = decodeUdsDtc(dtcHex);
            if (decoded != null && !codes.contains(decoded)) {
                codes.add(decoded);
            }
        }
        return codes;
    }

    /**
     * Decode UDS 3-byte DTC format to a code string.
     *   Byte1 bits 7-6: prefix letter
     *   Byte1 bits 5-0 + Byte2: rest
     *   Byte3: failure type (subtype)
     */
    private String decodeUdsDtc(String hex6) {
        try {
            int b1 = Integer.parseInt(hex6.substring(0, 2), 16);
            int b2 = Integer.parseInt(hex6.substring(2, 4), 16);
            int b3 = Integer.parseInt(hex6.substring(4, 6), 16);
            char[] prefixes = {'P', 'C', 'B', 'U'};
            char prefix = prefixes[(b1 >> 6) & 0x03];
            int d1 = (b1 & 0x3F) << 8 | b2;
            String code = String.format("%c%04X", prefix, d1);
            if (b3 != 0) {
                code += String.format("-%02X", b3); // sub-type extension
            }
            return code;
        } catch (Exception e) {
            return null;
        }
    }


    // ── Full diagnostic scan ──────────────────────────────────────────────────

    // ── Per-module result passed to caller ──────────────────────────────────
    public static class ScanResult {
        public String vin;
        public List<String[]> allDtcs;         // flat list [module,dtc]
        public List<Module> modules;           // per-module breakdown
        public boolean success;
        public String error;

        public static class Module {
            public String name;
            public String address;
            public List<String> dtcs;
            public boolean responding = true;
        }
    }

    // Modules that answered during the last enhanced/MS-CAN scan
    public List<String> respondingModules = new ArrayList<>();

    /**
     * Full diagnostic scan: VIN, generic DTCs and per-module DTCs
     * (plus the MS-CAN scan for some adapters), grouped per module.
     */
    public ScanResult fullScan() {
        ScanResult result = new ScanResult();

        if (!isConnected()) {
            result.success = false;
            result.error = "Not connected to adapter";
            return result;
        }

        result.vin = readVin();
        List<String> pcmDtcs = readDtcs();           // broadcast 0x03/0x07 fallback
        List<String[]> enhanced = readEnhancedDtcs(); // per-module scan (primary)
        if (adapterType.equals("STN") || adapterType.equals("OBDLink")) {
            enhanced.addAll(readMsCanModules());
        }

        // Build per-module result map
        Map<String, ScanResult.Module> modMap = new LinkedHashMap<>();

        for (String modName : respondingModules) {
            ScanResult.Module m = new ScanResult.Module();
            m.name = modName;
            for (String[] def : FORD_MODULES) {
                if (def[2].equals(modName)) { m.address = def[0]; break; }
            }
            m.dtcs = new ArrayList<>();
            m.responding = true;
            modMap.put(modName, m);
        }

        // Add enhanced per-module DTC results
        for (String[] entry : enhanced) {
            String modName = entry[0];
            String modAddr = entry[1];
            String dtc     = entry[2];
            ScanResult.Module m = modMap.get(modName);
            if (m == null) {
                m = new ScanResult.Module();
                m.name = modName; m.address = modAddr;
                m.dtcs = new ArrayList<>(); m.responding = true;
                modMap.put(modName, m);
            }
            m.dtcs.add(dtc);
        }

        // Add PCM broadcast fallback DTCs (if the per-module scan didn't catch them)
        if (!modMap.containsKey("PCM")) {
            ScanResult.Module m = new ScanResult.Module();
            m.name = "PCM"; m.address = "7E0";
            m.dtcs = new ArrayList<>(pcmDtcs);
            m.responding = true;
            modMap.put("PCM", m);
        } else {
            // PCM already in map — merge broadcast DTCs in as well (union)
            for (String code : pcmDtcs) {
                if (!modMap.get("PCM").dtcs.contains(code)) {
                    modMap.get("PCM").dtcs.add(code);
                }
            }
        }

        result.modules = new ArrayList<>(modMap.values());
        result.success = (result.vin != null && !result.vin.isEmpty())
                      || !respondingModules.isEmpty()
                      || !enhanced.isEmpty()
                      || !pcmDtcs.isEmpty();
        if (!result.success) {
            // Nothing answered at all. Be explicit — a null VIN + empty DTC list
            // would otherwise read as "all clear".
            result.error = "No response from the vehicle — the scan read no data. "
                + "This is NOT a clean result; check the adapter connection and that the key is on.";
        }

        // Flat list
        result.allDtcs = new ArrayList<>();
        for (ScanResult.Module m : result.modules) {
            for (String dtc : m.dtcs) {
                result.allDtcs.add(new String[]{m.name, dtc});
            }
        }

        return result;
    }

    // ── Getters for status display ────────────────────────────────────────────

    public String getAdapterType()     { return adapterType; }
    public String getAdapterFirmware() { return adapterFirmware; }
    public String getAdapterProtocol() { return adapterProtocol; }
    public String getAdapterVoltage()  { return adapterVoltage; }
    public String getConnectedIp()     { return connectedIp; }
    public int    getConnectedPort()   { return connectedPort; }
}
