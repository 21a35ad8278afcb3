// Replacement for mobile-ffmpeg's FFmpeg (not served here, and its Android native code can't run on
// this host): it runs the ffmpeg program that JAVE ships for this machine with the given arguments.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

public class FFmpeg {
    /**
     * Returns ffmpeg's exit code; what it printed is kept for Config.getLastCommandOutput.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(new DefaultFFMPEGLocator().getExecutablePath());
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            process.getInputStream().transferTo(output);
            Config.lastCommandOutput = output.toString();
            return process.waitFor();
        } catch (Exception e) {
            Config.lastCommandOutput = e.toString();
            return 1;
        }
    }
}
