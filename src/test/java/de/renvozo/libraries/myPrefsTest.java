package de.renvozo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class myPrefsTest {

    // P1: put and saveToFile under <external storage><PATH><FileName>; a new myPrefs reads the values back
    @Test
    public void savedValuesAreReadBack() {
        new File(Environment.getExternalStorageDirectory(), "prefs").mkdirs();
        myPrefs prefs = new myPrefs("/prefs/", "test.ini");
        prefs.put("baseUrl", "http://127.0.0.1:8080/");
        prefs.put("connectTimeout", "3000");
        assertFalse(prefs.saved());
        prefs.saveToFile();
        assertTrue(prefs.saved());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "prefs/test.ini").isFile());

        myPrefs again = new myPrefs("/prefs/", "test.ini");
        assertEquals("http://127.0.0.1:8080/", again.get("baseUrl", "none"));
        assertEquals("3000", again.get("connectTimeout", "5000"));
        assertEquals("5000", again.get("readApkTimeout", "5000"));
    }
}
