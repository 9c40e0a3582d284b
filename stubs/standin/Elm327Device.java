// Stand-in for an ELM327 OBD-II adapter plugged into a vehicle (a device that can't be had here),
// written from the ELM327 data sheet, SAE J1979/J2012 and ISO 14229. Every answer is computed from
// the adapter's settings and the vehicle state below, which whoever starts it sets. It talks over
// TCP on 127.0.0.1 (serveTcp, as a WiFi adapter) or over any pair of streams (attach, as the
// Bluetooth SPP link). The vehicle is ISO 15765-4 CAN 11 bit/500 kbit (protocol 6); MS-CAN modules
// answer only on protocol B set to 125 kbit (AT PB xx 04).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Elm327Device {
    // Vehicle state
    public volatile boolean keyOn = true;
    public volatile String vin;
    public volatile double batteryVolts = 12.6;
    /** Mode 01 PID number -> value in the J1979 unit (rpm, km/h, °C, %, kPa, g/s, V, ° before TDC). */
    public final Map<Integer, Double> pids = new ConcurrentHashMap<>();
    public final List<String> storedDtcs = new CopyOnWriteArrayList<>();
    public final List<String> pendingDtcs = new CopyOnWriteArrayList<>();
    /** Request id -> UDS DTCs such as "B1234-56" (sub-type after the dash), per bus. */
    public final Map<String, List<String>> hsModules = new ConcurrentHashMap<>();
    public final Map<String, List<String>> msModules = new ConcurrentHashMap<>();

    private final String identity;
    // Adapter settings, as AT Z leaves them
    private boolean echo, linefeeds, spaces, headers;
    private char protocol;
    private boolean detected;
    private int pbDivisor = 0x04;   // PP 2D default: 500 / 4 = 125 kbit
    private String header, receiveFilter;
    private ServerSocket server;
    private Thread accept;

    public Elm327Device(String identity) {
        this.identity = identity;
        reset();
    }

    private void reset() {
        echo = true; linefeeds = false; spaces = true; headers = false;
        protocol = '0'; detected = false; header = "7DF"; receiveFilter = null;
    }

    /** Serves each TCP connection on 127.0.0.1:port, as a WiFi adapter does. */
    public Elm327Device serveTcp(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    attach(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        }, "elm327-tcp");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops serving TCP; the port is free again once this returns. */
    public void close() throws Exception {
        server.close();
        accept.join();
    }

    /** Answers the commands read from in on out until in ends, as over a Bluetooth SPP link. */
    public void attach(InputStream in, OutputStream out) {
        Thread session = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                for (int b; (b = in.read()) != -1; ) {
                    if (b == '\r') {
                        out.write(answer(line.toString()).getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        line.setLength(0);
                    } else if (b != '\n') {
                        line.append((char) b);
                    }
                }
            } catch (IOException e) {
                // link closed
            }
        }, "elm327-session");
        session.setDaemon(true);
        session.start();
    }

    private synchronized String answer(String received) {
        String echoed = echo ? received + "\r" : "";   // echoed as received, before the command acts
        String cmd = received.replace(" ", "").toUpperCase();
        String reply = cmd.startsWith("AT") ? at(cmd.substring(2)) : request(cmd);
        return (echoed + reply + "\r\r>").replace("\r", linefeeds ? "\r\n" : "\r");
    }

    private String at(String c) {
        if (c.equals("Z")) { reset(); return "\r" + identity; }
        if (c.matches("[ELSH][01]")) {
            boolean on = c.charAt(1) == '1';
            switch (c.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                case 'S': spaces = on; break;
                default: headers = on;
            }
            return "OK";
        }
        if (c.equals("RV")) return String.format(java.util.Locale.US, "%.1fV", batteryVolts);
        if (c.equals("DPN")) return (protocol == '0' ? "A" + (detected ? "6" : "0") : String.valueOf(protocol));
        if (c.matches("SPA?[0-9A-C]")) { protocol = c.charAt(c.length() - 1); detected = false; return "OK"; }
        if (c.matches("SH[0-9A-F]{3}")) { header = c.substring(2); return "OK"; }
        if (c.matches("CRA([0-9A-F]{3})?")) { receiveFilter = c.length() > 3 ? c.substring(3) : null; return "OK"; }
        if (c.matches("PB[0-9A-F]{4}")) { pbDivisor = Integer.parseInt(c.substring(4), 16); return "OK"; }
        if (c.matches("AL|PC|ST[0-9A-F]{2}|PP[0-9A-F]{2}(SV[0-9A-F]{2}|ON|OFF)")) return "OK";
        return "?";
    }

    /** An OBD or UDS request: finds who answers on the active bus and formats the reply. */
    private String request(String hex) {
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9A-F]+")) return "?";
        int[] data = new int[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);

        Map<String, List<String>> bus;
        if (protocol == '0' || protocol == '6') bus = hsModules;
        else if (protocol == 'B' && pbDivisor == 0x04) bus = msModules;
        else return "CAN ERROR";
        if (!keyOn) return "NO DATA";
        if (protocol == '0') detected = true;

        int[] reply = null;
        String from;
        if (data[0] <= 0x0A && bus == hsModules && (header.equals("7DF") || header.equals("7E0"))) {
            reply = obd(data);
            from = "7E8";
        } else {
            List<String> dtcs = bus.get(header);
            if (dtcs != null) reply = uds(data, dtcs);
            from = String.format("%03X", Integer.parseInt(header, 16) + 8);
        }
        if (reply == null || (receiveFilter != null && !receiveFilter.equals(from))) return "NO DATA";
        return frames(from, reply);
    }

    private int[] obd(int[] d) {
        switch (d[0]) {
            case 0x01:
                if (d.length < 2) return null;
                if (d[1] % 0x20 == 0) return supportedPids(d[1]);
                Double value = pids.get(d[1]);
                return value == null ? null : concat(new int[]{0x41, d[1]}, encodePid(d[1], value));
            case 0x03: return dtcReply(0x43, storedDtcs);
            case 0x07: return dtcReply(0x47, pendingDtcs);
            case 0x04:
                storedDtcs.clear();
                pendingDtcs.clear();
                return new int[]{0x44};
            case 0x09:
                if (d.length < 2 || d[1] != 0x02 || vin == null) return null;
                int[] r = new int[3 + vin.length()];
                r[0] = 0x49; r[1] = 0x02; r[2] = 0x01;
                for (int i = 0; i < vin.length(); i++) r[3 + i] = vin.charAt(i);
                return r;
            default: return null;
        }
    }

    /** 41 nn and a bitmap of the PIDs nn+1..nn+0x20 the vehicle has (the last bit: any above). */
    private int[] supportedPids(int base) {
        long bits = 0;
        for (int pid : pids.keySet()) {
            if (pid > base && pid <= base + 0x20) bits |= 1L << (base + 0x20 - pid);
            if (pid > base + 0x20) bits |= 1;
        }
        return new int[]{0x41, base, (int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
    }

    /** The SAE J1979 formulas, turned around: a value in its unit to the PID's data bytes. */
    static int[] encodePid(int pid, double v) {
        switch (pid) {
            case 0x0C: return word(v * 4);
            case 0x10: return word(v * 100);
            case 0x42: return word(v * 1000);
            case 0x43: return word(v * 255 / 100);
            case 0x04: case 0x11: case 0x2F: return new int[]{(int) Math.round(v * 255 / 100)};
            case 0x05: case 0x0F: case 0x46: case 0x5C: return new int[]{(int) Math.round(v + 40)};
            case 0x0E: return new int[]{(int) Math.round((v + 64) * 2)};
            default: return new int[]{(int) Math.round(v)};   // 0D km/h, 0B kPa, ...
        }
    }

    private static int[] word(double v) {
        int w = (int) Math.round(v);
        return new int[]{w >> 8, w & 0xFF};
    }

    /** Mode 03/07 on CAN: response id, count, then two bytes a DTC (SAE J2012). */
    private int[] dtcReply(int sid, List<String> codes) {
        int[] r = new int[2 + 2 * codes.size()];
        r[0] = sid;
        r[1] = codes.size();
        for (int i = 0; i < codes.size(); i++) {
            int dtc = dtcValue(codes.get(i));
            r[2 + 2 * i] = dtc >> 8;
            r[3 + 2 * i] = dtc & 0xFF;
        }
        return r;
    }

    /** "P0171" -> 0x0171: the letter in the top two bits, then the four digits. */
    static int dtcValue(String code) {
        return "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1, 5), 16);
    }

    /** UDS services a module answers: 10 session control, 19 02 DTCs by status mask (ISO 14229). */
    private int[] uds(int[] d, List<String> dtcs) {
        if (d[0] == 0x10 && d.length == 2) return new int[]{0x50, d[1]};
        if (d[0] == 0x19 && d.length == 3 && d[1] == 0x02) {
            final int status = 0x08;   // confirmedDTC
            List<Integer> r = new ArrayList<>(List.of(0x59, 0x02, 0xFF));
            for (String code : dtcs) {
                if ((status & d[2]) == 0) continue;
                int dtc = dtcValue(code);
                r.add(dtc >> 8);
                r.add(dtc & 0xFF);
                r.add(code.length() > 6 ? Integer.parseInt(code.substring(6), 16) : 0);
                r.add(status);
            }
            return r.stream().mapToInt(Integer::intValue).toArray();
        }
        return new int[]{0x7F, d[0], 0x11};   // serviceNotSupported
    }

    /** ISO 15765 frames as the ELM327 prints them, honouring AT H and AT S. */
    private String frames(String from, int[] payload) {
        List<String> lines = new ArrayList<>();
        String sep = spaces ? " " : "";
        if (payload.length <= 7) {
            lines.add((headers ? from + sep + hex(new int[]{payload.length}, sep) + sep : "") + hex(payload, sep));
        } else {
            if (!headers) lines.add(String.format("%03X", payload.length));
            for (int start = 0, n = 0; start < payload.length; n++) {
                int size = n == 0 ? 6 : 7;
                int[] part = java.util.Arrays.copyOfRange(payload, start, Math.min(start + size, payload.length));
                String pci = n == 0 ? hex(new int[]{0x10 | payload.length >> 8, payload.length & 0xFF}, sep)
                                    : hex(new int[]{0x20 | n & 0x0F}, sep);
                lines.add((headers ? from + sep + pci : String.format("%X:", n & 0x0F)) + sep + hex(part, sep));
                start += size;
            }
        }
        return String.join("\r", lines);
    }

    private static String hex(int[] bytes, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) sb.append(sb.length() > 0 ? sep : "").append(String.format("%02X", b));
        return sb.toString();
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
