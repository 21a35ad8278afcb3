/*
 * The app's main screen. It lets the user pick either a single Ogg-family audio file or a folder
 * in FileBrowserActivity, then hands the chosen path to ConvertFileListActivity. Ads and Firebase
 * are set up in onCreate. Every resume re-checks the storage write permission, and once it is
 * granted a one-at-a-time wizard dialog offers the same two choices as the main screen. The
 * interstitial ad lives in a static field, so other screens can call showInterstitial. Temporary
 * files are cleared when the activity is created and when it is destroyed.
 */
package net.valbenor.opusconverter.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import net.valbenor.opusconverter.R;
import net.valbenor.opusconverter.utils.FileBrowserActivity;
import net.valbenor.opusconverter.utils.FileUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    public static final int ASK_PERMISSIONS_INIT = 1;
    /**
     * Request codes that onActivityResult uses to tell a folder pick (10) from a file pick (11).
     */
    public static final int FILECHOOSERACTINTENTDIR = 10;
    public static final int FILECHOOSERACTINTENTFILE = 11;
    /**
     * Set only by showPermissionsDialog and never cleared, so once the refusal dialog exists,
     * later resumes stop asking for the permission.
     */
    private Dialog exitDialog = null;
    /**
     * Non-null while a wizard exists, so repeated resumes don't stack wizards; only the wizard's
     * Cancel button resets it.
     */
    private AlertDialog wizardDialog = null;
    /**
     * Static and created once per process in initializeFirebase; later instances reuse it.
     */
    public static FirebaseAnalytics analytics = null;
    /**
     * Shown to the user in onCreateAfterPermissions and passed along with every launch of
     * ConvertFileListActivity; only copyExecFiles sets it.
     */
    private boolean execFilesCopyFailed = false;

    /**
     * Shared across screens; initializeInterstitial replaces it with a fresh instance on each
     * call, including after every close.
     */
    public static InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialization runs asynchronously; the callback only logs the adapter status.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i("MainActivity", initializationStatus.toString());
            }
        });

        // Inicialización anuncios anuncios:
        initializeInterstitial(getBaseContext());
        initializeBanner();

        initializeFirebase();
        //Set media volume when stream is not playing:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Both entries on the main layout open the same browser requests as the wizard options, so
        // either path leads to onActivityResult.
        TextView tv = findViewById(R.id.textviewconvertfolder);
        tv.setOnClickListener(new FolderClickListener(this, FILECHOOSERACTINTENTDIR));

        tv = findViewById(R.id.textviewconvertfile);
        tv.setOnClickListener(new FileClickListener(this));
        FileUtil.cleanAlltmp();

        Iconify.with(new FontAwesomeModule());
    }

    /**
     * Reached only once the write permission is held, either from onResume or from a granted
     * permission result; showWizard's own guard keeps repeated calls from opening a second wizard.
     */
    private void onCreateAfterPermissions() {
        showWizard();
        if(execFilesCopyFailed){
            showCopyFailedDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the permission check once the refusal dialog has been created, so the user is not
        // asked again while the app is waiting to close.
        if (exitDialog == null) {
            grantPermissionsAndContinue();
        }

    }

    /**
     * Static so it can run without an activity instance. The close listener re-runs this method,
     * which gives the next showInterstitial call an ad that is already loading.
     */
    private static void initializeInterstitial(final Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitialid));
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                initializeInterstitial(context);
            }
        });

        // These device IDs receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("F3FE9C8BC54452624DED6E86EB3347B4")
                .addTestDevice("24B0DB3DB8FF87C3311DBA32290ADDA0")
                .addTestDevice("0769DCC736C1EBEDC326441CE8C407CB")
                .build();
        // Loading is asynchronous; isLoaded stays false until it completes.
        mInterstitialAd.loadAd(adRequest);
    }


    private void initializeBanner() {
        AdView bannerAdView = findViewById(R.id.adViewMain);
        AdRequest bannerAdRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("24B0DB3DB8FF87C3311DBA32290ADDA0")
                .addTestDevice("0769DCC736C1EBEDC326441CE8C407CB")
                .addTestDevice("F3FE9C8BC54452624DED6E86EB3347B4")
                .build();
        bannerAdView.loadAd(bannerAdRequest);
    }

    private void initializeFirebase() {
        FirebaseApp.initializeApp(this);
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }
    /**
     * If no ad is ready, a new ad is created and checked once more. When that check also fails, a
     * non-fatal exception is logged to Crashlytics, and the new ad keeps loading for a later call.
     */
    public static void showInterstitial(Context context) {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            //Reintento inicializar y mostrar
            initializeInterstitial(context);
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Crashlytics.logException(new Exception("[examplevendor]:  interestitialAd failed twice: "
                        + (mInterstitialAd != null ? mInterstitialAd.toString() : "null")));
            }
        }
    }


    /**
     * When the permission is missing, the answer arrives asynchronously in
     * onRequestPermissionsResult; otherwise the flow continues at once.
     */
    public void grantPermissionsAndContinue() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_PERMISSIONS_INIT);
        } else {
            onCreateAfterPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the startup request is handled; other codes are ignored.
        switch (requestCode) {
            case ASK_PERMISSIONS_INIT: {
                // One refused entry is enough to stop; an empty result array means the request was
                // interrupted, so nothing is decided and the next resume asks again.
                if (grantResults.length == 0)
                    return;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionsDialog();
                        return;
                    }
                }
                // All permissions granted
                onCreateAfterPermissions();

            }
            break;
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it finishes every activity in
     * this task. Storing it in exitDialog stops onResume from asking again.
     */
    public void showPermissionsDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sorrydialog));
        builder.setMessage(getString(R.string.permissionsneeded)).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishAffinity();
                        exitDialog.dismiss();
                    }
                });
        // The field is assigned before show, so the button handler and onResume both see it.
        exitDialog = builder.create();
        exitDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The info entry is always removed, so only the privacy and about entries stay active.
        menu.removeItem(R.id.menu_info);
        MenuItem menu_privacity = menu.findItem(R.id.menu_privacy);
        menu_privacity.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://drive.google.com/open?id=1cf5FIO9rgzkmLEDOvU9_uO38Qns3dkeM27flQZRC9zs"));
                // Thrown when no installed app can view the link; it is logged to Crashlytics and
                // the user sees nothing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }
                // Returning false does not consume the click, so the normal options-menu handling
                // still runs.
                return false;
            }
        });

        MenuItem menu_aboutus = menu.findItem(R.id.menu_aboutus);
        menu_aboutus.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A new dialog is built on each click; its OK button only closes it.
                android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(MainActivity.this);

                builderSingle.setTitle(MainActivity.this.getString(R.string.aboutus));
                builderSingle.setMessage(MainActivity.this.getString(R.string.infobuttonexpl)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builderSingle.show();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the help layout under the first-time title; OK just closes it.
     */
    public void showInfoMessage() {
        android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_help, null);
        builderSingle.setTitle(getString(R.string.firsttimeappdialogtitle));
        builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int which) {


            }
        });
        builderSingle.setView(layout);
        builderSingle.show();
    }

    /**
     * Informs the user without stopping the app: OK only dismisses, and the screen stays usable.
     */
    private void showCopyFailedDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle( getString(R.string.sorrydialog));
        alert.setCancelable(false);
        alert.setMessage( this.getResources().getString(R.string.copyfailed));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * The option views are plain click targets and don't dismiss the dialog, so it is still open
     * when the user returns from the browser, and the null check stops resumes from building
     * another.
     */
    private void showWizard() {
        if (wizardDialog == null) {
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);

            alertDialogBuilderUserInput.setTitle(getString(R.string.wizardtitle));
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.first_wizard, null);
            alertDialogBuilderUserInput.setView(dialogView);
            alertDialogBuilderUserInput.setCancelable(false);
            // Clearing the field here lets the next resume open a fresh wizard.
            alertDialogBuilderUserInput.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogBox, int id) {
                            wizardDialog = null;
                        }
                    });


            View file = dialogView.findViewById(R.id.wizardoptionfile);
            file.setOnClickListener(new FileClickListener(this));

            View folder = dialogView.findViewById(R.id.wizardoptionfolder);
            folder.setOnClickListener(new FolderClickListener(this, FILECHOOSERACTINTENTDIR));

            wizardDialog = alertDialogBuilderUserInput.create();
            wizardDialog.show();
        }

    }

    /**
     * A dialog still on screen is dismissed here so its window does not outlive the activity;
     * temporary files are then cleared as in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wizardDialog != null && wizardDialog.isShowing()) {
            wizardDialog.dismiss();
        }
        FileUtil.cleanAlltmp();
    }


    /**
     * Cancelled or failed picks are ignored. A pick is forwarded under the key "dir" or "file",
     * depending on the request code, together with the copy-failure flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == FILECHOOSERACTINTENTDIR) {
                // data is read without a null check whenever the result is OK.
                String dirPath = data.getStringExtra(FileBrowserActivity.DIRECTORY_PATH_RET);
                Intent intent = new Intent(this, ConvertFileListActivity.class);
                intent.putExtra("dir", dirPath);
                intent.putExtra("execFilesCopyFailed", execFilesCopyFailed);
                startActivity(intent);

            } else if (requestCode == FILECHOOSERACTINTENTFILE) {
                String filePath = data.getStringExtra(FileBrowserActivity.FILE_PATH_RET);
                Intent intent = new Intent(this, ConvertFileListActivity.class);
                intent.putExtra("file", filePath);
                intent.putExtra("execFilesCopyFailed", execFilesCopyFailed);
                startActivity(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies two bundled assets into the app's private files directory. An exception from either
     * copy logs its message and sets execFilesCopyFailed; if the first copy fails, the second is
     * not attempted.
     */
    private void copyExecFiles() {
        try {
            FileUtil.copyFileFromAsset("nativeFolder/ffmpeg", this.getFilesDir().getAbsolutePath(), "ffmpeg",
                   false, true, this.getBaseContext());
            FileUtil.copyFileFromAsset("nativeFolder/libmp3lame.so", this.getFilesDir().getAbsolutePath(), "libmp3lame.so",
                    false, true, this.getBaseContext());
        } catch (Exception e) {
            Log.i("FileUtil", "" + e.getMessage());
            execFilesCopyFailed = true;
        }

    }

    /**
     * Click Listeners
     **/

    public static class FileClickListener implements View.OnClickListener {
        /**
         * Passed to the browser so that only files ending in these suffixes can be picked.
         */
        public static final String[] EXTENSIONS = new String[]{".opus", ".ogg", ".ogv", ".oga", ".ogx", ".ogm", ".spx"};
        Context context;

        /**
         * The context must be a FragmentActivity, because onClick casts it to start the browser;
         * the result comes back to that activity's onActivityResult under
         * FILECHOOSERACTINTENTFILE.
         */
        public FileClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(FileBrowserActivity.SELECT_FILE_ACTION, null,
                    context, FileBrowserActivity.class);

            intent.putExtra(FileBrowserActivity.FILTER_EXTENSION, EXTENSIONS);

            ((FragmentActivity) context).startActivityForResult(intent, FILECHOOSERACTINTENTFILE);
        }
    }

    /**
     * The caller chooses the request code, so the result can be routed to any handler. A non-empty
     * defaultPath makes the browser open in that directory.
     */
    public static class FolderClickListener implements View.OnClickListener {
        Context context;
        int request;
        String defaultPath;

        public FolderClickListener(Context context, int request) {
            this.context = context;
            this.request = request;
            this.defaultPath = "";
        }

        public FolderClickListener(Context context, int request, String defaultPath) {
            this.context = context;
            this.request = request;
            this.defaultPath = defaultPath;
        }

        @Override
        public void onClick(View v) {

            Intent i = new Intent(FileBrowserActivity.SELECT_DIRECTORY_ACTION, null,
                    context, FileBrowserActivity.class);

            // The two-argument constructor stores an empty path, so no start directory is sent and
            // the browser picks its own starting point.
            if (!this.defaultPath.equals("")) {
                i.putExtra(FileBrowserActivity.START_DIRECTORY, defaultPath);
            }
            ((FragmentActivity) context).startActivityForResult(i, this.request);
        }
    }

}
