package com.telpo.tps550.api.serial;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the terminal's serial port class. It opens DEVICE_ROOT + tty (DEVICE_ROOT from the
 * environment, empty when unset) for reading and writing, and fails when that node is missing. It
 * sets no termios, and takes the baud rate and flags unused: the far end is a pty that socat made
 * raw.
 */
public class Serial {
    private final FileInputStream input;
    private final FileOutputStream output;

    public Serial(String tty, int baudrate, int flags) throws IOException {
        String root = System.getenv("DEVICE_ROOT");
        String path = (root == null ? "" : root) + tty;
        input = new FileInputStream(path);
        output = new FileOutputStream(path, true);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() throws IOException {
        input.close();
        output.close();
    }
}
