/*
 * Everything the shadow holds sits in static maps and a queue, shared by all calls of a run:
 * setLedLightJNI and writeVendorStorage also keep their value for getLedLightJNI and
 * readVendorStorage, getMsrPower2 reads back the argument that setMsrPower recorded in calls, and
 * decodeRead takes codes from the queue that presentBarcode fills. Being static, these values
 * carry from one test to the next until a test clears the public calls and status maps.
 */
package com.common.pos.api.shadows;

import com.common.pos.api.util.PosUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the terminal's native libraries posutil and barcode: a Robolectric shadow of
 * PosUtil's natives. A set call records its arguments under its name and returns 0; a get call
 * returns what its set recorded; a sensor or status read returns the value held for it, 0 until a
 * run sets it; the scanner waits for a code presented to it.
 */
@Implements(PosUtil.class)
public class ShadowPosUtil {
    /** The arguments of the last call of each set, by the native's name. */
    public static final Map<String, List<Object>> calls = new ConcurrentHashMap<>();
    /** The values the sensor and status reads return, by the native's name. */
    public static final Map<String, Integer> status = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> ledLight = new ConcurrentHashMap<>();
    private static final Map<Integer, String> vendorStorage = new ConcurrentHashMap<>();
    private static final BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();

    /** Presents a code to the scanner: the next decodeRead takes it. */
    public static void presentBarcode(String code) {
        barcodes.add(code);
    }

    private static int set(String name, Object... args) {
        calls.put(name, Arrays.asList(args));
        return 0;
    }

    private static int status(String name) {
        return status.getOrDefault(name, 0);
    }

    @Implementation
    protected static int setLedLightJNI(int ready, String light, int length) {
        ledLight.put(ready, Integer.valueOf(light));
        return set("setLedLightJNI", ready, light, length);
    }

    @Implementation
    protected static int getLedLightJNI(int ready) {
        return ledLight.getOrDefault(ready, 0);
    }

    @Implementation
    protected static String readVendorStorage(int storageID) {
        return vendorStorage.get(storageID);
    }

    @Implementation
    protected static int writeVendorStorage(String str, int length, int storageID) {
        vendorStorage.put(storageID, str);
        return set("writeVendorStorage", str, length, storageID);
    }

    @Implementation
    protected static int setIdcardPower(int enable) {
        return set("setIdcardPower", enable);
    }

    @Implementation
    protected static int setLedPower(int enable) {
        return set("setLedPower", enable);
    }

    @Implementation
    protected static int setCameraPower(int enable) {
        return set("setCameraPower", enable);
    }

    @Implementation
    protected static int setIRCameraPower(int enable) {
        return set("setIRCameraPower", enable);
    }

    @Implementation
    protected static int setLanPower(int enable) {
        return set("setLanPower", enable);
    }

    @Implementation
    protected static int setOTGPower(int enable) {
        return set("setOTGPower", enable);
    }

    @Implementation
    protected static int getPriximitySensorStatus() {
        return status("getPriximitySensorStatus");
    }

    @Implementation
    protected static int setRelayPower(int enable) {
        return set("setRelayPower", enable);
    }

    @Implementation
    protected static int setRelayPower2RK(int enable) {
        return set("setRelayPower2RK", enable);
    }

    @Implementation
    protected static int setRelayPower2Qualcomm(int enable) {
        return set("setRelayPower2Qualcomm", enable);
    }

    @Implementation
    protected static int setRs485StatusJNI(int enable, int time_us) {
        return set("setRs485StatusJNI", enable, time_us);
    }

    @Implementation
    protected static int getWg26Status(long decodedBufferLong) {
        return status("getWg26Status");
    }

    @Implementation
    protected static int getWg32Status(long decodedBufferLong) {
        return status("getWg32Status");
    }

    @Implementation
    protected static int getWg34Status(long decodedBufferLong) {
        return status("getWg34Status");
    }

    @Implementation
    protected static int getPriximitySensorStatus400b(int decodeRow) {
        return status("getPriximitySensorStatus400b");
    }

    @Implementation
    protected static int setEMC(int enable) {
        return set("setEMC", enable);
    }

    @Implementation
    protected static int setColorLed(int color, int enable) {
        return set("setColorLed", color, enable);
    }

    @Implementation
    protected static int setMsrPower(int enable) {
        return set("setMsrPower", enable);
    }

    @Implementation
    protected static int getMsrPower2() {
        List<Object> msrPower = calls.get("setMsrPower");
        return msrPower == null ? 0 : (Integer) msrPower.get(0);
    }

    @Implementation
    protected static int setFlushLedPower(int enable) {
        return set("setFlushLedPower", enable);
    }

    @Implementation
    protected static int TPS988SetColorLedPower(int color, int enable) {
        return set("TPS988SetColorLedPower", color, enable);
    }

    @Implementation
    protected static int setLedBright(int enable) {
        return set("setLedBright", enable);
    }

    @Implementation
    protected static int setIRLed(int enable) {
        return set("setIRLed", enable);
    }

    @Implementation
    protected static int setSimPower(int enable) {
        return set("setSimPower", enable);
    }

    @Implementation
    protected static int setSimPowerKey(int enable) {
        return set("setSimPowerKey", enable);
    }

    @Implementation
    protected static int setSimRest(int enable) {
        return set("setSimRest", enable);
    }

    @Implementation
    protected static int setLedPower400b(int index_led, int enable) {
        return set("setLedPower400b", index_led, enable);
    }

    @Implementation
    protected static int setJiaJiPower(int enable) {
        return set("setJiaJiPower", enable);
    }

    @Implementation
    protected static int getWgStatus(long cardLow, long cardHigh) {
        return set("getWgStatus", cardLow, cardHigh);
    }

    @Implementation
    protected static int specialWG(String cardNumBin, int cardWgLen, int high_time, int low_time) {
        return set("specialWG", cardNumBin, cardWgLen, high_time, low_time);
    }

    /**
     * Waits up to timeout ms for a presented code and copies its UTF-8 bytes into buf: their
     * count, -2 when none came, -1 when the code does not fit buf.
     */
    @Implementation
    protected static int decodeRead(int timeout, byte[] buf) throws InterruptedException {
        String code = barcodes.poll(timeout, TimeUnit.MILLISECONDS);
        if (code == null)
            return -2;
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > buf.length)
            return -1;
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
        return bytes.length;
    }
}
