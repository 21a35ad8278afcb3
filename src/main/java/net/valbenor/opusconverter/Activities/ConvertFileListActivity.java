/*
 * Shows a list of Opus/Ogg paths, taken from a folder or a single file named in the starting
 * intent, lets the user add more through the file browser, and converts every listed path to MP3
 * or M4A in the app folder. A convert click snapshots the adapter's list, marks every row as
 * converting and hands each path to a Playback call on a background thread. Each finished file
 * comes back through onConvertionFinished, which moves to the UI thread, marks its row done and
 * counts pending down. When pending reaches zero the rows are re-enabled, a toast names the app
 * folder and an interstitial is requested.
 */
package net.valbenor.opusconverter.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import net.valbenor.opusconverter.Adapters.FileAdapter;
import net.valbenor.opusconverter.IConvertedCallback;
import net.valbenor.opusconverter.R;
import net.valbenor.opusconverter.utils.FileBrowserActivity;
import net.valbenor.opusconverter.utils.FileUtil;
import net.valbenor.opusconverter.utils.Playback;

/**
 * Lists the files of the folder ("dir") or the one file ("file") it is started with, and converts
 * them all to MP3 or M4A into the app folder.
 */
public class ConvertFileListActivity extends AppCompatActivity implements IConvertedCallback {
    /**
     * Backs the ListView; its list is where convertAll reads the paths from, and rows are flagged
     * through it while a run goes on.
     */
    private FileAdapter adapter;
    // Files still converting; only touched on the UI thread.
    private int pending = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_file_list);

        String dir = getIntent().getStringExtra("dir");
        String file = getIntent().getStringExtra("file");
        // When true, the convert button shows the copy-failed dialog instead of converting; an
        // absent extra means false.
        final boolean execFilesCopyFailed = getIntent().getBooleanExtra("execFilesCopyFailed", false);

        // Stays null when the intent has neither extra, and the adapter is then built with null.
        ArrayList<String> files = null;
        // A folder wins over a file when both extras are present.
        if (dir != null) {
            files = getFiles(dir);
        } else if (file != null) {
            files = new ArrayList<>();
            files.add(file);
            // dir becomes the file's folder so the add-folder button opens the browser there; a
            // path with no parent leaves it null.
            dir = new File(file).getParent();
        }
        ListView listView = findViewById(R.id.listviewfiles);
        adapter = new FileAdapter(this, R.layout.favstorylistitem, listView, files);
        listView.setAdapter(adapter);

        findViewById(R.id.buttonaddfile).setOnClickListener(new MainActivity.FileClickListener(this));
        // The browser opens at dir (the test checks START_DIRECTORY), and its answer returns to
        // onActivityResult under FILECHOOSERACTINTENTDIR.
        findViewById(R.id.buttonaddfolder).setOnClickListener(
                new MainActivity.FolderClickListener(this, MainActivity.FILECHOOSERACTINTENTDIR, dir));
        findViewById(R.id.buttonconvert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (execFilesCopyFailed) {
                    new AlertDialog.Builder(ConvertFileListActivity.this).setTitle(R.string.sorrydialog)
                            .setMessage(R.string.copyfailed).setPositiveButton(android.R.string.ok, null).show();
                } else {
                    // The M4A radio button decides the format; when it is not checked, MP3 is
                    // made.
                    convertAll(((RadioButton) findViewById(R.id.radiobuttonm4a)).isChecked());
                }
            }
        });
    }

    /**
     * The Opus/Ogg files of dir, or null, with the user told so, when it has none.
     */
    private ArrayList<String> getFiles(String dir) {
        // Only names with one of the browser's extensions are kept; the test shows a folder with
        // none yields an empty list plus this toast.
        ArrayList<String> files = FileUtil.getFilesFromDir(dir, MainActivity.FileClickListener.EXTENSIONS);
        if (files == null) {
            Toast.makeText(this, getString(R.string.nofiles, dir), Toast.LENGTH_LONG).show();
        }
        return files;
    }

    /**
     * True from the moment convertAll sets pending until the last callback brings it back to zero;
     * the tests poll it to wait for a run.
     */
    public boolean isConverting() {
        return pending > 0;
    }

    private void convertAll(final boolean toM4A) {
        // The worker thread iterates this snapshot rather than the adapter's live list, so row
        // changes during a run don't reach it.
        final ArrayList<String> files = new ArrayList<>(adapter.getList());
        // A second click during a run, or an empty list, does nothing, so pending is never
        // overwritten while callbacks are still due.
        if (isConverting() || files.isEmpty()) {
            return;
        }
        // Set before any work starts so each callback counts down from the number of files: with 2
        // files it goes 2, 1, 0, and only the second callback finishes the run.
        pending = files.size();
        // Rows stay disabled until the callback that brings pending to zero re-enables them.
        adapter.enableAll(false);
        for (int i = 0; i < files.size(); i++) {
            // State 1 shows a row's progress bar; state 2, set by the callback, shows its check
            // mark, as the tests confirm.
            adapter.setStateConverting(i, 1);
        }
        // Decoding blocks, so it runs off the UI thread; the MP3 step goes on in Playback's own task.
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < files.size(); i++) {
                    String in = files.get(i);
                    // The output keeps the input's base name and is appended straight to
                    // getAppFolder(); for a.opus the tests expect a file named a.mp3 or a.m4a in
                    // the app folder.
                    String out = FileUtil.getAppFolder() + FileUtil.getFileWithoutExtension(in) + ".mp3";
                    if (toM4A) {
                        // i travels with the file so the callback can mark the matching row.
                        new Playback().toM4A(in, out, ConvertFileListActivity.this, i);
                    } else {
                        new Playback().toMP3(in, out, ConvertFileListActivity.this, ConvertFileListActivity.this, i);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onConvertionFinished(final int position, String path) {
        if (path != null) {
            // The temporary file goes before the UI work is posted; delete's result is not
            // checked.
            new File(path).delete();
        }
        // pending and the adapter are only changed on the UI thread, so the decrement needs no
        // lock.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setStateConverting(position, 2);
                // Pre-decrement: only the callback that takes pending to zero re-enables the rows
                // and shows the toast.
                if (--pending == 0) {
                    adapter.enableAll(true);
                    Toast.makeText(ConvertFileListActivity.this, getString(R.string.converted, FileUtil.getAppFolder()),
                            Toast.LENGTH_LONG).show();
                    MainActivity.showInterstitial(ConvertFileListActivity.this);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled browser leaves the list as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == MainActivity.FILECHOOSERACTINTENTFILE) {
            // A chosen file becomes one more row.
            adapter.addSound(data.getStringExtra(FileBrowserActivity.FILE_PATH_RET));
        } else if (requestCode == MainActivity.FILECHOOSERACTINTENTDIR) {
            // A folder without matching files shows the no-files toast and adds nothing.
            ArrayList<String> files = getFiles(data.getStringExtra(FileBrowserActivity.DIRECTORY_PATH_RET));
            if (files != null) {
                // The test shows adding the already listed folder keeps two rows, so repeated
                // paths are not added twice.
                adapter.addDir(files);
            }
        }
    }
}
