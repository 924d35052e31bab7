/*
 * Drives infrared calibration over a serial line whose far end the test holds. socat links
 * DEVICE_ROOT plus the tty name to one pty and a second link to the other. The test reads what the
 * calibration code writes there and answers with hex frames. Callbacks go into a blocking queue,
 * which assertEvents drains in order before waiting briefly to show nothing more came. The tests
 * cover choosing the port by model, stopping and starting again, a negative delay, and a plain
 * file in place of a pty.
 */
package com.common.pos.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * IR camera calibration, with the test playing the IR module on the far end of a pty pair from
 * socat.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustIRTest {
    /**
     * The four bytes calibration is expected to write first whenever its delay is not negative;
     * receive(4) is compared against them.
     */
    private static final byte[] START = {0x53, 0x35, 0x35, 0x41};

    /**
     * A thread-safe queue, so callbacks can be fired from any thread; poll with a timeout waits
     * for them to arrive.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final PosUtil.AdjustIrCallback callback = new PosUtil.AdjustIrCallback() {
        @Override
        public void adjusting() {
            events.add("adjusting");
        }

        @Override
        public void adjustSuccess() {
            events.add("success");
        }

        @Override
        public void adjustFail() {
            events.add("fail");
        }
    };
    private final PosUtil posUtil = new PosUtil();
    /**
     * Stays null in the test that uses a plain file, which tells unplugModule there is nothing to
     * close.
     */
    private Process socat;
    private FileInputStream fromPort;
    private FileOutputStream toPort;

    /** Links DEVICE_ROOT + tty to one end of a new pty pair, and opens the other as the module. */
    private void plugModule(String tty) throws Exception {
        File port = TestDevice.file(tty);
        File module = TestDevice.file(tty + "-module");
        port.getParentFile().mkdirs();
        // Links left over from an earlier run would end the wait loop below at once, so they are
        // removed first.
        port.delete();
        module.delete();
        // raw and echo=0 pass bytes through unchanged and stop either pty from echoing writes back
        // to the writer.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "pty,raw,echo=0,link=" + module).inheritIO().start();
        // At most 500 sleeps of 10 ms, giving socat up to five seconds to create both links.
        for (int i = 0; i < 500 && !(port.exists() && module.exists()); i++) {
            Thread.sleep(10);
        }
        fromPort = new FileInputStream(module);
        // Bytes written here come out of the port end that calibration reads.
        toPort = new FileOutputStream(module, true);
    }

    @After
    public void unplugModule() throws Exception {
        // Calibration is stopped before its pty is torn down.
        posUtil.stopAdjustIR();
        if (socat != null) {
            fromPort.close();
            toPort.close();
            socat.destroy();
        }
    }

    private byte[] receive(int count) throws Exception {
        for (int i = 0; i < 500 && fromPort.available() < count; i++) {
            Thread.sleep(10);
        }
        // Takes at most what is available, so a short or missing reply gives a shorter array for
        // assertArrayEquals to reject instead of a read that blocks.
        byte[] bytes = new byte[Math.min(count, fromPort.available())];
        fromPort.read(bytes);
        return bytes;
    }

    private void send(String hex) throws Exception {
        toPort.write(Utils.toBytes(hex));
        // The pause lets each write arrive on its own, so a frame split over several sends is
        // really received in pieces.
        Thread.sleep(50);
    }

    private void assertEvents(String... expected) throws Exception {
        for (String event : expected) {
            assertEquals(event, events.poll(5, TimeUnit.SECONDS));
        }
        // After the expected events, 300 ms of silence shows no further callback fired; with no
        // arguments it checks silence alone.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void calibratesOnTheModelsPortAndAgainAfterStop() throws Exception {
        TestDevice.setModel("TPS455");
        plugModule("dev/ttyS4");
        // With no port given, the tests expect TPS455 to use dev/ttyS4 and TPS980P dev/ttyS0 under
        // DEVICE_ROOT.
        posUtil.startAdjustIR(callback, 0);
        assertArrayEquals(START, receive(4));

        send("53FF36FF36FF41");
        // This send and the next together make the seven bytes sent in one write further down, so
        // events must not depend on frames lining up with writes.
        send("53FF4FFF");
        send("4BFF41");
        assertEvents("adjusting", "success");
        send("53FF4EFF4FFF41");
        assertEvents("fail");
        // The first frame followed by one extra 00 byte is expected to raise no callback at all.
        send("53FF36FF36FF4100");
        assertEvents();

        // After stop, a frame that raised success before raises nothing, and starting again below
        // must write START anew.
        posUtil.stopAdjustIR();
        send("53FF4FFF4BFF41");
        assertEvents();

        posUtil.startAdjustIR(callback, 0);
        assertArrayEquals(START, receive(4));
        send("53FF36FF36FF41");
        send("53FF4FFF4BFF41");
        assertEvents("adjusting", "success");
    }

    @Test
    public void tps980pCalibratesOnTtyS0() throws Exception {
        TestDevice.setModel("TPS980P");
        plugModule("dev/ttyS0");
        posUtil.startAdjustIR(callback, 0);
        assertArrayEquals(START, receive(4));
    }

    @Test
    public void negativeDelayOpensThePortAndSendsNothing() throws Exception {
        plugModule("dev/ttyS4");
        // Given a path and a negative delay, the port is opened and listened on, but nothing is
        // written to it.
        posUtil.startAdjustIR("/dev/ttyS4", callback, -1);
        Thread.sleep(300);
        assertEquals(0, fromPort.available());
        send("53FF4EFF4FFF41");
        assertEvents("fail");
    }

    @Test
    public void keepsReadingAfterTheEndOfTheStream() throws Exception {
        // A regular file rather than a pty: reads reach end of file at once, and bytes appended
        // later must still be picked up.
        File port = TestDevice.file("dev/ttyS4");
        port.getParentFile().mkdirs();
        port.delete();
        port.createNewFile();
        posUtil.startAdjustIR("/dev/ttyS4", callback, -1);
        Thread.sleep(300);
        Files.write(port.toPath(), Utils.toBytes("53FF4FFF4BFF41"), StandardOpenOption.APPEND);
        assertEvents("success");
    }
}
