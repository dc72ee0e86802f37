/*
 * Drives the launcher's MainActivity through one full start in Robolectric and records what it
 * showed and did. run() first prepares the device: a fixed ANDROID_ID, a launchable activity for
 * the cmezert package and, optionally, the installed version file. It then serves the given folder
 * over HTTP, answers the permission request and pumps the main looper, while answering the first
 * alert dialog as told. When the activity finishes or 60 s pass, it collects the started intents,
 * the last toast and a listing of external storage into an Outcome. start() prints that Outcome;
 * MainActivityTest asserts on it.
 */
package de.renvozo.hs_launch_cmezert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import de.renvozo.stubs.UpdateServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the launcher as Android starts it, in Robolectric, against the update server stand-in,
 * and prints what it showed and did. It does the host's part only: the device's ANDROID_ID, an installed
 * de.renvozo.hs_cmezert, the installed version, the user's answers, and the looper and background threads.
 *
 * mvn -B -q test -Dtest=LauncherStart -Dfolder=stubs/sample -Dpermission=grant -Danswer=Ja -Dinstalled=1
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    /** What the launcher showed and did. */
    public static class Outcome {
        /**
         * progress keeps the latest ProgressDialog message, dialog keeps the first alert's
         * message, and toast keeps the latest toast text; each stays null if nothing of that kind
         * appeared.
         */
        String progress, dialog, toast;
        Intent started; // the last activity it started
        boolean finished;
        /**
         * Holds the started intents, oldest first, followed by every file found under external
         * storage with its size.
         */
        StringBuilder log = new StringBuilder();

        @Override
        public String toString() {
            return "progress: " + progress + "\ndialog: " + dialog + "\ntoast: " + toast + "\nfinished: " + finished + "\n" + log;
        }
    }

    @Test
    public void start() throws Exception {
        // Permission is granted unless the property is exactly "deny"; answer defaults to "Ja" and
        // the installed version to "1".
        System.out.println(run(new File(System.getProperty("folder", "stubs/sample")), !"deny".equals(System.getProperty("permission")),
                System.getProperty("answer", "Ja"), System.getProperty("installed", "1")));
    }

    /** Starts MainActivity with the server serving folder; answer is Ja, Nein or cancel; installed is local_version.txt's line, or null. */
    public static Outcome run(File folder, boolean grant, String answer, String installed) throws Exception {
        UpdateServer server = new UpdateServer(folder);
        server.useAsProxy();
        // The server is stopped in the finally block even when the run throws.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // A fixed ANDROID_ID keeps values derived from the device the same on every run.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            ComponentName cmezert = new ComponentName("de.renvozo.hs_cmezert", "de.renvozo.hs_cmezert.MainActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cmezert);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // With a MAIN/LAUNCHER filter registered, a launch lookup for the cmezert package
            // resolves to this activity.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cmezert, launcher);
            // A null version writes no file, so the launcher finds no installed version; otherwise
            // the line is written with a trailing newline.
            if (installed != null) write(new File(Environment.getExternalStorageDirectory(), "HS_CMEZERT/local_version.txt"), installed);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Robolectric does not answer permission requests itself, so the result is
                // delivered by hand after the grant, so that checks made in the callback already
                // see it.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            }
            Outcome outcome = new Outcome();
            // The 20 ms sleep gives the launcher's background threads time between passes of the
            // looper.
            for (long end = System.currentTimeMillis() + 60000; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (shown instanceof ProgressDialog) {
                        outcome.progress = String.valueOf(shadowOf((ProgressDialog) shown).getMessage());
                    } else if (outcome.dialog == null && shown.isShowing()) {
                        AlertDialog dialog = (AlertDialog) shown;
                        outcome.dialog = String.valueOf(shadowOf(dialog).getMessage());
                        if (answer.equals("cancel")) dialog.cancel();
                        else dialog.getButton(answer.equals("Ja") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    }
                }
            }
            // One last pass runs any work that was posted after the activity began finishing.
            shadowOf(Looper.getMainLooper()).idle();
            outcome.finished = activity.isFinishing();
            // Peeking leaves the queue intact for the loop below, which takes the intents newest
            // first; insert(0) turns the log back to oldest first.
            outcome.started = shadowOf(activity).peekNextStartedActivity(); // the newest comes first
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                outcome.log.insert(0, "started: action=" + started.getAction() + " data=" + started.getData()
                        + " type=" + started.getType() + " package=" + started.getPackage() + "\n");
            }
            outcome.toast = ShadowToast.getTextOfLatestToast();
            list(Environment.getExternalStorageDirectory(), "", outcome.log);
            return outcome;
        } finally {
            server.stop();
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text + "\n");
        }
    }

    /**
     * The path starts empty, so a file prints as "/HS_CMEZERT/local_version.txt"; a null listing
     * (not a directory, or unreadable) counts as empty.
     */
    private static void list(File dir, String path, StringBuilder out) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) list(file, path + "/" + file.getName(), out);
            else out.append("file: ").append(path).append('/').append(file.getName()).append(" (").append(file.length()).append(" bytes)\n");
        }
    }
}
