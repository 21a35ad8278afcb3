package net.valbenor.opusconverter.utils;

import com.arthenica.mobileffmpeg.FFmpeg;

public class OpusDecoder
{
    /**
     * Decodes the Opus/Ogg input to AAC audio in the .m4a out, overwriting it; video, as an .ogv
     * may carry, is left out.
     */
    public void toM4A(String in, String out)
    {
        FFmpeg.execute(new String[]{"-y", "-i", in, "-vn", "-c:a", "aac", out});
    }
}
