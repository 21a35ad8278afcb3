/*
 * Backs a ListView of audio file paths, drawing each row's conversion state and playback state and
 * handling its play, stop and delete buttons. Three lists stay index-aligned: the paths and two
 * per-row state lists, which the constructor, addSound and deleteSound grow and shrink together.
 * Playing converts the file to a temporary .m4a on a background thread, plays it, and posts state
 * changes back to the main looper. The state setters redraw a row through getViewByPosition, and
 * rows are disabled while the owning activity reports it is converting.
 */
package net.valbenor.opusconverter.Adapters;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;

import net.valbenor.opusconverter.Activities.ConvertFileListActivity;
import net.valbenor.opusconverter.Activities.MainActivity;
import net.valbenor.opusconverter.R;
import net.valbenor.opusconverter.utils.FileUtil;
import net.valbenor.opusconverter.utils.Playback;
import net.valbenor.opusconverter.utils.Player;

public class FileAdapter extends ArrayAdapter<String> {

    /**
     * Stripped from displayed paths; for example, with "/sdcard" here, "/sdcard/a.opus" shows as
     * "/a.opus". String.replace removes every occurrence, not only a prefix.
     */
    private static String envPath = Environment.getExternalStorageDirectory().getPath();

    private LayoutInflater inflater;
    private ArrayList<String> list;
    private ArrayList<Integer> listStateConverting; //0=idle 1=converting 2=converted
    private ArrayList<Integer> listStatePlaying; //0=idle 1=preparing playback

    private ConvertFileListActivity context;
    private ListView listView;

    private int progressBarWidth = 64;
    private int progressBarHeight = 64;


    /**
     * A null list becomes an empty one. Both state lists get one idle 0 per existing path, so
     * every index is valid in all three lists.
     */
    public FileAdapter(ConvertFileListActivity context, int resourceId, ListView listView, ArrayList<String> objects) {
        super(context, resourceId, objects);
        this.inflater = LayoutInflater.from(context);
        if (objects == null) {
            this.list = new ArrayList<>();
        } else {
            this.list = objects;
        }

        this.listStateConverting = new ArrayList<>();
        for (int i = 0; i < this.list.size(); i++) {
            this.listStateConverting.add(0);
        }

        this.listStatePlaying = new ArrayList<>();
        for (int i = 0; i < this.list.size(); i++) {
            this.listStatePlaying.add(0);
        }

        this.context = context;
        this.listView = listView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so the whole row is redrawn from
        // the state lists every time.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.favstorylistitem, null);

        // Only the row's children are switched, because setChildEnabledAll does not touch the root
        // layout.
        setChildEnabledAll(layout, !getConverting());

        drawConverting(position, layout);

        drawPlaying(position, layout);

        final String path = list.get(position);

        ((TextView) layout.findViewById(R.id.textviewpathtofile)).setText(path.replace(envPath, ""));

        layout.findViewById(R.id.imageviewplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler queues the "preparing" state on the main looper, because
                // setListStatePlaying redraws views.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setListStatePlaying(position, 1);
                    }
                });

                // Conversion and playback run off the UI thread; the result comes back through the
                // posted Runnable below.
                new Thread() {
                    @Override
                    public void run() {
                        // An empty outputpath means failure. It is set only after toM4A returns,
                        // so any exception leaves it empty and playback is skipped.
                        String outputpath = "";
                        String filenameWithExtension = FileUtil.getFileWithExtension(path);

                        try {
                            File tmpFolder = new File(FileUtil.getTmpFolder());
                            // createTempFile adds random characters between prefix and suffix;
                            // "a.opus" gives a name like "tmpofile_a.opus12345.m4a" in the tmp
                            // folder.
                            File dest = File.createTempFile("tmpofile_" + filenameWithExtension, ".m4a", tmpFolder);
                            new Playback().toM4A(path, dest.getPath());
                            outputpath = dest.getPath();
                            dest.deleteOnExit();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }

                        if (!outputpath.equals("")) {
                            Player.play(outputpath, context);
                        }

                        // The row returns to idle once Player.play returns or after a failure, so
                        // the spinner never stays up.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setListStatePlaying(position, 0);
                            }
                        });
                    }
                }.start();
            }
        });

        layout.findViewById(R.id.imageviewstop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Player.stopAll();
            }
        });

        layout.findViewById(R.id.imageviewdelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteSound(path);
                logEventDelete(path);
            }
        });

        return layout;
    }

    private boolean getConverting() {
        return context.isConverting();
    }

    /**
     * Playing states are cleared in data only, then the first matching path is removed at the same
     * index from all three lists to keep them aligned. A path not in the list just triggers a
     * refresh.
     */
    public void deleteSound(String path) {
        resetStatePlaying();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(path)) {
                list.remove(i);
                listStateConverting.remove(i);
                listStatePlaying.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void addDir(ArrayList<String> temp) {
        for (int i = 0; i < temp.size(); i++) {
            addSound(temp.get(i));
        }
    }

    /**
     * Duplicate paths are ignored, although playing states are still reset. A new entry starts
     * idle in both state lists.
     */
    public void addSound(String path) {
        resetStatePlaying();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(path)) {
                return;
            }
        }
        list.add(path);
        listStateConverting.add(0);
        listStatePlaying.add(0);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public String getItem(int position) {
        // An out-of-range position or a missing list yields "" instead of throwing.
        if ((list != null) && (position >= 0 && position < list.size())) {
            return list.get(position);
        } else {
            return "";
        }
    }

    /**
     * Returns the adapter's own list; changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public ArrayList<String> getList() {
        return list;
    }

    public void resetAllStateConverting() {
        for (int i = 0; i < this.getCount(); i++) {
            setStateConverting(i, 0);
        }
    }

    /**
     * Out-of-range positions are ignored. A visible row is redrawn in place. An off-screen
     * position gets a freshly built, unattached view, so only the stored state carries over.
     */
    public void setStateConverting(int position, int value) {
        if ((position >= 0) && (position < listStateConverting.size())) {
            listStateConverting.set(position, value);
            drawConverting(position, getViewByPosition(position));
        }
    }

    public void setListStatePlaying(int position, int value) {
        if ((position >= 0) && (position < listStatePlaying.size())) {
            listStatePlaying.set(position, value);
            drawPlaying(position, getViewByPosition(position));
        }
    }

    /**
     * Changes data only. Rows are redrawn with the new state at the next getView, for example
     * after the notifyDataSetChanged in addSound or deleteSound.
     */
    public void resetStatePlaying() {
        for (int i = 0; i < list.size(); i++) {
            listStatePlaying.set(i, 0);
        }
    }

    /**
     * getViewByPosition is called twice per row; for off-screen rows each call builds a separate
     * detached view.
     */
    public void enableAll(boolean enabled) {
        for (int i = 0; i < this.getCount(); i++) {
            setEnabledAll(getViewByPosition(i), enabled);
            setClickableAll(getViewByPosition(i), enabled);
        }
    }

    /**
     * The states are 0 (idle: full opacity, no marks), 1 (converting: dimmed text and a tinted
     * spinner) and 2 (converted: check mark, slightly dimmed text). Any other value leaves the row
     * unchanged.
     */
    private void drawConverting(int position, View v) {
        if (listStateConverting.get(position) == 0) {
            v.findViewById(R.id.imagecheckconverted).setVisibility(View.GONE);
            v.findViewById(R.id.progressbarconverted).setVisibility(View.GONE);
            v.findViewById(R.id.textviewpathtofile).setAlpha(1f);
        } else if (listStateConverting.get(position) == 1) {
            v.findViewById(R.id.imagecheckconverted).setVisibility(View.GONE);
            v.findViewById(R.id.textviewpathtofile).setAlpha(0.5f);
            ProgressBar spinner = v.findViewById(R.id.progressbarconverted);
            spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), android.graphics.PorterDuff.Mode.MULTIPLY);

            spinner.setVisibility(View.VISIBLE);
        } else if (listStateConverting.get(position) == 2) {
            v.findViewById(R.id.progressbarconverted).setVisibility(View.GONE);
            v.findViewById(R.id.imagecheckconverted).setVisibility(View.VISIBLE);
            v.findViewById(R.id.textviewpathtofile).setAlpha(0.8f);
        }
    }

    /**
     * For state 1 the play icon is hidden and a spinner is inserted at index 0 of its parent. For
     * state 0, a hidden icon means that spinner is present, so child 0 is removed and the icon is
     * shown again. This depends on the spinner staying at index 0.
     */
    private void drawPlaying(int position, View v) {

        ImageView imageViewPlay = v.findViewById(R.id.imageviewplay);
        if (listStatePlaying.get(position) == 0) {

            if (imageViewPlay.getVisibility() == View.GONE) {
                ViewGroup vg = (ViewGroup) imageViewPlay.getParent();
                vg.removeView(vg.getChildAt(0));
            }

            imageViewPlay.setVisibility(View.VISIBLE);
        } else if (listStatePlaying.get(position) == 1) {

            // The icon's own LayoutParams object is resized and then shared with the spinner.
            // Measured sizes are 0 if the icon has not been laid out yet.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageViewPlay.getLayoutParams();

            ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            spinner.setIndeterminate(true);
            spinner.setVisibility(View.VISIBLE);
            spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), android.graphics.PorterDuff.Mode.MULTIPLY);

            params.width = imageViewPlay.getMeasuredWidth();
            params.height = imageViewPlay.getMeasuredHeight();

            ViewGroup vg = (ViewGroup) imageViewPlay.getParent();

            spinner.setLayoutParams(params);

            imageViewPlay.setVisibility(View.GONE);

            vg.addView(spinner, 0);
        }
    }

    /**
     * Skips v itself and recurses into each child with setEnabledAll.
     */
    public static void setChildEnabledAll(View v, boolean enabled) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledAll(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Sets enabled and focusable together on v and, recursively, on every descendant.
     */
    public static void setEnabledAll(View v, boolean enabled) {
        v.setEnabled(enabled);
        v.setFocusable(enabled);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledAll(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Sets clickable and focusable together on v and, recursively, on every descendant. This
     * overrides any focusable value set earlier by setEnabledAll.
     */
    public static void setClickableAll(View v, boolean enabled) {
        v.setClickable(enabled);
        v.setFocusable(enabled);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                setClickableAll(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Logs a "file_deleted" event with a fixed item_id and the path in item_name. Nothing is
     * logged when MainActivity.analytics is null.
     */
    private void logEventDelete(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "1");
        bundle.putString("item_name", "Deleted: " + path);

        if (MainActivity.analytics != null) {
            MainActivity.analytics.logEvent("file_deleted", bundle);
        }
    }

    /**
     * With first visible position 5 and 4 children, positions 5 to 8 map to children 0 to 3, so
     * position 7 returns child 2. Position 10 asks the ListView's adapter for a new, unattached
     * row.
     */
    public View getViewByPosition(int pos) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
}
