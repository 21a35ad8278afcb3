/*
 * Checks that Playback.toM4A, given an Ogg file holding a Theora picture track and Opus audio,
 * writes AAC audio and no video stream. The output file is created beforehand, so the call has to
 * overwrite it.
 */
package net.valbenor.opusconverter.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import net.valbenor.opusconverter.TestAudio;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void toM4AOverwritesTheTempFileWithTheAudioAlone() throws Exception {
        File video = TestAudio.make(folder.newFile("clip.ogv"), true);
        // Confirms the input really carries video, so the missing video stream in the output is
        // meaningful.
        assertTrue(TestAudio.probe(video.getPath()).contains("Video: theora"));
        File out = File.createTempFile("tmpofile_clip", ".m4a", folder.getRoot());

        new Playback().toM4A(video.getPath(), out.getPath());

        String streams = TestAudio.probe(out.getPath());
        assertTrue(streams, streams.contains("Audio: aac"));
        assertFalse(streams, streams.contains("Video:"));
    }
}
