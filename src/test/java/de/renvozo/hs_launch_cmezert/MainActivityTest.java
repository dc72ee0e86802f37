/*
 * Checks MainActivity's launch decisions in Robolectric. The permission test drives the activity
 * directly; every other test puts files into a temporary folder, which LauncherStart.run serves,
 * and asserts on the returned Outcome. These cases show the decision rests on the served APK's
 * version against the installed one: served 7 over installed 6 offers an update, while served 4
 * over installed 4 offers none.
 */
package de.renvozo.hs_launch_cmezert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The package expected in the launch intent when the installed app is started.
     */
    private static final String CMEZERT = "de.renvozo.hs_cmezert";

    // the folder that the update server stand-in serves
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * Puts a file with exactly these bytes at the top of the served folder.
     */
    private void serve(String name, byte[] content) throws IOException {
        Files.write(new File(server.getRoot(), name).toPath(), content);
    }

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    // without the storage permission it asks for it; a denial ends the launcher
    @Test
    public void deniedStoragePermissionExits() {
        // The permission request has to be seen before it is answered, so this test drives the
        // activity directly rather than through LauncherStart.run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted. Exiting...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    // a newer version on the server and "Ja": the APK lands byte for byte and the installer is started
    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // The content holds a zero byte, 0xff, a newline and 0x80, which any copy through text
        // would change, so the byte-for-byte comparison below would catch it.
        byte[] apk = {'P', 'K', 3, 4, 0, (byte) 0xff, '\n', (byte) 0x80, 'x'};
        serve("HS_CMEZERT_7.apk", apk);
        LauncherStart.Outcome outcome = LauncherStart.run(server.getRoot(), true, "Ja", "6");

        assertEquals("Bitte warten...", outcome.progress);
        assertEquals("Update verfügbar. Jetzt installieren?", outcome.dialog);
        File landed = external("Download/HS_CMEZERT.apk");
        assertArrayEquals(apk, Files.readAllBytes(landed.toPath()));
        assertEquals(Intent.ACTION_VIEW, outcome.started.getAction());
        assertEquals(Uri.fromFile(landed), outcome.started.getData());
        assertEquals("application/vnd.android.package-archive", outcome.started.getType());
        assertTrue(outcome.finished);
    }

    // the ini from the server is read, and its settings decide where the APK lands
    @Test
    public void iniFromServerIsApplied() throws Exception {
        // The second line has spaces around '='; the APK landing in Custom/custom.apk shows that
        // both settings were read.
        serve("HS_CMEZERT_launcher.ini", "downloadPath=/Custom/\napkfileName = custom.apk\n".getBytes(StandardCharsets.UTF_8));
        serve("HS_CMEZERT_3.apk", "three".getBytes(StandardCharsets.UTF_8));
        LauncherStart.Outcome outcome = LauncherStart.run(server.getRoot(), true, "Ja", "2");

        // The ini fetched from the server is kept on the device under HS_CMEZERT.
        assertTrue(external("HS_CMEZERT/HS_CMEZERT_launcher.ini").isFile());
        assertEquals("three", new String(Files.readAllBytes(external("Custom/custom.apk").toPath()), StandardCharsets.UTF_8));
        assertEquals(Uri.fromFile(external("Custom/custom.apk")), outcome.started.getData());
        // With the custom settings in force, nothing is written to the default download location.
        assertTrue(!external("Download/HS_CMEZERT.apk").exists());
    }

    // "Nein", or no newer version, starts the installed app; cancelling the dialog only finishes
    @Test
    public void installedAppStartsWithoutUpdate() throws Exception {
        // All three runs below use this one served version 4.
        serve("HS_CMEZERT_4.apk", "four".getBytes(StandardCharsets.UTF_8));

        LauncherStart.Outcome no = LauncherStart.run(server.getRoot(), true, "Nein", "3");
        assertEquals("Update verfügbar. Jetzt installieren?", no.dialog);
        assertEquals(CMEZERT, no.started.getPackage());
        assertEquals(Intent.ACTION_MAIN, no.started.getAction());
        assertTrue(no.finished);

        // The installed version equals the served one, so no dialog appears, and "Ja" is never
        // used.
        LauncherStart.Outcome same = LauncherStart.run(server.getRoot(), true, "Ja", "4");
        assertNull(same.dialog);
        assertEquals(CMEZERT, same.started.getPackage());
        assertTrue(same.finished);

        LauncherStart.Outcome cancelled = LauncherStart.run(server.getRoot(), true, "cancel", "3");
        assertEquals("Update verfügbar. Jetzt installieren?", cancelled.dialog);
        // Cancelling starts nothing, not even the installed app, yet the launcher still finishes.
        assertNull(cancelled.started);
        assertTrue(cancelled.finished);
    }

    // error path: the server offers a version whose APK it doesn't have (404): the previous version starts
    @Test
    public void failedUpdateStartsPreviousVersion() throws Exception {
        // A directory with the APK's name makes version 5 appear as offered, while a request for
        // the APK itself fails.
        new File(server.getRoot(), "HS_CMEZERT_5.apk").mkdir(); // offered, but no APK file to serve
        LauncherStart.Outcome outcome = LauncherStart.run(server.getRoot(), true, "Ja", "4");

        assertEquals("Update verfügbar. Jetzt installieren?", outcome.dialog);
        assertEquals("Unable to update, starting previous version...", outcome.toast);
        assertEquals(CMEZERT, outcome.started.getPackage());
        assertTrue(outcome.finished);
    }
}
