package de.renvozo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Message;

import de.renvozo.stubs.KdcScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// HS_KDC_Lib keeps the scanner's address in static state for the whole process: the test without a paired
// scanner runs first (names in order)
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HS_KDC_LibTest {
    /**
     * Calendar months count from 0. The barcode text carries this time as "2026:12:11/14:05:09".
     */
    private static final Calendar TIME = new GregorianCalendar(2026, Calendar.DECEMBER, 11, 14, 5, 9);
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh handler with an empty
     * message list.
     */
    private final KdcExample.AppHandler handler = new KdcExample.AppHandler(false);
    private Application app;
    private KdcScanner scanner;
    private HS_KDC_Lib kdc;

    @Before
    public void setUp() {
        app = KdcExample.device();
        MyUtils.init(app, false);
    }

    @After
    public void tearDown() throws Exception {
        // The library is shut down before its scanner stops. The 1 s pause keeps the old command
        // thread from overlapping the next test.
        if (kdc != null) kdc.shutdownAndExit();
        if (scanner != null) scanner.stop();
        Thread.sleep(1000); // the library's command thread ends within its 500 ms wait
    }

    private void connect() throws Exception {
        // The serial must be set before the library starts, because it is read during init.
        scanner = new KdcScanner("KDC200[00123]", "00:19:01:AB:CD:EF");
        scanner.serial = "SN12345678";
        kdc = new HS_KDC_Lib(handler, app, false);
        // "bTS0" is the last command of the init sequence, so its arrival means init has finished.
        assertTrue(KdcExample.await(() -> scanner.received.contains("bTS0")));
    }

    /**
     * Iterating a synchronizedList needs its lock, because the main looper adds to it.
     */
    private List<String> barcodes() {
        List<String> barcodes = new ArrayList<>();
        synchronized (handler.messages) {
            for (Message msg : handler.messages) {
                if (msg.what == HS_KDC_Lib.MESSAGE_BARCODE_AVAILABLE) barcodes.add(KdcExample.AppHandler.text(msg));
            }
        }
        return barcodes;
    }

    // no paired KDC
    @Test
    public void absentKdcLeavesNothingConnected() throws Exception {
        kdc = new HS_KDC_Lib(handler, app, false);
        assertTrue(KdcExample.await(() -> handler.received(HS_KDC_Lib.MESSAGE_DEVICE_NOT_CONNECTED)));
        assertTrue(handler.received(HS_KDC_Lib.MESSAGE_NO_PAIRED_DEVICE));
    }

    // the phone's Bluetooth name, the init sequence in order on "connected", MESSAGE_SCANNER_INIT_COMPLETE;
    // another paired device without a name is passed over
    @Test
    public void connectRunsInitSequence() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:55"))));
        connect();
        assertTrue(handler.received(HS_KDC_Lib.MESSAGE_SCANNER_INIT_COMPLETE));
        // The name is MANUFACTURER in upper case, MODEL and the ANDROID_ID from device(), joined
        // by "_".
        assertEquals(Build.MANUFACTURER.toUpperCase() + "_" + Build.MODEL + "_a1b2c3d4e5f60718", BluetoothAdapter.getDefaultAdapter().getName());
        List<String> init = new ArrayList<>(scanner.received);
        assertEquals(Arrays.asList("GNS0", "w1#", "U4#", "M"), init.subList(0, 4));
        // Only the length of the fifth command is pinned, not its content.
        assertTrue(init.get(4).startsWith("C") && init.get(4).length() == 7);
        assertEquals(Arrays.asList("B", "GNS1", "bTS0"), init.subList(5, 8));
    }

    // error paths: the link drops; the scanner refuses the connection
    @Test
    public void lostAndRefusedConnectionsAreReported() throws Exception {
        connect();
        scanner.stop();
        // Set to null so tearDown does not stop the scanner a second time.
        scanner = null;
        assertTrue(KdcExample.await(() -> handler.received(HS_KDC_Lib.MESSAGE_CONNECTION_LOST)));
        kdc.shutdownAndExit();

        new KdcScanner("KDC200[00123]", "00:19:01:AB:CD:EF").switchOff();
        kdc = new HS_KDC_Lib(handler, app, false);
        assertTrue(KdcExample.await(() -> handler.received(HS_KDC_Lib.MESSAGE_UNABLE_TO_CONNECT)));
    }

    // a scanned barcode arrives with its time; a packet with a bad checksum raises the alarm and gives no barcode;
    // a full buffer of bytes that end no reply is dropped
    @Test
    public void scannedBarcodeArrivesAndBadChecksumAlarms() throws Exception {
        connect();
        scanner.scan("4006381333931", TIME);
        assertTrue(KdcExample.await(() -> handler.received(HS_KDC_Lib.MESSAGE_BARCODE_AVAILABLE)));
        assertTrue(handler.received(HS_KDC_Lib.MESSAGE_ACTIVE_SCAN_OK));
        assertEquals(Arrays.asList("4006381333931\t2026:12:11/14:05:09"), barcodes());

        byte[] bad = KdcScanner.wedgePacket("111", TIME);
        // One changed byte breaks the checksum. The good scan that follows must still arrive as
        // the second barcode.
        bad[bad.length - 2]++;
        scanner.send(bad);
        scanner.scan("222", TIME);
        assertTrue(KdcExample.await(() -> barcodes().size() == 2));
        assertTrue(handler.received(HS_KDC_Lib.MESSAGE_ALARM));
        assertEquals("222\t2026:12:11/14:05:09", barcodes().get(1));

        // 4096 zero bytes form no reply. The scan after them must still come through as the third
        // barcode.
        scanner.send(new byte[4096]);
        scanner.scan("333", TIME);
        assertTrue(KdcExample.await(() -> barcodes().size() == 3));
    }

    // commands reach the scanner as their strings, the next only after the scanner's '@'
    @Test
    public void commandsGoOneAfterAnother() throws Exception {
        connect();
        scanner.holding = true;
        kdc.green_LED_on();
        kdc.displayMessage("Hallo");
        assertTrue(KdcExample.await(() -> scanner.received.contains("GML1#")));
        Thread.sleep(1000);
        assertFalse(scanner.received.contains("GMTHallo\r"));
        scanner.holding = false;
        assertTrue(KdcExample.await(() -> scanner.received.contains("GMTHallo\r")));
    }

    // the battery level
    @Test
    public void batteryIsRead() throws Exception {
        connect();
        scanner.battery = 42;
        // Cleared so the battery message found is from this call, not from init.
        handler.messages.clear();
        kdc.myGetKDCBattery();
        assertTrue(KdcExample.await(() -> handler.received(HS_KDC_Lib.MESSAGE_BATTERY_DISPLAY)));
        assertEquals(42, HS_KDC_Lib.BatteryValue);
    }

    // NormalSynchronize delivers each stored barcode, erases them and ends with MESSAGE_INIT_COMPLETE
    @Test
    public void synchronizeDeliversStoredBarcodes() throws Exception {
        connect();
        scanner.store("4006381333931", TIME);
        scanner.store("9783161484100", new GregorianCalendar(2026, Calendar.JANUARY, 2, 3, 4, 5));
        handler.messages.clear();
        // Cleared so the exact synchronize command list can be compared: one p<i># per stored
        // record, between GS1 and GS0.
        scanner.received.clear();
        kdc.NormalSynchronize();
        assertTrue(KdcExample.await(() -> handler.received(HS_KDC_Lib.MESSAGE_INIT_COMPLETE)));
        assertEquals(Arrays.asList("4006381333931\t2026:12:11/14:05:09", "9783161484100\t2026:01:02/03:04:05"), barcodes());
        assertEquals(Arrays.asList("W", "N", "GS1", "p0#", "p1#", "GS0", "E"), scanner.received);
        assertEquals(0, scanner.storedCount());
    }

    // NormalSynchronize with more stored records than the command queue's first 1024 slots
    @Test
    public void synchronizeQueuesManyRecords() throws Exception {
        connect();
        // 1100 records exceed 1024. The test passes once two barcodes arrive, so queueing the
        // surplus must neither throw nor stall the transfer.
        for (int i = 0; i < 1100; i++) scanner.store("4006381333931", TIME);
        kdc.NormalSynchronize();
        assertTrue(KdcExample.await(() -> barcodes().size() == 2));
    }

    // the scanner's serial number (read at init) and firmware version with the model flags
    @Test
    public void serialAndFirmwareAreRead() throws Exception {
        connect();
        assertEquals("SN12345678", HS_KDC_Lib.kdcSerialnumber);
        scanner.firmware = "KDCFW30001";
        kdc.getFWVersion();
        // Only the first 10 bytes of FWVersion are compared. The flags below are checked after
        // this firmware string was read.
        assertTrue(KdcExample.await(() -> new String(HS_KDC_Lib.FWVersion, 0, 10).equals("KDCFW30001")));
        assertTrue(HS_KDC_Lib.bIsKDC300);
        assertTrue(HS_KDC_Lib.bIsTwoBytesCount);
    }
}
