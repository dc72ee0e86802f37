/*
 * A launcher that, once write access to external storage is granted, downloads a settings file and
 * asks a server which version is assigned to this device. It compares that number with a locally
 * stored one, then either offers to download and install a package or starts the main app. Control
 * runs in a fixed chain: onCreate or the permission callback, then mySecondOnCreate, then
 * downloadConfig, then checkUpdateTask, then the dialog, and finally doUpdate or startApp. prefs
 * stays null until downloadConfig finishes, so every prefs.get must run after that point.
 * updateAvailable and onlineVersion are written on a background thread and read afterwards on the
 * UI thread.
 */
package de.renvozo.hs_launch_cmezert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import de.renvozo.libraries.MyUtils;
import de.renvozo.libraries.myPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends Activity {

    /**
     * Paths are appended to the external storage root. Most uses look them up through prefs under
     * a key of the same name, so the downloaded settings can override them; downloadConfig and the
     * myPrefs constructor use the constants directly.
     */
    private static final String programPath = "/HS_CMEZERT/";
    private static final String webfileName = "HS_CMEZERT_version.txt";
    private static final String localfileName = "local_version.txt";
    private static final String configfileName = "config.txt";
    /**
     * Set by checkForUpdate when it finds a differing version. It is read when the yes button is
     * clicked, so the listener passes the value current at click time.
     */
    private static int onlineVersion = 0;
    private static final String inifileName = "HS_CMEZERT_launcher.ini";
    private static final String apkfileName = "HS_CMEZERT.apk";
    private static final String downloadPath = "/Download/";
    private static final String baseUrl = "http://android.vendor.example/";
    /**
     * The timeouts are stored in prefs as strings and parsed with Integer.valueOf, so a
     * non-numeric setting throws NumberFormatException.
     */
    private static final int readVersionTimeout = 5000;
    private static final int connectTimeout = 5000;
    private static final int readApkTimeout = 60000;
    /**
     * Null until downloadConfig.onPostExecute runs.
     */
    private myPrefs prefs = null;
    private Boolean updateAvailable = false;
    /**
     * Filled from MyUtils in mySecondOnCreate and appended to the version and software queries.
     */
    public String deviceSerial = "";
    private static final Boolean debug = false;
    private ProgressDialog progDialog = null;
    private DialogInterface.OnClickListener yesListener = null;
    private DialogInterface.OnClickListener noListener = null;

    /**
     * Identifies this request in onRequestPermissionsResult; any other request code is passed over
     * by the switch.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    mySecondOnCreate();

                } else {
                    // permission denied
                    Toast.makeText(this, "Permission not granted. Exiting...", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Writes only when debug is true, so with debug false every myLog call does nothing.
     */
    private void myLog(String Tag, String Message) {
        if (debug) Log.d(Tag, Message);
    }

    /**
     * Downloads synchronously on the calling thread, using a URL without the device id. On success
     * it opens the package installer on external storage plus downloadPath plus apkfileName and
     * closes the launcher; on failure it starts the installed app.
     */
    private void Update(int version) {
        if (MyUtils.downloadFile(prefs.get("baseUrl", baseUrl) + "cmezert_getSoftware.php?version=" + version, prefs.get("downloadPath", downloadPath), prefs.get("apkfileName", apkfileName), Integer.valueOf(prefs.get("connectTimeout", Integer.toString(connectTimeout))), Integer.valueOf(prefs.get("readApkTimeout", Integer.toString(readApkTimeout))))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + prefs.get("downloadPath", downloadPath) + prefs.get("apkfileName", apkfileName))), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else{
            Toast.makeText(this, "Unable to update, starting previous version...", Toast.LENGTH_SHORT).show();
            startApp();
        }

    }

    /**
     * Returns true when any line of the file equals _project after trimming and lower-casing both,
     * so "  Alpha " matches "alpha". A missing file or a read error gives false.
     */
    private Boolean isProjectAllowedToUpdate(String _project, String fileName){
        BufferedReader br = null;
        Boolean found = false;
        String path = Environment.getExternalStorageDirectory() + prefs.get("programPath", programPath);
        File theFile = new File(path, fileName);
        if(!theFile.exists()){
            found = false;
        }else{
            try {
                br = new BufferedReader(new FileReader(theFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String line;
            try {
                while ((line = br.readLine()) != null){
                    if (line.trim().toLowerCase().equals(_project.trim().toLowerCase())){
                        found = true;
                        break;
                    }
                }
                br.close();
            } catch (IOException e) {
                found = false;
            }
        }
        return found;
    }

    /**
     * Only the first line counts, trimmed and parsed as an int. "12" gives 12, while "v12", an
     * empty file or a missing file give 0, which callers treat as no version.
     */
    private int getVersion(String fileName){
        int VersionInt = 0;
        String Version = "";
        BufferedReader br = null;
        String path = Environment.getExternalStorageDirectory() + prefs.get("programPath", programPath);
        File theFile = new File(path, fileName);
        // Returning 0 here makes checkForUpdate skip the update when the web file is absent.
        if(!theFile.exists()){
            VersionInt = 0;
        }else{
            try {
                br = new BufferedReader(new FileReader(theFile));
            } catch (FileNotFoundException e) {
                Log.e("getVersion", "Error opening file (" + fileName + "): " + e.toString());
                e.printStackTrace();
            }
            try {
                Version = br.readLine();
                br.close();
            } catch (IOException e) {
                Log.e("getVersion", "Error reading file (" + fileName + "): " + e.toString());
                return VersionInt;
            }
            // an empty file yields no line; keep version 0
            if (Version != null) {
                try {
                    VersionInt = Integer.valueOf(Version.trim());
                } catch (NumberFormatException e){
                    Log.e("getVersion", "Error converting Version: " + e.toString());
                }
            }
        }
        return VersionInt;
    }

    /**
     * Returns the first line untrimmed, an empty string for a missing file, and null for an empty
     * file, because readLine returns null at end of file.
     */
    private String getVersionString(String fileName){
        String Version = "";
        BufferedReader br = null;
        String path = Environment.getExternalStorageDirectory() + prefs.get("programPath", programPath);
        File theFile = new File(path, fileName);
        if(!theFile.exists()){
            Version = "";
        }else{
            try {
                br = new BufferedReader(new FileReader(theFile));
            } catch (FileNotFoundException e) {
                Log.e("getVersion", "Error opening file (" + fileName + "): " + e.toString());
                e.printStackTrace();
            }
            try {
                Version = br.readLine();
                br.close();
            } catch (IOException e) {
                Log.e("getVersion", "Error reading file (" + fileName + "): " + e.toString());
                return Version;
            }
        }
        return Version;
    }

    /**
     * Runs inside checkUpdateTask.doInBackground, so the network call stays off the UI thread.
     * Both versions are read only when the version file downloaded; otherwise both stay 0 and no
     * update is offered.
     */
    private void checkForUpdate(){
        int localVersion = 0;
        int webVersion = 0;
        myLog("checkForUpdate", "starting...");

        if(MyUtils.downloadFile(prefs.get("baseUrl", baseUrl) + "cmezert_getSoftwareVersion.php?deviceid=" + deviceSerial, prefs.get("programPath", programPath), prefs.get("webfileName", webfileName), Integer.valueOf(prefs.get("connectTimeout", Integer.toString(connectTimeout))), Integer.valueOf(prefs.get("readVersionTimeout", Integer.toString(readVersionTimeout))))){
            webVersion = getVersion(prefs.get("webfileName", webfileName));
            localVersion = getVersion(prefs.get("localfileName", localfileName));
        }
        // Any difference counts, not only a higher number. With web 5 and local 7 an update is
        // offered, and a missing local file (0) with web 3 also offers one.
        if ((webVersion != 0) && (webVersion != localVersion)) {
            myLog("checkForUpdate", "Update is available.");
            updateAvailable = true;
            onlineVersion = webVersion;
        }else{
            myLog("checkForUpdate", "Update NOT available.");
            updateAvailable = false;
        }
        myLog("checkForUpdate", "finished!");
    }

    /**
     * Cancelling with back or an outside tap finishes the launcher without starting the app,
     * unlike "Nein", which runs noListener.
     */
    public void message_dialog_yes_no(Activity activity, String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg).setCancelable(true).setPositiveButton("Ja", yesListener).setNegativeButton("Nein", noListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).show();
    }

    private void startApp(){
        // Returns null when the target package is not installed; the launcher then just closes.
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("de.renvozo.hs_cmezert");
        if (LaunchIntent != null) {
            startActivity(LaunchIntent);
        }
        finish();
    }

    /**
     * Continues startup once storage permission is held. MyUtils.init must precede
     * getSerialNumber, and the listeners must exist before checkUpdateTask can show the dialog.
     */
    private void mySecondOnCreate(){

        MyUtils.init(getApplicationContext(), debug);
        deviceSerial = MyUtils.getSerialNumber();

        setContentView(R.layout.activity_main);

        yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs the download on a background thread; the dialog has already closed, so the
                // launcher waits for doUpdate.onPostExecute.
                new doUpdate().execute(onlineVersion);
            }
        };
        noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startApp();
            }
        };

        // Starts the task chain; checkUpdateTask is launched from downloadConfig.onPostExecute,
        // not from here.
        new downloadConfig().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the grant, startup resumes in onRequestPermissionsResult.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        } else {
            mySecondOnCreate();
        }
    }

    /**
     * Fetches the settings file before anything reads prefs. It uses the constants because prefs
     * does not exist yet.
     */
    private class downloadConfig extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            myLog("downloadConfig", "onPreExecute...");
            // The dialog stays open through checkUpdateTask and is dismissed in its onPostExecute.
            progDialog = ProgressDialog.show(MainActivity.this, null, "Bitte warten...", true);
        }

        @Override
        protected void onPostExecute(Void result) {
            myLog("downloadConfig", "onPostExecute...");
            // Built whatever the download returned, on the UI thread, before checkUpdateTask
            // starts, so its onPreExecute and background work can read it.
            prefs = new myPrefs(programPath, inifileName);
            new checkUpdateTask().execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            myLog("downloadConfig", "doInBackground start...");
            // The boolean result is ignored here.
            MyUtils.downloadFile(baseUrl + inifileName, programPath, inifileName, connectTimeout, readVersionTimeout);
            myLog("downloadConfig", "doInBackground finished!");
            return null;
        }
    }

    private class checkUpdateTask extends AsyncTask<Void, Void,Void> {

        @Override
        protected void onPreExecute() {
            myLog("checkUpdateTask", "onPreExecute...");
            myLog("checkUpdateTask", "prefs.get(\"baseUrl\", baseUrl): " + prefs.get("baseUrl", baseUrl));
            myLog("checkUpdateTask", "prefs.get(\"webfileName\", webfileName): " + prefs.get("webfileName", webfileName));
        }

        @Override
        protected void onPostExecute(Void result){
            myLog("checkUpdateTask", "onPostExecute...");
            progDialog.dismiss();
            // Reads the flag only after doInBackground has finished, so checkForUpdate has already
            // set it.
            if (updateAvailable) {
                message_dialog_yes_no(MainActivity.this, "Update verfügbar. Jetzt installieren?", yesListener, noListener);
            }else{
                startApp();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            myLog("checkUpdateTask", "doInBackground start...");
            checkForUpdate();
            myLog("checkUpdateTask", "doInBackground finished!");
            return null;
        }
    }

    /**
     * The Boolean result means failure: true when the download did not succeed.
     */
    private class doUpdate extends AsyncTask<Integer,Void,Boolean>{


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean error){
            // Opens the installer for the downloaded file and finishes the launcher; on failure
            // the installed app is started instead.
            if(!error){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + prefs.get("downloadPath", downloadPath) + prefs.get("apkfileName", apkfileName))), "application/vnd.android.package-archive");
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(MainActivity.this, "Unable to update, starting previous version...", Toast.LENGTH_LONG).show();
                startApp();
            }
        }

        protected void onPostExecuteOld(Boolean error){
            if (!error) {
                String fileName = Environment.getExternalStorageDirectory() + prefs.get("downloadPath", downloadPath) + prefs.get("apkfileName", apkfileName);
                File file = new File(fileName);
                if (file.exists()) {
                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    String type = map.getMimeTypeFromExtension(ext);

                    Intent theIntent = new Intent(Intent.ACTION_VIEW);
                    Uri apkUri = Uri.parse("file://" + fileName);
                    theIntent.setDataAndType(apkUri, type);
                    theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    theIntent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                    theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // An ActivityNotFoundException, which occurs when no app handles the intent,
                    // is logged, and the launcher still finishes.
                    try {
                        getApplicationContext().startActivity(theIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Log.e("TAG", "Error in opening the file!");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "installing", Toast.LENGTH_LONG).show();
                }
                finish();
            }else{
                Toast.makeText(MainActivity.this, "Unable to update, starting previous version...", Toast.LENGTH_LONG).show();
                startApp();
            }
        }

        // returns true when the download failed
        @Override
        protected Boolean doInBackground(Integer... params) {
            // The URL carries both the chosen version and the device id. The result is inverted
            // because downloadFile reports success as true.
            return !MyUtils.downloadFile(prefs.get("baseUrl", baseUrl) + "cmezert_getSoftware.php?version=" + params[0] + "&deviceid=" + deviceSerial, prefs.get("downloadPath", downloadPath), prefs.get("apkfileName", apkfileName), Integer.valueOf(prefs.get("connectTimeout", Integer.toString(connectTimeout))), Integer.valueOf(prefs.get("readApkTimeout", Integer.toString(readApkTimeout))));
        }
    }
}
