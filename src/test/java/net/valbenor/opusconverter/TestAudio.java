package net.valbenor.opusconverter;

import static org.junit.Assert.assertTrue;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Test input made with ffmpeg's own sources, what ffmpeg reads back from a file, and waiting for
 * the app's worker threads.
 */
public class TestAudio {
    /** One second of sine tone; with video, an Ogg file that also holds a picture track. */
    public static File make(File file, boolean video) {
        file.getParentFile().mkdirs();
        String[] audio = {"-y", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libopus", file.getPath()};
        String[] both = {"-y", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-f", "lavfi", "-i",
                "sine=duration=1", "-c:v", "libtheora", "-c:a", "libopus", file.getPath()};
        assertTrue(Config.getLastCommandOutput(), FFmpeg.execute(video ? both : audio) == 0);
        return file;
    }

    /** ffmpeg's description of the file's streams. */
    public static String probe(String path) {
        FFmpeg.execute(new String[]{"-i", path});
        return Config.getLastCommandOutput();
    }

    /** Runs the main looper until done holds, for at most a minute. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
