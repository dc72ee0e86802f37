/*
 * Stand-in for a KDC Bluetooth barcode scanner (a device, not rebuilt here). It pairs itself with Robolectric's
 * Bluetooth adapter under a name starting "KDC" and sits on the RFCOMM socket that Robolectric's Bluetooth hands
 * the library (ShadowBluetoothSocket's output sink and input feeder). It reads each command the library writes
 * and answers as HS_KDC_Lib.HandleInputData reads it: '@' for a command; "B" and "N" with 4 bytes big-endian
 * (battery level, stored count) and '@'; "M" and "V" with 10 bytes (serial, firmware) and '@'; "p<hex>#" with
 * stored record i as a wedge packet; "E" erases the stored records. It can scan a barcode. One thread of its
 * own does all the writing, and lives while the link is up (a pipe fails once its writing thread has ended).
 */
package de.renvozo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KdcScanner {
    public volatile int battery = 100;
    public volatile String serial = "0123456789"; // 10 characters
    public volatile String firmware = "KDCFW20001"; // 10 characters; index 5 '3' makes a KDC300
    /** While true, the scanner keeps its answers back. */
    public volatile boolean holding = false;
    /** The commands the scanner received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final List<byte[]> stored = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private final BluetoothSocket socket;
    private final PipedInputStream commands;
    private final PipedOutputStream replies;
    private final Thread thread;
    private volatile boolean running = true;

    public KdcScanner(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        // Robolectric hands out one RFCOMM socket, the same one the library gets
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        commands = shadowOf(socket).getOutputStreamSink();
        replies = shadowOf(socket).getInputStreamFeeder();
        thread = new Thread(this::run, "KdcScanner");
        thread.start();
    }

    /** Scans a barcode: sends it as a wedge packet. */
    public void scan(String barcode, Calendar time) {
        send(wedgePacket(barcode, time));
    }

    /** Stores a barcode in the scanner's memory, as a scan in batch mode does. */
    public void store(String barcode, Calendar time) {
        stored.add(wedgePacket(barcode, time));
    }

    public int storedCount() {
        return stored.size();
    }

    public void send(byte[] bytes) {
        outgoing.add(bytes);
    }

    /** The scanner is switched off: a connection attempt fails. */
    public void switchOff() throws IOException {
        socket.close();
    }

    /** The scanner goes away: its thread ends and the link drops. */
    public void stop() throws Exception {
        running = false;
        thread.join();
        replies.close();
    }

    /**
     * 0x03; L (3 bytes, the checksum's index); B = 7 + length (2 bytes); type; the barcode; date and time
     * (2 bytes each, packed as HS_KDC_Lib.GetBarcodeTimeStamp unpacks them); a checksum byte at index B+4 that
     * makes bytes 1..B+4 sum to 0 mod 256; 0x40.
     */
    public static byte[] wedgePacket(String barcode, Calendar time) {
        byte[] code = barcode.getBytes(StandardCharsets.US_ASCII);
        int b = 7 + code.length;
        int l = b + 4;
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int date = ((time.get(Calendar.YEAR) - 2000) << 10) | ((time.get(Calendar.MONTH) + 1) << 6)
                | (time.get(Calendar.DAY_OF_MONTH) << 1) | (hour >= 12 ? 1 : 0);
        int clock = ((hour % 12) << 12) | (time.get(Calendar.MINUTE) << 6) | time.get(Calendar.SECOND);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x03);
        packet.write(l >> 16);
        packet.write(l >> 8);
        packet.write(l);
        packet.write(b >> 8);
        packet.write(b);
        packet.write(6); // type: Code 128
        packet.write(code, 0, code.length);
        packet.write(date >> 8);
        packet.write(date);
        packet.write(clock >> 8);
        packet.write(clock);
        byte[] bytes = packet.toByteArray();
        int sum = 0;
        for (int i = 1; i < bytes.length; i++) sum += bytes[i] & 0xFF;
        packet.write(-sum & 0xFF);
        packet.write(0x40);
        return packet.toByteArray();
    }

    private void run() {
        StringBuilder command = new StringBuilder();
        try {
            while (running) {
                while (commands.available() > 0) {
                    command.append((char) commands.read());
                    if (complete(command.toString())) {
                        answer(command.toString());
                        command.setLength(0);
                    }
                }
                byte[] out = holding ? null : outgoing.poll();
                if (out != null) {
                    replies.write(out);
                    replies.flush();
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    // A command ends with its fixed length, or with '#' or CR
    private static boolean complete(String c) {
        char first = c.charAt(0);
        if (first == 'C') return c.length() == 7; // Uhrzeit stellen: 6 Bytes
        if (c.startsWith("GMT")) return c.endsWith("\r");
        if (c.startsWith("GML") || "wUp".indexOf(first) >= 0) return c.endsWith("#");
        if (first == 'G' || first == 'b') return c.length() == (c.startsWith("GS") ? 3 : 4);
        return true;
    }

    private void answer(String command) {
        received.add(command);
        switch (command.charAt(0)) {
            case 'B':
                send(number(battery));
                break;
            case 'N':
                send(number(stored.size()));
                break;
            case 'M':
                send((serial + "@").getBytes(StandardCharsets.US_ASCII));
                break;
            case 'V':
                send((firmware + "@").getBytes(StandardCharsets.US_ASCII));
                break;
            case 'p':
                int record = Integer.parseInt(command.substring(1, command.length() - 1), 16);
                send(record < stored.size() ? stored.get(record) : new byte[]{'!'});
                break;
            case 'E':
                stored.clear();
                send(new byte[]{'@'});
                break;
            default:
                send(new byte[]{'@'});
        }
    }

    private static byte[] number(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value, '@'};
    }
}
