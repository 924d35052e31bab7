/*
 * Talks to device hardware in two ways: an infrared calibration session over a serial port, and
 * static native calls for lights, power switches, vendor storage, RS-485, Wiegand output and
 * barcode reading. Calibration starts with startAdjustIR, which opens the port, starts a reader
 * thread and can send a start command after a delay. The reader turns incoming bytes into hex
 * text, cuts out seven-byte packets and reports them to the callback until stopAdjustIR closes the
 * port. The static helpers choose a branch from the model property read through getprop and pass
 * checked arguments into the libraries loaded in the static block. Wiegand card numbers are framed
 * with parity bits and packed into two longs before the native send.
 */
package com.common.pos.api.util;

import android.util.Log;

import com.telpo.tps550.api.serial.Serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PosUtil {
    /**
     * Reads the input stream in a loop; created by startAdjustIR, then interrupted and dropped by
     * stopAdjustIR.
     */
    private ReadThread readThread;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private Serial serial;
    /**
     * Hex text received so far, two characters per byte; only the reader thread appends to it, and
     * checkResult trims each consumed packet off its front.
     */
    private StringBuffer sbBuffer = new StringBuffer();
    /**
     * Receives calibration progress; checkResult checks it for null before each call, because
     * stopAdjustIR clears it while the reader may still be running.
     */
    private AdjustIrCallback callback;

    /**
     * 开始校准，根据机型选择串口
     *
     * @param delay    发送校准命令前的延迟（毫秒），小于0时不发送
     * @param callback 校准结果回调
     */
    public void startAdjustIR(AdjustIrCallback callback, final int delay) {
        String tty = null;
        // Any model other than the two listed, including a null property value, leaves tty null,
        // and it is passed on as is.
        String model = ShellUtils.execCommand("getprop ro.internal.model",
                false).successMsg;
        if ("TPS455".equals(model))
            tty = "/dev/ttyS4";
        else if ("TPS980P".equals(model))
            tty = "/dev/ttyS0";
        startAdjustIR(tty, callback, delay);
    }

    public void startAdjustIR(String tty, AdjustIrCallback callback,
                               final int startDelay) {
        try {
            // Each member is created once, and again after stopAdjustIR has cleared it. Later calls
            // reuse the existing port, streams, reader thread and first callback until then.
            if (this.callback == null)
                this.callback = callback;
            // The port is opened at 115200 baud; if this throws, the members below stay unset and
            // the catch reports failure.
            if (serial == null)
                serial = new Serial(tty, 115200, 0);
            if (mOutputStream == null)
                mOutputStream = serial.getOutputStream();
            if (mInputStream == null)
                mInputStream = serial.getInputStream();
            if (readThread == null) {
                readThread = new ReadThread();
                readThread.start();
            }

            // The command is written on a separate thread so the caller is not held by the sleep;
            // a delay of 0 sends it at once on that thread.
            if (startDelay >= 0) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(startDelay);
                            // A failure here, including a write error, is only printed; no
                            // callback is made for it.
                            mOutputStream.write(Utils.toBytes("53353541"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The port could not be opened, so calibration does not start: the callback is told.
            if (callback != null)
                callback.adjustFail();
        }
    }

    public void stopAdjustIR() {
        try {
            // Clearing the callback first means packets the reader still handles are no longer
            // reported.
            callback = null;
            // The interrupt only sets the flag; a reader already blocked in read stays alive until
            // data arrives, as the note in the reader says.
            if (readThread != null)
                readThread.interrupt();
            readThread = null;
            // Setting these to null lets the next startAdjustIR open fresh ones; the input stream
            // itself gets no close call here.
            mInputStream = null;
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            // If closing the output stream throws, the catch is reached first, so this close is
            // skipped and serial keeps its value.
            if (serial != null) {
                serial.close();
                serial = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Each pass reads at most 64 bytes into a fresh buffer and hands them to the packet
            // parser.
            while (!isInterrupted()) {
                int size = 0;
                try {
                    byte[] buffer = new byte[64];
                    if (mInputStream != null) {
                        //read 会阻塞，中断要等到有数据返回后才会生效
                        size = mInputStream.read(buffer);
                    }
                    // If the stream is null or at its end (-1), an empty chunk is processed and the
                    // thread reads again.
                    buffer = Arrays.copyOfRange(buffer, 0, Math.max(size, 0));
                    // A chunk with any zero byte is discarded whole and never reaches the hex
                    // buffer.
                    if (!isContainZero(buffer)) {
                        sbBuffer.append(Utils.toHexString(buffer));
                        // The whole accumulated text is parsed, so a packet split across two reads
                        // is found once its second part arrives.
                        checkResult(sbBuffer.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Consumes complete packets from content, one per loop pass, and leaves only the unparsed rest
     * in sbBuffer; a trailing partial packet waits for the next read.
     */
    private void checkResult(String content) {
        if (null == content)
            return;
        while (content.contains("53")) {//53表示数据包起始标识
            int index = content.indexOf("53");
            // A marker at an odd offset spans two bytes, so only an even offset starts a packet.
            while (index % 2 == 1)
                index = content.indexOf("53", index + 1);
            // A packet is 14 hex characters, so index + 13 must be a valid position: with 20
            // characters and the marker at 6, 19 fits and characters 6 to 19 are taken; at 8 the
            // loop stops to wait for more data. A failed search gives -1, which ends both loops.
            if (index < 0 || (index + 13) >= content.length())
                break;
            String result = content.substring(index, (index + 14));

            // Only these three exact packets trigger a callback; any other packet starting with
            // the marker is consumed without effect.
            if ("53FF36FF36FF41".equals(result)) {
                setLog("adjusting ...");
                if (callback != null) {
                    callback.adjusting();
                }
            } else if ("53FF4FFF4BFF41".equals(result)) {
                setLog("adjust success ...");
                if (callback != null) {
                    callback.adjustSuccess();
                }
            } else if ("53FF4EFF4FFF41".equals(result)) {
                setLog("adjust failed ...");
                if (callback != null) {
                    callback.adjustFail();
                }
            }

            // Everything up to the end of this packet, including any text before the marker, is
            // dropped from the buffer.
            sbBuffer.setLength(0);
            content = content.substring(index + 14, content.length());
            sbBuffer.append(content);
        }
    }

    private static void setLog(String content) {
        Log.d("PosUtil", content);
    }

    /**
     * Returns true when any byte is 0; a null or empty array gives false.
     */
    private boolean isContainZero(byte[] temp) {
        if (temp != null) {
            for (int i = 0; i < temp.length; i++) {
                if (temp[i] == 0) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    static {
        // Runs once when the class is initialized; every native method in this class depends on
        // these libraries being loaded.
        System.loadLibrary("posutil");
        System.loadLibrary("barcode");
    }


    /**
     * 用于屏背光设置
     *
     * @param light 亮度，范围0~255
     * @return 超出范围时返回-1
     */
    private synchronized static int setBackLight(int light) {

        if (light < 0 || light > 255) {
            return -1;
        } else {
            // The level goes to native code as decimal text plus its length: 128 becomes "128"
            // with length 3.
            String l = light + "";
            int ready;
            String model = ShellUtils.execCommand("getprop ro.internal.model",
                    false).successMsg;
            // The first native argument selects the path in native code: 1 for the two listed
            // models, 0 for any other model or a null property value.
            if ("TPS980P".equals(model) || "TPS985".equals(model)) {
                ready = 1;
            } else {
                ready = 0;
            }
            return setBackLightJNI(ready, l, l.length());
        }
    }

    private synchronized native static int setBackLightJNI(int ready,
                                                           final String light,
                                                           int length);

    /**
     * 用于屏背光获取
     */
    private synchronized static int getBackLight() {
        // Uses the same model rule as setBackLight to choose the flag passed to native code.
        String model = ShellUtils.execCommand("getprop ro.internal.model",
                false).successMsg;
        if ("TPS980P".equals(model) || "TPS985".equals(model)) {
            return getBackLightJNI(1);
        } else {
            return getBackLightJNI(0);
        }
    }

    private synchronized static native int getBackLightJNI(int ready);

    /**
     * 用于补光灯的控制
     *
     * @param light 亮度，范围0~255
     * @return 超出范围或通过节点写入时返回-1
     */
    public synchronized static int setLedLight(int light) {

        if (light < 0 || light > 255) {
            return -1;
        } else {
            String l = light + "";
            String model = ShellUtils.execCommand("getprop ro.internal.model",
                    false).successMsg;
            // Three paths: the first two models use native code with flag 1, the four models below
            // write the brightness file through a shell command, and all others use native code
            // with flag 0.
            if ("TPS980P".equals(model) || "TPS985".equals(model)) {
                return setLedLightJNI(1, l, l.length());
            }
            if ("TPS465".equals(model) || "TPS467".equals(model) || "TPS468".equals(model) || "TPS469".equals(model)) {
                String command = "echo " + light + " > /sys/class/backlight/rk28_bl_sub/brightness";
                // The command's result is not inspected.
                ShellUtils.execCommand(command, true);
                return -1;
            }
            return setLedLightJNI(0, l, l.length());
        }
    }

    private synchronized native static int setLedLightJNI(int ready,
                                                          String light, int length);

    /**
     * 用于补光灯亮度获取
     *
     * @return 读取失败时返回-1
     */
    public synchronized static int getLedLight() {

        String model = ShellUtils.execCommand("getprop ro.internal.model",
                false).successMsg;
        if ("TPS980P".equals(model) || "TPS985".equals(model)) {
            return getLedLightJNI(1);
        } else {
            if ("TPS465".equals(model) || "TPS467".equals(model) || "TPS468".equals(model) || "TPS469".equals(model)) {
                String command = "cat /sys/class/backlight/rk28_bl_sub/brightness";
                try {
                    // The file's text is parsed as an integer; a null or non-numeric output throws
                    // and ends in -1.
                    return Integer.valueOf(ShellUtils.execCommand(command, true).successMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }
        return getLedLightJNI(0);
    }

    private synchronized native static int getLedLightJNI(int ready);

    /**
     * 用于读取自定义信息 每个字符都应该是这个0x00<= XX<=0x7F
     *
     * @param storageID 存储区编号
     * @return 内容为"null"/"NULL"或含有超出范围的字符时返回null
     */
    public synchronized static String read_VendorStorage(int storageID) {

        // A null from native code is returned unchanged.
        String t_str = readVendorStorage(storageID);
        if (t_str != null) {
            if (t_str.equals("null") || t_str.equals("NULL")) {
                return null;
            }
            for (int i = 0; i < t_str.length(); i++) {

                int value = t_str.charAt(i);
                // One character outside 0..127 rejects the whole string.
                if ((value < 0) || (value > 127)) {
                    return null;
                }
            }
        }
        return t_str;
    }

    private synchronized static native String readVendorStorage(int storageID);

    /**
     * 用于相关自定义信息保存 切记 每个字符都应该是这个0x00<= XX<=0x7F
     *
     * @param storageID 存储区编号
     */
    public synchronized static int write_VendorStorage(String in_str,
                                                       int storageID) {

        // in_str must not be null, since its length is taken before the native call; that length
        // counts UTF-16 chars.
        return writeVendorStorage(in_str, in_str.length(), storageID);

    }

    private synchronized static native int writeVendorStorage(String str,
                                                              int length, int storageID);

    /**
     * @param enable 0 为关闭 1为开启 器件在子卡
     * @return 0表示成功 -1表示失败 以下坐使用说明相同
     */
    public synchronized native static int setIdcardPower(int enable);

    /**
     * Like every synchronized static method here, it holds the class lock, so hardware calls from
     * different threads run one at a time.
     */
    public synchronized native static int setLedPower(int enable);

    /**
     * @param enable 0 为关闭 1为开启
     */
    public synchronized native static int setCameraPower(int enable);

    /**
     * @param enable 0 为关闭 1为开启
     */
    public synchronized native static int setIRCameraPower(int enable);

    /**
     * @param enable 0 为关闭 1为开启
     */
    public synchronized native static int setLanPower(int enable);

    /**
     * @param enable 0 为关闭 1为开启
     */
    public synchronized native static int setOTGPower(int enable);

    /**
     * @return value为0表示无人，1表示有人 -1表示异常
     */
    public synchronized native static int getPriximitySensorStatus();

    public synchronized native static int setRelayPower(int enable);

    /**
     * @param enable 0 为关闭 1为开启 器件在子卡
     */
    public synchronized native static int setRelayPower2RK(int enable);

    /**
     * @param enable 0 为关闭 1为开启
     */
    public synchronized native static int setRelayPower2Qualcomm(int enable);

    /**
     * 用于控制485开关
     *
     * @param enable 0 为关闭 1为开启
     */
    public synchronized static int setRs485Status(int enable) {
        // The native call takes microseconds; this overload uses 100000, that is 100 ms.
        return setRs485StatusJNI(enable, 100000);
    }

    /**
     * 用于控制485开关
     *
     * @param enable  0 为关闭 1为开启
     * @param time_ms 毫秒
     */
    public synchronized static int setRs485Status(int enable, int time_ms) {
        // Milliseconds are multiplied by 1000 in int arithmetic: 50 becomes 50000, and values
        // above 2147483 overflow.
        return setRs485StatusJNI(enable, time_ms * 1000);
    }

    private synchronized native static int setRs485StatusJNI(int enable,
                                                             int time_us);

    /**
     * @param decodedBufferLong 0表示无效数据，否则能够解析韦根数据，但是格式需要转换为WG26
     */
    public synchronized native static int getWg26Status(
            long decodedBufferLong);

    /**
     * @param decodedBufferLong 0表示无效数据，否则能够解析韦根数据，但是格式需要转换为WG32
     */
    public synchronized native static int getWg32Status(
            long decodedBufferLong);

    /**
     * @param decodedBufferLong 0表示无效数据，否则能够解析韦根数据，但是格式需要转换为WG34
     */
    public synchronized native static int getWg34Status(
            long decodedBufferLong);

    /**
     * 用于获取推拉手开关信号状态
     *
     * @param decodeRow 1表示南陌，0表示北陌
     * @return -1表示异常，0表示检测南陌，1表示检测北陌
     */
    public synchronized native static int getPriximitySensorStatus400b(
            int decodeRow);

    /**
     * 注意事项：该接口调试接口请勿上产品使用
     *
     * @param enable 1表示高电平，0表示低电低
     */
    public synchronized native static int setEMC(int enable);

    /**
     * @param color  1 表示红灯 2表示绿灯
     * @param enable 1 表示高电平 0 表示低电低
     */
    public synchronized native static int setColorLed(int color,
                                                      int enable);

    /**
     * 描述：用于磁条刷卡功能关闭
     * 注意：务必成对使用，否则会导致系统重启
     *
     * @param enable 0 表示电源关闭 其他 表示开启
     */
    public synchronized native static int setMsrPower(int enable);

    public synchronized native static int getMsrPower2();

    public synchronized native static int setFlushLedPower(int enable);

    /**
     * @param color  0 表示红灯 1表示绿灯 2表示黄灯
     * @param enable 1 表示高电平 0 表示低电低
     */
    public synchronized native static int TPS988SetColorLedPower(
            int color, int enable);

    /**
     * 描述：用于补光灯和补光灯亮度调节
     *
     * @param enable 0 表示关闭 其他 表示开启
     */
    public synchronized native static int setLedBright(int enable);

    /**
     * 描述：用于红外线摄像头补光灯
     *
     * @param enable 0 表示关闭 其他 表示开启
     */
    public synchronized native static int setIRLed(int enable);

    /**
     * 描述：用于控制4G模块上电，子卡POS20型号丝印在下方
     *
     * @param enable 0 表示关闭 其他 表示开启
     */
    public synchronized native static int setSimPower(int enable);

    /**
     * 描述：用于控制4G模块上下按键，子卡POS20型号丝印在下方
     *
     * @param enable 0表示关闭1表示开启
     */
    public synchronized native static int setSimPowerKey(int enable);

    /**
     * 描述：用于控制4G模块复位，子卡POS20型号丝印在下方
     *
     * @param enable 0拉低1拉高
     */
    public synchronized native static int setSimRest(int enable);

    /**
     * 描述：用于控制400b 语言提醒灯
     *
     * @param index_led 0 表示红灯口 1表示蓝灯口
     * @param enable    0 表示关闭 其他 表示开启
     */
    public synchronized native static int setLedPower400b(
            int index_led, int enable);

    /**
     * @param enable 0 为关闭 1为开启
     */
    public synchronized native static int setJiaJiPower(int enable);

    /**
     * 用于韦根数据模拟发送
     *
     * @param cardNum 卡号
     * @param type    韦根格式26 32 34 35
     * @return 0表示成功，其他表示失败
     */
    public synchronized static int sendWgPackage(long cardNum, int type) {
        // getWgPackage builds the low and high words; both go to native code unchanged.
        long[] wgPackage = getWgPackage(cardNum, type);
        return getWgStatus(wgPackage[0], wgPackage[1]);
    }

    private synchronized native static int getWgStatus(long cardLow, long cardHigh);

    public synchronized static int sendSpecialWG(String cardNumBin) {
        // Uses 100 and 2000 as the high and low times, which lie inside the ranges checked below.
        return sendSpecialWG(cardNumBin, 100, 2000);
    }

    /**
     * Returns -2 without calling native code unless all of these hold: the string is not null, has
     * 1 to 128 characters, and holds only '0' and '1'; high_time is 1..500; and low_time is
     * 1..5000.
     */
    public synchronized static int sendSpecialWG(String cardNumBin, int high_time, int low_time) {
        if (cardNumBin == null)
            return -2;
        int cardWgLen = cardNumBin.length();
        if ((cardWgLen > 128) || (cardWgLen < 1) || (high_time > 500) || (high_time < 1) || (low_time > 5000) || (low_time < 1) || (!isBin(cardNumBin)))
            return -2;
        return specialWG(cardNumBin, cardWgLen, high_time, low_time);

    }

    private synchronized native static int specialWG(String cardNumBin, int cardWgLen, int high_time, int low_time);

    /**
     * 判断字符串是否只包含0和1
     */
    private static boolean isBin(String cardNumBin) {

        // An empty string returns true, but sendSpecialWG rejects length 0 before calling this.
        for (int i = 0; i < cardNumBin.length(); i++) {
            if ((cardNumBin.charAt(i) != '1') && (cardNumBin.charAt(i) != '0')) {
                return false;
            }
        }
        return true;

    }

    /**
     * Pads to the data length of the format, then adds a leading bit making the count of ones in
     * the first half even and a trailing bit making it odd in the second half. For WG26 and card
     * 1: 23 zeros and a 1; the first 12 bits hold no ones, so the lead bit is 0; the last 12 hold
     * one, so the tail bit is 0; 26 bits result. For another type checkLength stays 0 and the
     * result is 0, the input, 1.
     */
    private static String wgCheckCardNum(String cardBinaryString, int type) {

        String temp = cardBinaryString;
        int checkLength = 0;
        int countZero = 0;
        int countOne = 0;
        int checkZero = 0;
        int checkOne = 0;

        if (type == WG26) {
            checkLength = 24;
        } else if (type == WG32) {
            checkLength = 30;
        } else if (type == WG34 || type == WGBD) {
            checkLength = 32;
        }

        // A longer string is not cut; only its first checkLength characters enter the parity
        // counts.
        while (temp.length() < checkLength) {
            temp = "0" + temp;
        }
        for (int i = 0; i < checkLength; i++) {
            if ((i < checkLength / 2) && (temp.charAt(i) == '1')) {
                countZero++;
            } else if ((i > (checkLength / 2 - 1)) && (temp.charAt(i) == '1')) {
                countOne++;
            }
        }

        if (countZero % 2 == 0)
            checkZero = 0;
        else
            checkZero = 1;

        if (((countOne % 2) == 0))
            checkOne = 1;
        else
            checkOne = 0;

        temp = checkZero + temp + checkOne;
        return temp;
    }

    /**
     * Format codes for sendWgPackage; WGBD is handled as a 34-bit frame.
     */
    public static final int WG26 = 26;
    public static final int WG32 = 32;
    public static final int WG34 = 34;
    public static final int WGBD = 35;

    private static long[] getWgPackage(long cardNum, int wgMode) {
        long[] wgPackage = new long[2];
        String cardNumBinString = Long.toBinaryString(cardNum);

        // The number is padded to 30 bits and prefixed with "11", then handled as WG34: card 5
        // becomes 11, then 27 zeros, then 101, before parity is added.
        if (wgMode == WGBD) {
            int length = 30;
            while (cardNumBinString.length() < length) {
                cardNumBinString = "0" + cardNumBinString;
            }
            cardNumBinString = "11" + cardNumBinString;
            wgMode -= 1;

        }
        String cardNumBin = wgCheckCardNum(cardNumBinString, wgMode);

        // Frames of up to 32 bits fit the low word, and the high word carries only the format
        // code, e.g. 26.
        if (cardNumBin.length() <= 32) {
            wgPackage[0] = Long.parseLong(cardNumBin, 2);
            wgPackage[1] = wgMode;

        } else if (cardNumBin.length() > 32) {
            // Longer frames keep the first 32 bits in the low word; the high word holds the rest
            // left-aligned in 24 bits, then the format code in 8 bits. For WG34 that is the two
            // last bits, 22 zero bits and 00100010.
            String tempLow = cardNumBin.substring(0, 32);
            String tempWg = Integer.toBinaryString(wgMode);
            String tempHigh;

            while (tempWg.length() < 8) {
                tempWg = "0" + tempWg;
            }

            tempHigh = cardNumBin.substring(32, cardNumBin.length());
            while (tempHigh.length() < 24) {
                tempHigh += "0";
            }
            tempHigh += tempWg;
            wgPackage[0] = Long.parseLong(tempLow, 2);
            wgPackage[1] = Long.parseLong(tempHigh, 2);
        }

        return wgPackage;

    }

    /**
     * @param timeout ms
     * @return 返回扫码信息
     * @throws Exception 超时或读取失败时抛出
     */
    public synchronized static String barcode_scaner(int timeout)
            throws Exception {

        // Holds up to 2048 bytes of decoded data.
        byte[] code = new byte[2048];

        // The class lock is held during this read, so other synchronized static calls of this
        // class wait for as long as it takes.
        int len = decodeRead(timeout, code);

        if (len < 0) {
            // -2 is reported as a timeout, any other negative value as a read error.
            if (len == -2) {
                throw new Exception("Read Timeout");
            } else {
                throw new Exception("Read Error");
            }
        }

        // Only the first len bytes are decoded, as UTF-8.
        return new String(code, 0, len, "UTF-8");
    }


    private native static int decodeRead(int timeout, byte[] buf);

    /**
     * Implemented by callers of startAdjustIR; its methods run on the reader thread, except
     * adjustFail after a port error, which runs on the caller's thread.
     */
    public interface AdjustIrCallback {
        void adjusting();

        void adjustSuccess();

        void adjustFail();
    }
}
