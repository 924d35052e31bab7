/*
 * Runs a handful of the library's calls in the order an app might and prints each result instead
 * of asserting it. The model is set to TPS980P first, since the fill light picks its path by
 * model.
 */
package com.common.pos.api.util;

import com.common.pos.api.shadows.ShadowPosUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library called as an app calls it, on the terminal's stand-ins:
 * mvn -q test -Dtest=PosUtilExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosUtilExample {

    @Test
    public void run() throws Exception {
        TestDevice.setModel("TPS980P");
        System.out.println("setCameraPower(1): " + PosUtil.setCameraPower(1));
        System.out.println("setLedLight(120): " + PosUtil.setLedLight(120));
        System.out.println("getLedLight(): " + PosUtil.getLedLight());
        System.out.println("write_VendorStorage(\"SN-0042\", 3): "
                + PosUtil.write_VendorStorage("SN-0042", 3));
        System.out.println("read_VendorStorage(3): " + PosUtil.read_VendorStorage(3));
        System.out.println("sendWgPackage(12345678, WG26): "
                + PosUtil.sendWgPackage(12345678, PosUtil.WG26));
        // The code must be queued before the scan, which otherwise waits up to 1000 ms and fails
        // with Read Timeout.
        ShadowPosUtil.presentBarcode("6901234567892");
        System.out.println("barcode_scaner(1000): " + PosUtil.barcode_scaner(1000));
    }
}
