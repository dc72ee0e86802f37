/*
 * Keeps one Bluetooth serial link to the scanner and reports it to the handler as messages.
 * connect() starts a ConnectThread that opens an RFCOMM socket; on success that thread calls
 * connected(), which starts a ConnectedThread that turns every read into a MESSAGE_READ. The state
 * and both thread fields are shared and changed only while holding this object's monitor. A thread
 * that was replaced or cancelled can still fail, but failed() drops that error, so only the
 * current link's loss is reported.
 */
package de.renvozo.libraries;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// Bluetooth-Verbindung zum Scanner über das Serial Port Profile (SPP).
// Meldungen an den Handler: 1 = Statuswechsel (arg1), 2 = Daten gelesen
// (arg1 Anzahl, obj Bytes), 5 = Verbindung nicht möglich, 6 = Verbindung verloren
public class BluetoothChatService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Zustände (arg1 der Statusmeldung; 1 = LISTEN kommt hier nicht vor)
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// Meldungen an den Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_UNABLE_TO_CONNECT = 5;
	public static final int MESSAGE_CONNECTION_LOST = 6;

	private final Handler mHandler;
	private final boolean debug;
	/**
	 * After each synchronized method returns, at most one of the two thread fields is non-null:
	 * connect() and failed() clear both, and connected() clears the connect thread before it sets
	 * the connected one.
	 */
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;

	public BluetoothChatService(Handler handler, boolean _debug) {
		mHandler = handler;
		debug = _debug;
	}

	/**
	 * The message goes through the handler's queue, so the receiver sees the new state in arg1
	 * (arg2 is -1) only after this method has returned.
	 */
	private synchronized void setState(int state) {
		if (debug) MyUtils.myLog("BluetoothChatService", "setState " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	// Verbindung zum Gerät aufbauen; eine bestehende Verbindung wird vorher beendet
	public synchronized void connect(BluetoothDevice device) {
		// Closing the old sockets makes the old threads fail, and because they are no longer the
		// current threads, failed() ignores them.
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// ConnectThread can only call connected() once it holds the same monitor, so
		// STATE_CONNECTING is always posted before STATE_CONNECTED.
		setState(STATE_CONNECTING);
	}

	/**
	 * This is called from inside ConnectThread's synchronized block, so taking the monitor again
	 * is reentrant.
	 */
	private synchronized void connected(BluetoothSocket socket) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * This only closes sockets; each thread ends when its blocked connect or read throws. Callers
	 * already hold the monitor.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	// Schreibt ungepuffert an das verbundene Gerät
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// When not connected, the bytes are dropped without any notice.
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		// The write runs outside the monitor, so a slow write cannot block connect(), stop() or
		// failed().
		r.write(out);
	}

	// Fehler nur melden, wenn die Verbindung nicht absichtlich beendet wurde
	private synchronized void failed(Thread thread, int message) {
		// Example: stop() sets both fields to null, so the closed ConnectedThread's read error
		// arrives here, matches neither field and sends no MESSAGE_CONNECTION_LOST. The state is
		// set without a state-change message; only the failure message is sent.
		if (thread != mConnectThread && thread != mConnectedThread) return;
		mConnectThread = null;
		mConnectedThread = null;
		mState = STATE_NONE;
		mHandler.obtainMessage(message).sendToTarget();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket = null;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// This blocks until connected or failed; cancel() from another thread closes the
				// socket to break it off.
				mmSocket.connect();
			} catch (IOException e) {
				MyUtils.myLog("BluetoothChatService", "connect: " + e);
				cancel();
				failed(this, MESSAGE_UNABLE_TO_CONNECT);
				return;
			}
			synchronized (BluetoothChatService.this) {
				// connect() or stop() may have run after the socket connected; this thread is then
				// stale, and its socket is closed instead of being used.
				if (this != mConnectThread) {
					cancel();
					return;
				}
				connected(mmSocket);
			}
		}

		void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				MyUtils.myLog("BluetoothChatService", "streams: " + e);
			}
		}

		public void run() {
			// Each read delivers at most 1024 bytes as one message, so a reply from the scanner
			// can arrive split across several MESSAGE_READ messages.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					// A read of -1 takes the same path as an I/O error and reports the connection
					// as lost.
					if (bytes < 0) throw new IOException("end of stream");
					// Kopie, da der Puffer beim nächsten Lesen überschrieben wird
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					mHandler.obtainMessage(MESSAGE_READ, bytes, -1, data).sendToTarget();
				} catch (IOException e) {
					MyUtils.myLog("BluetoothChatService", "read: " + e);
					cancel();
					failed(this, MESSAGE_CONNECTION_LOST);
					return;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				// A write error is only logged; the link counts as lost only when the read loop
				// fails.
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				MyUtils.myLog("BluetoothChatService", "write: " + e);
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
