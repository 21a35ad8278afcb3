/*
 * Converts Opus files to M4A through OpusDecoder and to MP3 through FFmpeg. toMP3 first decodes
 * the input into a temporary M4A inside FileUtil's tmp folder. It then hands that file to
 * ConvertBackground, an AsyncTask that runs FFmpeg off the main thread. The task reports
 * completion through IConvertedCallback and afterwards asks the media scanner to index the output.
 */
package net.valbenor.opusconverter.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.valbenor.opusconverter.IConvertedCallback;

public class Playback
{
    private static String TAG = "Playback";
    // shoud stop playing
    private boolean shoudStopPlaying = false;

    public boolean isPlaying = false;

    public boolean isStopped = false;

    public File file_;
    private boolean isOpusEncoded = true;

    public Playback()
    {

    }

    /**
     * Logs and returns null instead of throwing when the file cannot be opened, so callers must
     * check for null.
     */
    private FileInputStream initInputStreamForFile(File file_)
    {

        try
        {
            return new FileInputStream(file_);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }

    }


    /**
     * Only raises the flag; nothing is closed or released here.
     */
    public void stopPlaying()
    {
        shoudStopPlaying = true;
    }

    private int frequency = 48000;
    private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int numberOfChannels = 1;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int frameSize = 1920;
    /**
     * Field initializers run in order, so frequency and the format fields are already set here.
     * The value is twice the platform minimum buffer for 48 kHz mono 16-bit recording.
     */
    private final int audioRecBufferSize = AudioRecord.getMinBufferSize(frequency,
            channelConfiguration, audioEncoding) * 2;

    public void toM4A(String in, String out)
    {
        new OpusDecoder().toM4A(in, out);
    }

    /**
     * Builds the output name by dropping the last four characters and appending ".m4a", so
     * "clip.ogg" becomes "clip.m4a". The listener is told synchronously, with null because there
     * is no file to delete.
     */
    public void toM4A(String in,String out, IConvertedCallback listener, int position)
    {
        new OpusDecoder().toM4A(in,out.substring(0,out.length()-4) + ".m4a");
        if(listener!=null)
            listener.onConvertionFinished(position,null);
    }

    /**
     * Works in two stages: it decodes to a temporary M4A, then runs FFmpeg in the background to
     * re-encode it as a 22050 Hz, mono, 64 kbit/s MP3 at out.
     */
    public void toMP3(String in, String out, Context context, IConvertedCallback listener, int position)
    {
        // Starts as the original input, so if the temporary file cannot be made, FFmpeg is fed the
        // original file instead.
        String tempInput = in;

        try
        {
            File tempDir = new File(FileUtil.getTmpFolder());
            if (tempDir.isDirectory())
            {
                File temp = File.createTempFile("auxconv", ".m4a", tempDir);
                temp.deleteOnExit();
                toM4A(in, temp.getPath());
                tempInput = temp.getPath();
                if (!temp.exists())
                    Crashlytics.logException(new Exception("[appvendor]: .m4a couldn't be created"));
                if (!tempDir.equals(""))
                {
                    MediaScannerConnection.scanFile(context,
                            new String[]{tempDir.getPath()}, null, null);
                }
                if (!temp.exists())
                    Crashlytics.logException(new Exception("[appvendor]: .m4a couldn't be created - 2"));
            }

        }
        catch (IOException e)
        {
            // fall back to converting the original input
        }

        File outFile = new File(out);
        File inFile = new File(tempInput);

        // Removes an old output first, so that the existence check after FFmpeg runs reflects this
        // run only.
        if (outFile.exists())
            outFile.delete();
        // Each path is its own array element, so FFmpeg gets it as a single argument whatever
        // characters it holds. The true flag makes the callback receive tempInput.
        new ConvertBackground(context, new String[]{"-y", "-i", inFile.getAbsolutePath(), "-ar", "22050", "-ac", "1", "-ab", "64k", "-f", "mp3", outFile.getAbsolutePath()},
                Environment.getExternalStorageDirectory().getPath(), tempInput, out, listener, position, true).execute();
    }

    public String getSessionDescription() throws IllegalStateException
    {
        return "";
    }

    /**
     * Runs one FFmpeg command. doInBackground runs on a worker thread, and onPostExecute runs
     * afterwards on the main thread.
     */
    public class ConvertBackground extends AsyncTask<String, Integer, Integer>
    {
        String[] command;
        String folder;
        String fileNameOut;
        ProgressDialog progressDialog;
        Context context;
        Context mContext;
        String fileNameIn;
        IConvertedCallback callback;
        int position;
        boolean delete_input_file;

        public ConvertBackground(Context c, String[] command, String folder, String fileNameIn, String fileNameOut, IConvertedCallback callback, int position, boolean delete_input_file)
        {
            this.mContext = c;
            this.command = command;
            this.folder = folder;
            this.fileNameIn = fileNameIn;
            this.fileNameOut = fileNameOut;
            this.context = c;
            this.callback = callback;
            this.position = position;
            this.delete_input_file = delete_input_file;
        }

        protected void onPreExecute()
        {

        }

        /**
         * FFmpeg.execute blocks until the command ends. Failure is detected by the output file
         * being absent, and is logged with FFmpeg's last output.
         */
        @Override
        protected Integer doInBackground(String... params)
        {
            Log.i("convert", "convert doInBackground started...");

            try
            {
                // pass paths as separate arguments so spaces in file names are kept intact
                FFmpeg.execute(command);
                if (!(new File(fileNameOut)).exists())
                {
                    Log.i(TAG, "No se ha podido crear el archivo");
                    String err = Config.getLastCommandOutput();
                    Crashlytics.logException(new Exception("[appvendor]: .mp3 couldn't be created " + err));
                }
            }
            catch (Exception ex)
            {
                Log.i(TAG, ex.getLocalizedMessage());
            }
            // Runs on the worker thread before the media scan, whether or not the conversion
            // worked. It passes the input path only when that file is meant to be deleted.
            callback.onConvertionFinished(position, (delete_input_file) ? fileNameIn : null);
            return 0;
        }

        protected void onProgressUpdate(Integer... progress)
        {

        }

        @Override
        protected void onCancelled()
        {
            Log.i("convert", "onCancelled");
            progressDialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer k)
        {
            super.onPostExecute(k);
            // Registers the new file with the media scanner so media apps can list it.
            if (fileNameOut != null)
            {
                MediaScannerConnection.scanFile(context,
                        new String[]{fileNameOut}, null, null);
            }
        }
    }
}
