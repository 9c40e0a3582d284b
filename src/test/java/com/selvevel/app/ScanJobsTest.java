package com.selvevel.app;

import static com.selvevel.app.AppHost.bridge;
import static com.selvevel.app.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import standin.Elm327Device;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanJobsTest.SppLink.class)
public class ScanJobsTest {
    private static final String OBD_MAC = "00:1D:A5:68:98:8B";
    private static final String HEADSET_MAC = "00:11:22:33:44:55";

    /** The host's Bluetooth: each SPP socket a device makes is linked to the adapter stand-in. */
    @Implements(BluetoothDevice.class)
    public static class SppLink extends ShadowBluetoothDevice {
        static Elm327Device adapter;
        static final List<String> dialed = new ArrayList<>();
        static BluetoothSocket lastSocket;
        @RealObject BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return link(uuid.equals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        }

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return link(channel == 1);
        }

        private BluetoothSocket link(boolean serialPort) throws IOException {
            dialed.add(device.getAddress());
            if (!serialPort || !device.getAddress().equals(OBD_MAC)) throw new IOException("Service discovery failed");
            lastSocket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket link = Shadow.extract(lastSocket);
            adapter.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
            return lastSocket;
        }
    }

    private Elm327Device elm;
    private ScanBridge bridge;

    private static Elm327Device vehicle(String identity) {
        Elm327Device elm = new Elm327Device(identity);
        elm.vin = "1FMCU0G9XKA123456";
        elm.storedDtcs.add("P0171");
        elm.pendingDtcs.add("P0300");
        elm.hsModules.put("7E0", new ArrayList<>());
        elm.hsModules.put("720", new ArrayList<>(List.of("B1234-56", "U0401-00")));
        elm.hsModules.put("760", new ArrayList<>(List.of("U0100")));
        elm.msModules.put("726", new ArrayList<>(List.of("C0035-11")));
        elm.msModules.put("797", new ArrayList<>());
        return elm;
    }

    private static void pair(String... namesAndMacs) {
        Set<BluetoothDevice> bonded = new java.util.LinkedHashSet<>();
        for (int i = 0; i < namesAndMacs.length; i += 2) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(namesAndMacs[i + 1]);
            shadowOf(d).setName(namesAndMacs[i]);
            bonded.add(d);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        elm = vehicle("ELM327 v1.5").serveTcp(35000);
        SppLink.adapter = elm;
        SppLink.dialed.clear();
        bridge = bridge(launch().get());
    }

    @After
    public void tearDown() throws Exception {
        bridge.scanDisconnect();
        elm.close();
    }

    private JSONObject connectWifi() throws Exception {
        JSONObject r = new JSONObject(bridge.scanConnectTo("127.0.0.1", 35000));
        assertTrue(r.toString(), r.getBoolean("success"));
        return r;
    }

    @Test
    public void scanConnectToResetsAndChecksAdapterOverWifi() throws Exception {
        JSONObject r = connectWifi();
        assertEquals("127.0.0.1:35000", r.getString("port"));
        JSONObject adapter = r.getJSONObject("adapter");
        assertEquals("ELM327", adapter.getString("type"));
        assertEquals("v1.5", adapter.getString("firmware"));
        assertEquals("ISO 15765 CAN (11bit/500k)", adapter.getString("protocol"));
        assertEquals("12.6V", adapter.getString("voltage"));

        assertFalse(new JSONObject(bridge.scanConnectTo("127.0.0.1", 35001)).getBoolean("success"));
    }

    @Test
    public void scanConnectTriesPairedObdAdaptersThenWifi() throws Exception {
        pair("JBL Headset", HEADSET_MAC, "OBDII", OBD_MAC);
        JSONObject bt = new JSONObject(bridge.scanConnect());
        assertEquals("bluetooth", bt.getString("connection_type"));
        assertEquals("OBDII", bt.getString("port"));
        assertEquals(List.of(OBD_MAC), SppLink.dialed);

        pair("JBL Headset", HEADSET_MAC);
        JSONObject wifi = new JSONObject(bridge.scanConnect());
        assertEquals("wifi", wifi.getString("connection_type"));
        assertEquals("127.0.0.1:35000", wifi.getString("port"));
        assertEquals("ELM327", wifi.getJSONObject("adapter").getString("type"));
    }

    @Test
    public void listBluetoothDevicesGivesPairedNamesAndAddresses() throws Exception {
        pair("OBDII", OBD_MAC, "JBL Headset", HEADSET_MAC);
        JSONArray devices = new JSONArray(bridge.listBluetoothDevices());
        assertEquals(2, devices.length());
        assertEquals("OBDII", devices.getJSONObject(0).getString("name"));
        assertEquals(OBD_MAC, devices.getJSONObject(0).getString("address"));
    }

    @Test
    public void scanConnectBluetoothAndSendCommandReconnectSilentlyAfterLinkDrop() throws Exception {
        pair("OBDII", OBD_MAC);
        JSONObject r = new JSONObject(bridge.scanConnectBluetooth(OBD_MAC));
        assertTrue(r.getBoolean("success"));
        assertEquals("bluetooth", r.getString("connection_type"));
        assertEquals("ISO 15765 CAN (11bit/500k)", r.getJSONObject("adapter").getString("protocol"));

        assertEquals("41 00 00 00 00 00", bridge.scanSendCommand("0100"));
        assertEquals("?", bridge.scanSendCommand("ATXYZ"));

        ((ShadowBluetoothSocket) Shadow.extract(SppLink.lastSocket)).getOutputStreamSink().close();
        elm.batteryVolts = 12.1;
        assertEquals("12.1V", bridge.scanSendCommand("ATRV"));
        assertEquals(List.of(OBD_MAC, OBD_MAC), SppLink.dialed);

        assertFalse(new JSONObject(bridge.scanConnectBluetooth(HEADSET_MAC)).getBoolean("success"));
    }

    @Test
    public void scanFullScanGroupsDtcsByModule() throws Exception {
        connectWifi();
        JSONObject r = new JSONObject(bridge.scanFullScan());
        assertTrue(r.getBoolean("success"));
        assertEquals("1FMCU0G9XKA123456", r.getJSONObject("vehicle").getString("vin"));
        assertEquals(2019, r.getJSONObject("vehicle").getInt("year"));
        elm.vin = "1FAFP53U97A123456";
        assertEquals(2007, new JSONObject(bridge.scanFullScan()).getJSONObject("vehicle").getInt("year"));
        elm.vin = "1FMCU0G9XKA123456";

        JSONArray modules = r.getJSONArray("modules");
        assertEquals("[PCM, IPC, APIM]", names(modules, "name"));
        assertEquals("7E0", modules.getJSONObject(0).getString("address"));
        assertEquals("FAULT", modules.getJSONObject(0).getString("status"));
        assertEquals(2, modules.getJSONObject(1).getInt("dtc_count"));

        JSONArray dtcs = r.getJSONArray("dtcs");
        assertEquals("[P0171, P0300, B1234-56, U0401, U0100]", names(dtcs, "code"));
        assertEquals("IPC", dtcs.getJSONObject(2).getString("module"));
        assertEquals("Body fault", dtcs.getJSONObject(2).getString("description"));
    }

    @Test
    public void scanFullScanReachesMsCanWithStnAdapterAndFailsWhenNothingAnswers() throws Exception {
        elm.close();
        elm = vehicle("OBDLink MX+ STN2255 v5.10.3").serveTcp(35000);
        connectWifi();
        JSONObject r = new JSONObject(bridge.scanFullScan());
        assertEquals("[PCM, IPC, APIM, ABS, HVAC]", names(r.getJSONArray("modules"), "name"));
        assertEquals("OK", r.getJSONArray("modules").getJSONObject(4).getString("status"));
        assertTrue(names(r.getJSONArray("dtcs"), "code").endsWith("C0035-11]"));

        elm.keyOn = false;
        JSONObject none = new JSONObject(bridge.scanFullScan());
        assertFalse(none.getBoolean("success"));
        assertTrue(none.getString("error").startsWith("No response from the vehicle"));
    }

    @Test
    public void scanReadDtcsGivesPcmAndModuleCodes() throws Exception {
        connectWifi();
        JSONArray dtcs = new JSONObject(bridge.scanReadDTCs()).getJSONArray("dtcs");
        assertEquals("[P0171, P0300, B1234-56, U0401, U0100]", names(dtcs, "code"));
        assertEquals("[PCM, PCM, IPC, IPC, APIM]", names(dtcs, "module"));
    }

    @Test
    public void scanClearDtcsEmptiesTheNextRead() throws Exception {
        connectWifi();
        elm.hsModules.clear();   // a vehicle with engine codes only
        assertTrue(new JSONObject(bridge.scanClearDTCs()).getBoolean("success"));
        assertEquals(0, new JSONObject(bridge.scanReadDTCs()).getJSONArray("dtcs").length());
    }

    @Test
    public void scanReadVinReadsMultiFrameReply() throws Exception {
        connectWifi();
        assertEquals("1FMCU0G9XKA123456", new JSONObject(bridge.scanReadVIN()).getString("vin"));
        elm.vin = null;
        assertFalse(new JSONObject(bridge.scanReadVIN()).getBoolean("success"));
    }

    @Test
    public void scanLiveDataDecodesSupportedPidsAndLeavesOutOthers() throws Exception {
        elm.pids.put(0x0C, 850.0);
        elm.pids.put(0x0D, 63.0);
        elm.pids.put(0x05, 91.0);
        elm.pids.put(0x42, 14.2);
        connectWifi();
        JSONObject readings = new JSONObject(bridge.scanLiveData("[\"010C\",\"010D\",\"0105\",\"0142\",\"015C\"]"))
            .getJSONObject("readings");
        assertEquals(850.0, readings.getJSONObject("010C").getDouble("value"), 0.001);
        assertEquals(63.0, readings.getJSONObject("010D").getDouble("value"), 0.001);
        assertEquals(91.0, readings.getJSONObject("0105").getDouble("value"), 0.001);
        assertEquals(14.2, readings.getJSONObject("0142").getDouble("value"), 0.001);
        assertFalse(readings.has("015C"));
    }

    @Test
    public void adapterInfoStatusAndDisconnect() throws Exception {
        assertFalse(new JSONObject(bridge.scanGetStatus()).getBoolean("connected"));
        connectWifi();
        assertTrue(bridge.scanIsConnected());

        JSONObject info = new JSONObject(bridge.scanGetAdapterInfo());
        assertEquals("127.0.0.1", info.getString("ip"));
        assertEquals(35000, info.getInt("port"));
        assertEquals("v1.5", info.getString("firmware"));
        JSONObject status = new JSONObject(bridge.scanGetStatus());
        assertEquals("127.0.0.1:35000", status.getString("port"));
        assertEquals("12.6V", status.getJSONObject("adapter").getString("voltage"));

        assertTrue(new JSONObject(bridge.scanDisconnect()).getBoolean("success"));
        assertFalse(bridge.scanIsConnected());
        assertFalse(new JSONObject(bridge.scanGetAdapterInfo()).getBoolean("connected"));
    }

    private static String names(JSONArray array, String key) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(array.getJSONObject(i).getString(key));
        return values.toString();
    }
}
