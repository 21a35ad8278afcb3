/*
 * Robolectric tests that drive ConvertFileListActivity: each builds it from an intent naming a
 * folder or a file, clicks its buttons and row views, and checks the adapter, toasts, dialogs and
 * files on disk. Audio is made and inspected through TestAudio, which runs ffmpeg. Conversions are
 * awaited by polling isConverting while idling the main looper, because the callbacks post their
 * work there. Setup puts two Opus-coded files and a text file in a music folder, so a folder
 * listing should hold two rows.
 */
package net.valbenor.opusconverter.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import net.valbenor.opusconverter.Adapters.FileAdapter;
import net.valbenor.opusconverter.R;
import net.valbenor.opusconverter.TestAudio;
import net.valbenor.opusconverter.utils.FileBrowserActivity;
import net.valbenor.opusconverter.utils.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class ConvertFileListActivityTest {
    private File music;
    private ConvertFileListActivity activity;
    private FileAdapter adapter;
    private ListView listView;

    @Before
    public void twoOpusFilesAndANote() throws IOException {
        music = new File(Environment.getExternalStorageDirectory(), "music");
        TestAudio.make(new File(music, "a.opus"), false);
        TestAudio.make(new File(music, "b.ogg"), false);
        // notes.txt has to be filtered out; the count of 2 below depends on it.
        new File(music, "notes.txt").createNewFile();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create and resume, so its views and adapter exist.
        activity = Robolectric.buildActivity(ConvertFileListActivity.class, intent).setup().get();
        listView = activity.findViewById(R.id.listviewfiles);
        adapter = (FileAdapter) listView.getAdapter();
    }

    private void openFolder() {
        open(new Intent().putExtra("dir", music.getPath()));
    }

    /**
     * Builds a fresh row view for the position, so it reflects the adapter's current state rather
     * than any view on screen.
     */
    private boolean shows(int position, int id) {
        return adapter.getView(position, null, listView).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks the state right after the click, before any callback could have run, then waits until
     * every row is done.
     */
    private void convertAndWait() throws InterruptedException {
        activity.findViewById(R.id.buttonconvert).performClick();
        assertTrue(activity.isConverting());
        assertTrue(shows(0, R.id.progressbarconverted));
        // Idling the main looper runs the callbacks' posted work; without it pending would never
        // reach zero.
        TestAudio.await(() -> !activity.isConverting());
        assertTrue(shows(0, R.id.imagecheckconverted) && shows(1, R.id.imagecheckconverted));
        assertEquals(activity.getString(R.string.converted, FileUtil.getAppFolder()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsTheFolderAddsWithoutDuplicatesAndDeletes() {
        openFolder();
        // a.opus and b.ogg; notes.txt is not listed.
        assertEquals(2, adapter.getCount());

        activity.findViewById(R.id.buttonaddfolder).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The add-folder browser opens at the listed folder.
        assertEquals(music.getPath(), browse.getStringExtra(FileBrowserActivity.START_DIRECTORY));
        shadowOf(activity).receiveResult(browse, ConvertFileListActivity.RESULT_OK,
                new Intent().putExtra(FileBrowserActivity.DIRECTORY_PATH_RET, music.getPath()));
        // Adding the same folder again leaves two rows.
        assertEquals(2, adapter.getCount());

        String first = adapter.getItem(0);
        // A row's delete button removes that row's path from the list.
        adapter.getView(0, null, listView).findViewById(R.id.imageviewdelete).performClick();
        assertEquals(1, adapter.getCount());
        assertFalse(adapter.getList().contains(first));
    }

    @Test
    public void aFolderWithoutOpusFilesListsNothingAndSaysSo() {
        File empty = new File(Environment.getExternalStorageDirectory(), "empty");
        empty.mkdirs();
        open(new Intent().putExtra("dir", empty.getPath()));
        // A folder without Opus files gives an adapter with no rows.
        assertEquals(0, adapter.getCount());
        assertEquals(activity.getString(R.string.nofiles, empty.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playDecodesTheRowAndStartsThePlayer() throws InterruptedException {
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // Every data source gets a duration of 1000 ms and no preparation delay, so the shadow
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of the newest player so the checks below see the latest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
        open(new Intent().putExtra("file", new File(music, "a.opus").getPath()));

        adapter.getView(0, null, listView).findViewById(R.id.imageviewplay).performClick();
        TestAudio.await(() -> player.get() != null && player.get().getState() == ShadowMediaPlayer.State.STARTED);
        // Playing decodes the row into exactly one file in the tmp folder, which is both the
        // player's data source and AAC audio.
        File[] decoded = new File(FileUtil.getTmpFolder()).listFiles();
        assertEquals(1, decoded.length);
        assertEquals(DataSource.toDataSource(activity, Uri.parse(decoded[0].getPath())), player.get().getDataSource());
        assertTrue(TestAudio.probe(decoded[0].getPath()).contains("Audio: aac"));

        ShadowMediaPlayer first = player.get();
        // A second play click starts a new player and ends the first one.
        adapter.getView(0, null, listView).findViewById(R.id.imageviewplay).performClick();
        TestAudio.await(() -> player.get() != first && player.get().getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
    }

    @Test
    public void convertsEveryRowToMp3AndDeletesTheTempFiles() throws InterruptedException {
        openFolder();
        convertAndWait();
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            // ffmpeg must report MP3 at 22050 Hz mono for each output.
            assertTrue(TestAudio.probe(FileUtil.getAppFolder() + name).contains("Audio: mp3, 22050 Hz, mono"));
        }
        // Every temporary file from the run has been deleted by the callbacks.
        assertEquals(0, new File(FileUtil.getTmpFolder()).list().length);
    }

    @Test
    public void convertsEveryRowToM4a() throws InterruptedException {
        openFolder();
        // Checking the M4A radio button switches the format for convertAndWait.
        activity.findViewById(R.id.radiobuttonm4a).performClick();
        convertAndWait();
        for (String name : new String[]{"a.m4a", "b.m4a"}) {
            assertTrue(TestAudio.probe(FileUtil.getAppFolder() + name).contains("Audio: aac"));
        }
    }

    @Test
    public void convertSaysSorryWhenTheConverterCouldNotBeCopied() {
        // With the flag set, convert shows the sorry dialog instead of starting a run.
        open(new Intent().putExtra("dir", music.getPath()).putExtra("execFilesCopyFailed", true));
        activity.findViewById(R.id.buttonconvert).performClick();
        assertFalse(activity.isConverting());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.copyfailed), message.getText().toString());
    }
}
