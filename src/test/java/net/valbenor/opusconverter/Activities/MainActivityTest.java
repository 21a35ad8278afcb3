/*
 * Robolectric tests of MainActivity's start screen, storage permission flow, wizard and menu, and
 * of the path it takes through FileBrowserActivity into ConvertFileListActivity. The browse helper
 * links the activities by hand: it builds the browser from the intent MainActivity started, taps
 * an entry and feeds the browser's result back, after which MainActivity starts the list activity
 * whose intent the test checks. A grant is simulated on the application shadow and reported by
 * calling onRequestPermissionsResult directly, then the main looper is idled so posted work runs.
 */
package net.valbenor.opusconverter.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;

import net.valbenor.opusconverter.R;
import net.valbenor.opusconverter.utils.FileBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The one permission requested at start and granted or denied in these tests.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startGranted() {
        MainActivity activity = start();
        // The grant is set on the application first, then reported to the activity as the system
        // would after the user taps Allow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(MainActivity.ASK_PERMISSIONS_INIT, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs what the permission result posted, such as the wizard dialog the next test looks
        // for.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the browser that the click started, taps the entry named, and hands its result back. */
    private Intent browse(MainActivity main, String entry, boolean chooseFolder) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, request).setup().get();
        ListView list = browser.findViewById(R.id.listviewfiles);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> entries = (ArrayAdapter<String>) list.getAdapter();
        // notes.txt is never a label: folder mode lists no files, and file mode keeps only the
        // allowed extensions.
        assertEquals(-1, entries.getPosition("notes.txt"));
        // Labels and entries are parallel, so the label's position is the entry to click.
        list.performItemClick(null, entries.getPosition(entry), 0);
        if (chooseFolder) {
            // In folder mode the tap only opens the folder; the select button then returns the
            // folder now shown.
            browser.findViewById(R.id.buttonselectfolder).performClick();
        }
        assertTrue(browser.isFinishing());
        // Hands the browser's result code and intent to MainActivity, as the system would on its
        // return.
        shadowOf(main).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity answers the browser's result by starting ConvertFileListActivity.
        assertEquals(ConvertFileListActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void startShowsBothChoicesAndAsksForStorage() {
        MainActivity activity = start();
        assertEquals("Convert a folder", text(activity, R.id.textviewconvertfolder));
        assertEquals("Convert a file", text(activity, R.id.textviewconvertfile));
        // Storage is requested as soon as the activity starts.
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void storageGrantedShowsTheWizard() {
        startGranted();
        AlertDialog wizard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(wizard.isShowing());
        assertNotNull(wizard.findViewById(R.id.wizardoptionfile));
        assertNotNull(wizard.findViewById(R.id.wizardoptionfolder));
    }

    @Test
    public void storageRefusedShowsSorryWhoseOkClosesTheApp() {
        MainActivity activity = start();
        activity.onRequestPermissionsResult(MainActivity.ASK_PERMISSIONS_INIT, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", shadowOf(sorry).getTitle().toString());
        sorry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the OK click finish the activity before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderChoiceBrowsesIntoASubFolderAndListsIt() {
        // The test taps "music/" on the browser's first screen, so that screen is the external
        // storage root.
        File sub = new File(Environment.getExternalStorageDirectory(), "music");
        sub.mkdirs();
        MainActivity activity = start();
        activity.findViewById(R.id.textviewconvertfolder).performClick();
        Intent list = browse(activity, "music/", true);
        assertEquals(sub.getPath(), list.getStringExtra("dir"));
    }

    @Test
    public void wizardFileChoiceOffersOnlyOpusFilesAndListsTheOneTapped() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        // A non-Opus file next to song.opus checks the browser's filter.
        new File(root, "notes.txt").createNewFile();
        File song = new File(root, "song.opus");
        song.createNewFile();
        MainActivity activity = startGranted();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.wizardoptionfile).performClick();
        Intent list = browse(activity, "song.opus", false);
        assertEquals(song.getPath(), list.getStringExtra("file"));
    }

    @Test
    public void menuOpensPrivacyPageAndAboutUs() {
        MainActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The menu built here has no menu_info item.
        assertNull(menu.findItem(R.id.menu_info));

        menu.findMenuItem(activity.getString(R.string.menu_privacy)).click();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The privacy item opens an https page through ACTION_VIEW.
        assertEquals("https", page.getData().getScheme());

        menu.findMenuItem(activity.getString(R.string.aboutus)).click();
        android.app.AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // About us shows the infobuttonexpl text as its message.
        assertEquals(activity.getString(R.string.infobuttonexpl), shadowOf(about).getMessage().toString());
    }

    @Test
    public void helpDialogOpens() {
        MainActivity activity = start();
        activity.showInfoMessage();
        android.app.AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.firsttimeappdialogtitle), shadowOf(help).getTitle().toString());
    }
}
