/*
 * Robolectric tests check that myPrefs keeps key/value pairs in a file under the emulated external
 * storage directory, reads them back in a new instance, and copes with blank lines, empty values
 * and a folder that doesn't exist.
 */
package de.renvozo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class myPrefsTest {

    // put and saveToFile under <external storage><PATH><FileName>; a new myPrefs reads the values back
    @Test
    public void savedValuesAreReadBack() {
        // The folder must exist first; the second test expects a save into an uncreated folder to
        // leave saved() false.
        new File(Environment.getExternalStorageDirectory(), "prefs").mkdirs();
        myPrefs prefs = new myPrefs("/prefs/", "test.ini");
        prefs.put("baseUrl", "http://127.0.0.1:8080/");
        prefs.put("connectTimeout", "3000");
        assertFalse(prefs.saved());
        prefs.saveToFile();
        assertTrue(prefs.saved());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "prefs/test.ini").isFile());

        // A fresh instance has only what it read from the file.
        myPrefs again = new myPrefs("/prefs/", "test.ini");
        assertEquals("http://127.0.0.1:8080/", again.get("baseUrl", "none"));
        assertEquals("3000", again.get("connectTimeout", "5000"));
        assertEquals("5000", again.get("readApkTimeout", "5000"));
    }

    // error paths: a blank line or a key without a value doesn't stop the reading; a save that fails is not saved
    @Test
    public void oddLinesAndFailedSave() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "odd");
        dir.mkdirs();
        Files.write(new File(dir, "odd.ini").toPath(), "baseUrl=http://a/\n\nwebfileName=\nconnectTimeout=3000\n".getBytes(StandardCharsets.UTF_8));
        myPrefs prefs = new myPrefs("/odd/", "odd.ini");
        // An empty value after '=' is expected to fall back to the default, like an absent key.
        assertEquals("v.txt", prefs.get("webfileName", "v.txt"));
        assertEquals("3000", prefs.get("connectTimeout", "5000"));

        // No "missing" folder is ever created, so this save has nowhere to write.
        myPrefs missing = new myPrefs("/missing/", "test.ini");
        missing.put("a", "b");
        missing.saveToFile();
        assertFalse(missing.saved());
    }
}
