// Replacement for mobile-ffmpeg's Config (not served here): it keeps what the last FFmpeg.execute printed.
package com.arthenica.mobileffmpeg;

public class Config {
    static String lastCommandOutput = "";

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
