package com.selvevel.app;

import static com.selvevel.app.AppHost.bridge;
import static com.selvevel.app.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The decoding rules the scan jobs rest on, called directly. */
@RunWith(RobolectricTestRunner.class)
public class ElmRulesTest {
    private final ElmBridge elm = new ElmBridge();

    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Test
    public void dtcLetterComesFromTopTwoBits() throws Exception {
        assertEquals("P0171", call(elm, "decodeDtc", "0171"));
        assertEquals("C0035", call(elm, "decodeDtc", "4035"));
        assertEquals("B1234", call(elm, "decodeDtc", "9234"));
        assertEquals("U3401", call(elm, "decodeDtc", "F401"));
        assertNull(call(elm, "decodeDtc", "0000"));
    }

    @Test
    public void vinFromOneLinePerFrameReply() throws Exception {
        String legacy = "49 02 01 00 00 00 31 49 02 02 46 4D 43 55 49 02 03 30 47 39 58 "
            + "49 02 04 4B 41 31 32 49 02 05 33 34 35 36";
        assertEquals("1FMCU0G9XKA123456", call(elm, "parseVin", legacy));
    }

    @Test
    public void protocolNamesFromLastCharacter() throws Exception {
        assertEquals("SAE J1850 PWM", call(elm, "parseProtocolName", "1"));
        assertEquals("SAE J1850 VPW", call(elm, "parseProtocolName", "A2"));
        assertEquals("ISO 15765 CAN (11bit/500k)", call(elm, "parseProtocolName", " A6 "));
        assertEquals("SAE J1939 CAN", call(elm, "parseProtocolName", "A"));
        assertEquals("User1 CAN", call(elm, "parseProtocolName", "B"));
        assertEquals("Unknown", call(elm, "parseProtocolName", " "));
    }

    @Test
    public void pidFormulas() throws Exception {
        ScanBridge scan = bridge(launch().get());
        assertEquals(1726.0, (double) call(scan, "parsePidValue", "010C", "41 0C 1A F8"), 1e-9);
        assertEquals(90.0, (double) call(scan, "parsePidValue", "0105", "41 05 82"), 1e-9);
        assertEquals(50.196, (double) call(scan, "parsePidValue", "0104", "41 04 80"), 1e-3);
        assertEquals(50.196, (double) call(scan, "parsePidValue", "0143", "41 43 00 80"), 1e-3);
        assertEquals(3.55, (double) call(scan, "parsePidValue", "0110", "41 10 01 63"), 1e-9);
        assertEquals(14.2, (double) call(scan, "parsePidValue", "0142", "41 42 37 78"), 1e-9);
        assertEquals(-4.0, (double) call(scan, "parsePidValue", "010E", "41 0E 78"), 1e-9);
        assertEquals(101.0, (double) call(scan, "parsePidValue", "010B", "41 0B 65"), 1e-9);
        assertTrue(Double.isNaN((double) call(scan, "parsePidValue", "010C", "NO DATA")));
    }
}
