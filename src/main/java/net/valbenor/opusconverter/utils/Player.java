/*
 * Plays an audio file through one shared static MediaPlayer: play releases and replaces any
 * previous player, and stopAll stops the current one.
 */
package net.valbenor.opusconverter.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class Player
{
    private static MediaPlayer mp;
    private static File audiofile;

    public static void play(String fromFile, Context con)
    {

        // Only one static player exists, so the previous one is released before it is replaced.
        if (mp != null)
            mp.release();
        // create returns null when the source cannot be prepared, and that case is reported with
        // the file's size and path.
        mp = MediaPlayer.create(con, Uri.parse(fromFile));

        if (mp != null)
            mp.start();
        else
        {
            audiofile = new File(fromFile);
            audiofile.deleteOnExit();
            long size = audiofile.length();
            Crashlytics.logException(new Exception("[appvendor]: Cant play. MediaPlayer.create failed: " + size + " " + fromFile));
        }
    }

    /**
     * Stops without releasing; the next play call does the release.
     */
    public static void stopAll()
    {
        if (mp != null)
            mp.stop();

    }

}
