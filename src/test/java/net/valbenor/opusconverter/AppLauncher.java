package net.valbenor.opusconverter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import net.valbenor.opusconverter.Activities.MainActivity;

/**
 * Not a test: starts the app in its host, Robolectric, as Android would (MainActivity built and
 * resumed), taps Allow on the storage request, and prints what the screen and its dialog show.
 * Left out of the default test run; run it with mvn -B test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        print(activity.findViewById(android.R.id.content));

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        System.out.println("-- asks for " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0] + ": Allow");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(MainActivity.ASK_PERMISSIONS_INIT, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== dialog ==");
        print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isClickable() ? "[" : "") + ((TextView) view).getText() + (view.isClickable() ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
