/*
 * Runs the library's example and provides helpers that HS_KDC_LibTest also uses. AppHandler
 * collects the messages on the main looper, device() prepares the application, and await() pumps
 * the main looper while the library's own threads run. example() sets up the scanner's battery,
 * firmware and two stored barcodes, and tries a few MyUtils and myPrefs calls. It then connects
 * HS_KDC_Lib, takes one scan, sends several commands, synchronizes the stored records and shuts
 * down.
 */
package de.renvozo.libraries;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import de.renvozo.stubs.KdcScanner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: what an app using HS_KDC_Lib, MyUtils and myPrefs does, over the KDC scanner stand-in,
 * in Robolectric.
 * It prints each message the app's handler receives, and the commands the scanner received.
 *
 * mvn -B -q test -Dtest=KdcExample
 */
@RunWith(RobolectricTestRunner.class)
public class KdcExample {

    /** The app's handler: keeps (and, if asked, prints) each message HS_KDC_Lib sends it. */
    public static class AppHandler extends Handler {
        /**
         * Messages are added on the looper thread and read from the test thread; iterating still
         * needs a lock on the list, as received() takes.
         */
        public final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
        private final boolean print;

        public AppHandler(boolean print) {
            // Bound to the main looper, so messages are handled only while await() or the caller
            // idles that looper.
            super(Looper.getMainLooper());
            this.print = print;
        }

        @Override
        public void handleMessage(Message msg) {
            // The looper recycles the message after handleMessage returns, so a copy is kept.
            messages.add(Message.obtain(msg));
            if (print) System.out.println(name(msg.what) + (msg.obj == null ? "" : ": " + printable(text(msg))));
        }

        public boolean received(int what) {
            synchronized (messages) {
                for (Message msg : messages) if (msg.what == what) return true;
            }
            return false;
        }

        /**
         * obj must be a byte[] with arg1 valid bytes; they are decoded with the platform's default
         * charset.
         */
        public static String text(Message msg) {
            return new String((byte[]) msg.obj, 0, msg.arg1);
        }
    }

    /**
     * Maps a message code back to the name of a public MESSAGE_ constant with that value; a code
     * no constant matches prints as "message 7", for example.
     */
    private static String name(int what) {
        for (java.lang.reflect.Field field : HS_KDC_Lib.class.getFields()) {
            try {
                if (field.getName().startsWith("MESSAGE_") && field.getInt(null) == what) return field.getName();
            } catch (IllegalAccessException ignored) {
            }
        }
        return "message " + what;
    }

    private static String printable(String text) {
        StringBuilder out = new StringBuilder();
        // Example: a tab between barcode and time prints as \x09, and 'ü' prints as \xfc.
        for (char c : text.toCharArray()) out.append(c >= ' ' && c < 127 ? String.valueOf(c) : String.format("\\x%02x", (int) c));
        return out.toString();
    }

    /** The host's part: ANDROID_ID and the Bluetooth permissions of the app. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return app;
    }

    /** Runs the main looper, as Android does, until done is true (or 20 s have passed); returns done. */
    public static boolean await(Callable<Boolean> done) throws Exception {
        // The condition is checked after each pass, so messages posted by library threads are
        // handled first. After 20 s the result is false without an error; example() ignores it.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
        }
        return false;
    }

    @Test
    public void example() throws Exception {
        Application app = device();
        KdcScanner scanner = new KdcScanner("KDC200[00123]", "00:19:01:AB:CD:EF");
        // The scanner's state is set before the library connects, so the first replies already
        // carry these values.
        scanner.battery = 87;
        scanner.firmware = "KDCFW30001";
        Calendar time = new GregorianCalendar(2026, Calendar.DECEMBER, 11, 14, 5, 9);
        scanner.store("4006381333931", time);
        scanner.store("9783161484100", time);

        MyUtils.init(app, false);
        System.out.println("MyUtils.datetime2db(\"11.12.2026 14:05:09\"): " + MyUtils.datetime2db("11.12.2026 14:05:09"));
        System.out.println("MyUtils.isEFN(\"802760012345673\"): " + MyUtils.isEFN("802760012345673"));
        System.out.println("MyUtils.compressString(\"Grüße\"): " + MyUtils.compressString("Grüße")
                + ", uncompressed: " + MyUtils.uncompressString(MyUtils.compressString("Grüße")));
        myPrefs prefs = new myPrefs("/", "example.ini");
        prefs.put("scanner", "KDC200");
        prefs.saveToFile();
        // A fresh myPrefs instance reads the value back from the file, not from the first object's
        // memory.
        System.out.println("myPrefs read back: scanner=" + new myPrefs("/", "example.ini").get("scanner", "none"));

        AppHandler handler = new AppHandler(true);
        HS_KDC_Lib kdc = new HS_KDC_Lib(handler, app, false);
        // "bTS0" is the last command of the init sequence, so the scanner is idle when the scan is
        // sent.
        await(() -> handler.received(HS_KDC_Lib.MESSAGE_SCANNER_INIT_COMPLETE) && scanner.received.contains("bTS0"));
        System.out.println("phone's Bluetooth name: " + android.bluetooth.BluetoothAdapter.getDefaultAdapter().getName());

        scanner.scan("ABC-12345", time);
        await(() -> handler.received(HS_KDC_Lib.MESSAGE_BARCODE_AVAILABLE));
        kdc.myGetKDCBattery();
        kdc.GetKdcSerialNumber();
        kdc.getFWVersion();
        kdc.green_LED_on();
        kdc.success_beep();
        kdc.displayMessage("Hallo");
        // Commands go out one after another, so the display command arriving means all the ones
        // before it were sent as well.
        await(() -> scanner.received.contains("GMT" + "Hallo\r"));
        System.out.println("battery: " + HS_KDC_Lib.BatteryValue + ", serial: " + HS_KDC_Lib.kdcSerialnumber
                + ", firmware: " + new String(HS_KDC_Lib.FWVersion, 0, 10) + ", KDC300: " + HS_KDC_Lib.bIsKDC300);

        // After clearing, received(MESSAGE_INIT_COMPLETE) can only be true for a message sent
        // after synchronizing began.
        handler.messages.clear();
        kdc.NormalSynchronize();
        await(() -> handler.received(HS_KDC_Lib.MESSAGE_INIT_COMPLETE));
        // The library is shut down before the scanner goes away, so its link is closed on purpose
        // rather than lost.
        kdc.shutdownAndExit();
        scanner.stop();
        System.out.println("scanner received: " + printable(scanner.received.toString()));
    }
}
