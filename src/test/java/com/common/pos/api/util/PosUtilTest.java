/*
 * Checks what PosUtil hands to the native calls and what it makes of their answers. Each test
 * calls a public method, then looks up the arguments recorded under the native's name in
 * ShadowPosUtil.calls, or first sets a value the native will return. calls is static and shared by
 * every test, so it is cleared before each one and a test sees only its own calls. The Wiegand
 * cases pin bit layouts, the special Wiegand and fill light cases pin input checks, and the
 * scanner cases pin the exception texts.
 */
package com.common.pos.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.common.pos.api.shadows.ShadowPosUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The calls that run through the terminal's native libraries, on their stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PosUtilTest {

    @Before
    public void clearCalls() {
        ShadowPosUtil.calls.clear();
    }

    @Test
    public void fillLightTakesTheNativePathByModel() throws Exception {
        TestDevice.setModel("TPS980P");
        assertEquals(0, PosUtil.setLedLight(120));
        // The middle argument is the level as decimal text and the last is its length: "120" gives
        // 3, and "45" below gives 2. The first argument is 1 on TPS980P and 0 on TPS450.
        assertEquals(Arrays.asList(1, "120", 3), ShadowPosUtil.calls.get("setLedLightJNI"));
        assertEquals(120, PosUtil.getLedLight());

        TestDevice.setModel("TPS450");
        assertEquals(0, PosUtil.setLedLight(45));
        assertEquals(Arrays.asList(0, "45", 2), ShadowPosUtil.calls.get("setLedLightJNI"));
        assertEquals(45, PosUtil.getLedLight());
    }

    @Test
    public void fillLightGoesThroughTheSysfsNodeOnTps465() throws Exception {
        TestDevice.setModel("TPS465");
        File node = TestDevice.file("sys/class/backlight/rk28_bl_sub/brightness");
        node.getParentFile().mkdirs();
        // On TPS465 the value goes to the sysfs node under DEVICE_ROOT with no native call, and
        // the set is expected to return -1.
        assertEquals(-1, PosUtil.setLedLight(77));
        assertEquals("77", Files.readString(node.toPath()).trim());
        assertEquals(77, PosUtil.getLedLight());
        assertFalse(ShadowPosUtil.calls.containsKey("setLedLightJNI"));

        // An empty node holds no number, and the read is expected to give -1.
        Files.writeString(node.toPath(), "");
        assertEquals(-1, PosUtil.getLedLight());
    }

    @Test
    public void fillLightOutOfRangeSetsNothing() throws Exception {
        TestDevice.setModel("TPS980P");
        // Levels are expected to lie from 0 to 255; a value on either side returns -1 before any
        // native is called.
        assertEquals(-1, PosUtil.setLedLight(256));
        assertEquals(-1, PosUtil.setLedLight(-1));
        assertTrue(ShadowPosUtil.calls.isEmpty());
    }

    @Test
    public void vendorStorageReadsBackWhatWasWritten() {
        assertEquals(0, PosUtil.write_VendorStorage("SN-0042", 3));
        // The length handed on is 7, the number of characters in "SN-0042".
        assertEquals(Arrays.asList("SN-0042", 7, 3), ShadowPosUtil.calls.get("writeVendorStorage"));
        assertEquals("SN-0042", PosUtil.read_VendorStorage(3));

        // Reading back the text NULL, and reading back text with a non-ASCII letter, are both
        // expected to give null.
        PosUtil.write_VendorStorage("NULL", 4);
        assertNull(PosUtil.read_VendorStorage(4));
        PosUtil.write_VendorStorage("caf\u00e9", 5);
        assertNull(PosUtil.read_VendorStorage(5));
    }

    private static void assertWgPackage(long card, int type, long low, long high) {
        assertEquals(0, PosUtil.sendWgPackage(card, type));
        assertEquals(Arrays.asList(low, high), ShadowPosUtil.calls.get("getWgStatus"));
    }

    @Test
    public void wiegandFramesCarryParityAndMode() {
        // WG26: even parity over the first 12 card bits leads, odd parity over the last 12 trails.
        assertWgPackage(1, PosUtil.WG26, 0b10, 26);
        // Card 4099 is bit 12 plus 3. The first 12 bits hold one 1, so even parity sets bit 25;
        // the last 12 hold two, so odd parity sets bit 0. The card sits shifted left by one
        // between them.
        assertWgPackage((1 << 12) | 3, PosUtil.WG26, (1L << 25) | (((1 << 12) | 3) << 1) | 1, 26);
        // WG34: 34 bits, the first 32 in the low word; the last two bits, then the mode, in the high.
        assertWgPackage(0xFFFF0001L, PosUtil.WG34, 0x7FFF8000L, (1L << 31) | 34);
        // The first half, 0x0001, has one 1, so even parity is 1. The second half has none, so odd
        // parity is also 1 and lands in bit 30, after the card's final 0 in bit 31.
        assertWgPackage(0x00010000L, PosUtil.WG34, 0x80008000L, (1L << 30) | 34);
        // WGBD: "11" before the card padded to 30 bits, then sent as WG34.
        assertWgPackage(5, PosUtil.WGBD, 0x60000002L, (1L << 31) | (1L << 30) | 34);
    }

    @Test
    public void specialWiegandHandsOnValidBitsAndTimes() {
        // The bit count follows the text's length, and the times default to 100 and 2000 when not
        // given.
        assertEquals(0, PosUtil.sendSpecialWG("1011"));
        assertEquals(Arrays.asList("1011", 4, 100, 2000), ShadowPosUtil.calls.get("specialWG"));
        assertEquals(0, PosUtil.sendSpecialWG("110", 5, 600));
        assertEquals(Arrays.asList("110", 3, 5, 600), ShadowPosUtil.calls.get("specialWG"));

        ShadowPosUtil.calls.clear();
        char[] bits = new char[129];
        Arrays.fill(bits, '1');
        // null, empty text, a character other than 0 or 1, and 129 bits are each expected to give
        // -2 with no native call.
        for (String bad : new String[]{null, "", "10a1", new String(bits)}) {
            assertEquals(-2, PosUtil.sendSpecialWG(bad));
        }
        // A first time of 501 is refused as well.
        assertEquals(-2, PosUtil.sendSpecialWG("1", 501, 100));
        assertFalse(ShadowPosUtil.calls.containsKey("specialWG"));
    }

    @Test
    public void barcodeScanReturnsThePresentedCode() throws Exception {
        ShadowPosUtil.presentBarcode("6901234567892");
        assertEquals("6901234567892", PosUtil.barcode_scaner(1000));
        // Non-ASCII text must round-trip, so the bytes read are decoded as UTF-8 into the returned
        // string.
        ShadowPosUtil.presentBarcode("条码-\u00e9");
        assertEquals("条码-\u00e9", PosUtil.barcode_scaner(1000));
    }

    private static void assertScanFails(String message) {
        try {
            // A 50 ms wait keeps the timeout case short; the result is ignored because only the
            // exception counts.
            PosUtil.barcode_scaner(50);
            fail("no exception");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void barcodeScanFailsOnTimeoutAndOverflow() {
        // Nothing has been presented, so the read times out.
        assertScanFails("Read Timeout");
        // 2049 bytes are expected not to fit, giving Read Error rather than a code cut short.
        char[] code = new char[2049];
        Arrays.fill(code, '7');
        ShadowPosUtil.presentBarcode(new String(code));
        assertScanFails("Read Error");
    }

    @Test
    public void rs485HandsTheTimeOnInMicroseconds() {
        // The time is given in milliseconds and passed on in microseconds: the default 100 becomes
        // 100000, and 20 becomes 20000.
        assertEquals(0, PosUtil.setRs485Status(1));
        assertEquals(Arrays.asList(1, 100000), ShadowPosUtil.calls.get("setRs485StatusJNI"));
        assertEquals(0, PosUtil.setRs485Status(0, 20));
        assertEquals(Arrays.asList(0, 20000), ShadowPosUtil.calls.get("setRs485StatusJNI"));
    }

    @Test
    public void linesAndStatusReachTheTerminal() {
        assertEquals(0, PosUtil.setCameraPower(1));
        assertEquals(Arrays.asList(1), ShadowPosUtil.calls.get("setCameraPower"));
        assertEquals(0, PosUtil.setColorLed(2, 1));
        assertEquals(Arrays.asList(2, 1), ShadowPosUtil.calls.get("setColorLed"));

        // getMsrPower2 is expected to give back what setMsrPower last set.
        PosUtil.setMsrPower(1);
        assertEquals(1, PosUtil.getMsrPower2());

        // The sensor read passes on whatever value the native returns.
        ShadowPosUtil.status.put("getPriximitySensorStatus", 1);
        assertEquals(1, PosUtil.getPriximitySensorStatus());
    }
}
