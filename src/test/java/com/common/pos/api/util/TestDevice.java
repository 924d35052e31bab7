package com.common.pos.api.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The folder that plays the terminal's files: DEVICE_ROOT, as surefire sets it.
 */
class TestDevice {

    static File file(String path) {
        return new File(System.getenv("DEVICE_ROOT"), path);
    }

    /** Writes the terminal's model into system/build.prop, where the getprop stand-in reads it. */
    static void setModel(String model) throws IOException {
        File buildProp = file("system/build.prop");
        buildProp.getParentFile().mkdirs();
        Files.writeString(buildProp.toPath(), "ro.internal.model=" + model + "\n");
    }
}
