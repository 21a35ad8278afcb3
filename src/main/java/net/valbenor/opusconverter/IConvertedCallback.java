package net.valbenor.opusconverter;

/**
 * Called back by Playback when a file is converted; path is a temporary file to delete, or null.
 */
public interface IConvertedCallback {
    void onConvertionFinished(int position, String path);
}
