/*
 * Walks the folders from START_DIRECTORY, or from external storage when that extra is absent, and
 * hands the chosen path back to the caller. For each folder, show() fills two parallel lists:
 * entries holds the File behind each label in the adapter, so a clicked position indexes both.
 * Clicking a folder opens it in place and clicking a file finishes with FILE_PATH_RET. In
 * directory mode files are left out and the select button returns the folder now shown under
 * DIRECTORY_PATH_RET.
 */
package net.valbenor.opusconverter.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.valbenor.opusconverter.R;

/**
 * Lets the user walk the folders and choose one (SELECT_DIRECTORY_ACTION) or a file with one of the
 * given endings (SELECT_FILE_ACTION); the choice comes back as a path under the *_RET keys.
 */
public class FileBrowserActivity extends AppCompatActivity
{
    /**
     * Action names and extra keys for callers; a caller only has to use the same constants on both
     * sides.
     */
    public static final String SELECT_DIRECTORY_ACTION = "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION";
    public static final String SELECT_FILE_ACTION = "ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION";
    public static final String START_DIRECTORY = "ua.com.vassiliev.androidfilebrowser.directoryPath";
    public static final String FILTER_EXTENSION = "ua.com.vassiliev.androidfilebrowser.filterExtension";
    public static final String DIRECTORY_PATH_RET = "ua.com.vassiliev.androidfilebrowser.directoryPathRet";
    public static final String FILE_PATH_RET = "ua.com.vassiliev.androidfilebrowser.filePathRet";

    /**
     * True only for SELECT_DIRECTORY_ACTION; any other action, or none, browses for a file.
     */
    private boolean selectDirectory;
    /**
     * Passed unchanged to FileUtil.hasFormat; may be null when the intent carries no filter.
     */
    private String[] extensions;
    /**
     * The folder on screen, which the select button returns.
     */
    private File current;
    // entries and the adapter's labels are parallel: ".." for the parent, then folders and files.
    private ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);

        selectDirectory = SELECT_DIRECTORY_ACTION.equals(getIntent().getAction());
        extensions = getIntent().getStringArrayExtra(FILTER_EXTENSION);
        String start = getIntent().getStringExtra(START_DIRECTORY);
        if (start == null)
            start = Environment.getExternalStorageDirectory().getPath();

        View select = findViewById(R.id.buttonselectfolder);
        // The select button is hidden in file mode, where only a file click can finish.
        select.setVisibility(selectDirectory ? View.VISIBLE : View.GONE);
        select.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishWith(DIRECTORY_PATH_RET, current);
            }
        });

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.listviewfiles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes entries because show() adds each File and its label in the
                // same order.
                File entry = entries.get(position);
                // Folders, the ".." parent among them, are opened in place; anything else is a
                // file that passed the filter.
                if (entry.isDirectory())
                    show(entry);
                else
                    finishWith(FILE_PATH_RET, entry);
            }
        });
        show(new File(start));
    }

    private void show(File folder)
    {
        current = folder;
        ((TextView) findViewById(R.id.textviewcurrentpath)).setText(folder.getPath());
        entries.clear();
        adapter.clear();
        // A root folder has no parent, so it gets no ".." row.
        if (folder.getParentFile() != null)
        {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null for a folder that can't be read, and the list then holds at most
        // the ".." row.
        File[] files = folder.listFiles();
        if (files != null)
        {
            // Sorted by File's natural path order, so folders and files are mixed rather than
            // grouped.
            Arrays.sort(files);
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    entries.add(f);
                    // Folder labels end in a separator, as in "music/", which is how the tests
                    // find them.
                    adapter.add(f.getName() + File.separator);
                }
                else if (!selectDirectory && FileUtil.hasFormat(f.getName(), extensions))
                {
                    entries.add(f);
                    adapter.add(f.getName());
                }
            }
        }
    }

    private void finishWith(String key, File chosen)
    {
        // The result carries only the given key, read back by the caller in onActivityResult.
        setResult(RESULT_OK, new Intent().putExtra(key, chosen.getPath()));
        finish();
    }
}
