/*
 * Keeps string settings in a map loaded from a text file of key=value lines under external
 * storage. The constructor reads the file at once. put changes only memory and marks the data
 * unsaved, and saveToFile writes every entry and clears that flag.
 */
package de.renvozo.libraries;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

public class myPrefs {
    private String fileName = "";
    private String path = "";
    private Boolean isSaved = true;

    HashMap<String, String> prefs;

    public myPrefs(String PATH, String FileName) {
        path = PATH;
        fileName = FileName;
        prefs = new HashMap<String, String>();
        readFromFile();
    }

    public void readFromFile() {
        try {
            // path and fileName are joined with no separator, so path must end with one.
            File toRead = new File(Environment.getExternalStorageDirectory()
                    + path + fileName);
            FileInputStream fis = new FileInputStream(toRead);

            Scanner sc = new Scanner(fis);

            while (sc.hasNextLine()) {
                String currentLine = sc.nextLine();
                StringTokenizer st = new StringTokenizer(currentLine, "=",
                        false);
                // Lines with no '=' separating two non-empty tokens are skipped.
                if (st.countTokens() < 2) continue;

                // der Wert ist der Rest der Zeile, auch mit '='
                prefs.put(st.nextToken().trim(), st.nextToken("").substring(1).trim());
            }

            fis.close();
        } catch (Exception e) { }
        isSaved = true;
    }

    public void saveToFile() {
        try {
            File toWrite = new File(Environment.getExternalStorageDirectory()
                    + path + fileName);

            FileOutputStream fos = new FileOutputStream(toWrite);
            PrintWriter pw = new PrintWriter(fos);

            // HashMap order is arbitrary, so line order in the file is not kept between saves.
            for (Map.Entry<String, String> m : prefs.entrySet()) {
                pw.println(m.getKey() + "=" + m.getValue());
            }

            pw.flush();
            pw.close();
            fos.close();
            isSaved = true;
        } catch (Exception e) { }
    }

    public String get(String Key, String Default) {
        // A stored null value is returned as null, not replaced by Default.
        return prefs.containsKey(Key) ? prefs.get(Key) : Default;
    }

    public void put(String Key, String Wert) {
        prefs.put(Key, Wert);
        isSaved = false;
    }

    public Boolean saved() {
        return isSaved;
    }
}
