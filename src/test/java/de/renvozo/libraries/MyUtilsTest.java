/*
 * Tests MyUtils' helpers in Robolectric, each case independent: date conversions and their
 * fallbacks, string compression, EFN and number checks, and the device serial with its file
 * fallback. It also covers an empty download served from a temporary folder, and string
 * translation by locale. The serial and download cases check files under external storage as well
 * as return values.
 */
package de.renvozo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import de.renvozo.stubs.UpdateServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {
    /**
     * The folder the HTTP server serves in emptyDownloadFails.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // the date conversions, and the 1970 values for input they can't read
    @Test
    public void datesConvertAndFallBackTo1970() {
        assertEquals("2026-12-11 14:05:09", MyUtils.datetime2db("11.12.2026 14:05:09"));
        assertEquals("2026-12-11", MyUtils.date2db("11.12.2026"));
        assertEquals("11.12.2026 14:05:09", MyUtils.db2datetime("2026-12-11 14:05:09"));
        assertEquals("11.12.2026", MyUtils.db2date("2026-12-11"));
        assertEquals("11.12.2026 14:05", MyUtils.datetimeNoSec("11.12.2026 14:05:09"));
        // One day, one hour, one minute and one second apart: 86400 + 3600 + 60 + 1 = 90061.
        assertEquals(90061, MyUtils.diffInSeconds("2026-12-11 14:05:09", "2026-12-12 15:06:10"));

        // Input in the wrong format gives the 1970 value instead of an exception; diffInSeconds
        // gives 0.
        assertEquals("1970-01-01 00:00:00", MyUtils.datetime2db("2026-12-11"));
        assertEquals("1970-01-01", MyUtils.date2db("kaputt"));
        assertEquals("01.01.1970 00:00:00", MyUtils.db2datetime("11.12.2026 14:05:09"));
        assertEquals("01.01.1970", MyUtils.db2date(""));
        assertEquals("01.01.1970 00:00", MyUtils.datetimeNoSec("11.12.2026"));
        assertEquals(0, MyUtils.diffInSeconds("kaputt", "2026-12-11 14:05:09"));
    }

    @Test
    public void compressedTextComesBackWhole() throws Exception {
        String text = "Grüße aus Köln: Äpfel, Öl und Übermaß ß";
        String compressed = MyUtils.compressString(text);
        // The compressed form must not contain the text in plain form.
        assertFalse(compressed.contains("Grüße"));
        assertEquals(text, MyUtils.uncompressString(compressed));
    }

    // EFN (15 digits, 80276, Luhn), list search, number parsing, modulo
    @Test
    public void checksAndNumbers() {
        // Luhn check: doubling every second digit from the right gives 19, the other digits add up
        // to 31, and 50 is divisible by 10.
        assertTrue(MyUtils.isEFN("802760012345673"));
        assertFalse(MyUtils.isEFN("802760012345674")); // check digit
        assertFalse(MyUtils.isEFN("812760012345671")); // prefix, Luhn right
        assertFalse(MyUtils.isEFN("80276001234565")); // 14 digits, Luhn right
        assertFalse(MyUtils.isEFN(null));

        assertTrue(MyUtils.stringListContains(new String[]{"GML1#", "GMB1"}, "GMB1"));
        // Only whole entries match; a prefix of an entry does not.
        assertFalse(MyUtils.stringListContains(new String[]{"GML1#", "GMB1"}, "GMB"));
        assertEquals(42, MyUtils.String2int("42"));
        assertEquals(-1, MyUtils.String2int("4x2"));
        // Unlike Java's %, which gives -1 here, the result is never negative for a positive
        // modulus.
        assertEquals(2, MyUtils.mod(-7, 3));
    }

    // no hardware serial: the serial comes from HS_CMEZERT/deviceserial.txt, written once from ANDROID_ID
    @Test
    public void serialFallsBackToSerialFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MyUtils.init(app, false);
        assertEquals("a1b2c3d4e5f60718", MyUtils.getDeviceSerial());
        assertEquals("a1b2c3d4e5f60718", MyUtils.getSerialNumber());
        File file = new File(Environment.getExternalStorageDirectory(), "HS_CMEZERT/deviceserial.txt");
        assertEquals("a1b2c3d4e5f60718", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // The file, once written, takes precedence over a changed ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff000011112222");
        assertEquals("a1b2c3d4e5f60718", MyUtils.getSerialNumber());
    }

    // error path: the serial file can't be written (a file stands where its folder should be): no serial, the app goes on
    @Test
    public void unwritableSerialFileGivesNoSerial() throws Exception {
        MyUtils.init(RuntimeEnvironment.getApplication(), false);
        // A plain file named HS_CMEZERT stops the folder from being created.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "HS_CMEZERT").createNewFile());
        assertEquals(null, MyUtils.getSerialNumber());
    }

    // an empty answer is no download, and leaves no tmp_ file
    @Test
    public void emptyDownloadFails() throws Exception {
        // The served file has zero bytes.
        folder.newFile("empty.txt");
        UpdateServer server = new UpdateServer(folder.getRoot());
        server.useAsProxy();
        try {
            assertFalse(MyUtils.downloadFile("http://android.vendor.example/empty.txt", "/dl/", "empty.txt", 5000, 5000));
        } finally {
            server.stop();
        }
        String[] left = new File(Environment.getExternalStorageDirectory(), "dl").list();
        // list() returns null when the folder is missing, so this also requires the download
        // folder to exist, with no file left in it.
        assertEquals(0, left.length);
    }

    @Test
    public void translateUsesTheLocale() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric resolves the platform string for the given locale.
        assertEquals("Abbrechen", MyUtils.translate(app, Locale.GERMAN, android.R.string.cancel));
        assertEquals("Cancel", MyUtils.translate(app, Locale.ENGLISH, android.R.string.cancel));
    }
}
