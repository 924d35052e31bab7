package com.common.pos.api.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 执行shell命令
 */
public class ShellUtils {

    /**
     * Runs the command in su when isRoot, else in sh. The command is written to the shell's input,
     * which is then closed, so the shell ends after it.
     *
     * @return successMsg holds the standard output with its lines joined by nothing, or null when
     * the shell could not be run
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        try {
            Process process = new ProcessBuilder(isRoot ? "su" : "sh")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream in = process.getOutputStream()) {
                in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
            }
            process.waitFor();
            return new CommandResult(out.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new CommandResult(null);
        }
    }

    public static class CommandResult {
        public final String successMsg;

        public CommandResult(String successMsg) {
            this.successMsg = successMsg;
        }
    }
}
