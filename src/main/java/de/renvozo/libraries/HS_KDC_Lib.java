/*
 * Connects the phone over Bluetooth to a bonded device whose name starts with "KDC", sends it
 * short text commands one at a time, and turns the bytes it sends back into barcodes, counts and
 * strings that are reported to the caller's Handler as MESSAGE_* codes. The constructor calls
 * connectToKDC, which hands the device to a BluetoothChatService that posts connection changes and
 * received bytes to myMessageHandler. On connect, that handler queues an initialisation sequence,
 * and each received byte goes through HandleInputData, which builds frames in RxBuffer and acts on
 * them by position and by lastCommand. Commands are queued in a ring by StartCommandThread and
 * sent by CommandThread only while commandIsActive and wedgeMode are both false, so replies and
 * scanner frames pace the queue. Nearly all state is static, so every instance shares one
 * connection, one queue and one parser.
 */
package de.renvozo.libraries;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

/**
 * Only appContext, callerHandler, the paired-device fields and mHandler belong to an instance; a
 * second instance reuses and overwrites the static connection, command queue and parser state of
 * the first.
 */
public class HS_KDC_Lib {
	// member fields
	private Context appContext = null;
	/**
	 * Target of every outward MESSAGE_* code; arg1 and arg2 are -1 except for
	 * MESSAGE_BARCODE_AVAILABLE, which carries the byte count in arg1 and the bytes in obj.
	 */
	private Handler callerHandler = null;
	
	private Set<BluetoothDevice> pairedDevices = null;
	/**
	 * Stays "" when the constructor finds no adapter, because it returns before reading the
	 * address.
	 */
	private String bluetoothMacAddress = "";
	private String wantedDeviceName;
	/**
	 * Receives BluetoothChatService events and also the barcode messages from SendBarcodeData, so
	 * every barcode passes through this handler before it is forwarded to callerHandler.
	 */
	private myMessageHandler mHandler;
	
	// public data
	public static boolean debug = false;
	/**
	 * Compared with the age of BatteryTimestamp after each barcode; with 60, a barcode arriving 61
	 * s after the last battery reply queues a new "B" query.
	 */
	public static int kdcBatteryTime = 60; // Zeit, nach der der KDC-Akku
											// abgefragt wird, in
											// Sekunden!

	// barcodespezific variables and tables
	public static String BarcodeTypeName[] = { "EAN 13", "EAN 8", "UPCA",
			"UPCE", "Code 39", "ITF-14", "Code 128", "I2of5", "CodaBar",
			"UCC/EAN-128", "Code 93", "Code 35", "Unknown", "Unknown",
			"Bookland EAN", "Unknown" };

	/**
	 * Indexed by the 6-bit type code from DetermineBarcodeType when bIsKDC300 is set;
	 * BarcodeTypeName serves the 5-bit code of other devices.
	 */
	public static String BarcodeType300[] = { "Code 32", "Trioptic",
			"Korea Post", "Aus. Post", "British Post", "Canada Post", "EAN-8",
			"UPC-E", "UCC/EAN-128", "Japan Post", "KIX Post", "Planet Code",
			"OCR", "Postnet", "China Post", "Micro PDF417", "TLC 39",
			"PosiCode", "Codabar", "Code 39", "UPC-A", "EAN-13", "I2of5",
			"IATA", "MSI", "Code 11", "Code 93", "Code 128", "Code 49",
			"Matrix2of5", "Plessey", "Code 16K", "Codablock F", "PDF417",
			"QR/Micro QR", "Telepen", "VeriCode", "Data Matrix", "MaxiCode",
			"EAN/UCC", "RSS", "Aztec Code", "No Read", "HanXin Code", "Unknown" };

	/**
	 * Values put in Message.what for callerHandler; MESSAGE_BARCODE_AVAILABLE is also used
	 * internally on mHandler.
	 */
	public static final int MESSAGE_BATTERY_DISPLAY = 108; // sendet Batteriestatus
	public static final int MESSAGE_BARCODE_AVAILABLE = 206; // sendet Barcode
	public static final int MESSAGE_NO_BLUETOOTH_AVAILABLE = 200;
	public static final int MESSAGE_NO_PAIRED_DEVICE = 201;
	public static final int MESSAGE_DEVICE_NOT_CONNECTED = 202;
	public static final int MESSAGE_SCANNER_INIT_COMPLETE = 203;
	public static final int MESSAGE_UNABLE_TO_CONNECT = 204;
	public static final int MESSAGE_CONNECTION_LOST = 205;
	public static final int MESSAGE_ALARM = 207;
	public static final int MESSAGE_ACTIVE_SCAN_OK = 208;
	public static final int MESSAGE_INIT_COMPLETE = 209;

	private static final String TAG = "HS_KDC_Lib";
	/**
	 * Read by SynchronizeData to decide whether a quantity field follows the barcode data.
	 */
	public static boolean AttachQuantity = false;
	/**
	 * Both flags are set only by CopyFWVersion from the firmware string; they choose the type mask
	 * and whether the record length is one byte or two.
	 */
	public static boolean bIsKDC300 = false ;
	public static boolean bIsTwoBytesCount = false ;
	/**
	 * CopySerialNumber fills indices 0 to 9 and writes a terminator at index 10.
	 */
	public static byte[] SerialNumber = new byte[15];
	public static byte[] FWVersion = new byte[15];
	public static byte[] MACAddress = new byte[15];
	public static byte[] BTVersion = new byte[15];
	public static byte[] FWBuild = new byte[15];
	/**
	 * mySyncClock uses only the first six bytes: year minus 2000, month, day, hour, minute and
	 * second.
	 */
	public static byte[] DateTime = new byte[10];

	public static String s2DeviceName = "" ;
	/**
	 * Keeps 100 until the first four-byte reply to "B" replaces it.
	 */
	public static int BatteryValue = 100;
	public static Date BatteryTimestamp = null;

	// Private Objekte für Kommunikation zum Handy
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static BluetoothDevice connectedDevice = null;
	/**
	 * Static, so once a "KDC" device has been found its address is reused by later connectToKDC
	 * calls, even if no bonded device matches any more.
	 */
	private static String ScannerAddress = null;

	private static String displayMessage;

	/**
	 * null means no session; connectToKDC creates it and shutdownAndExit stops it and clears it.
	 */
	private static BluetoothChatService mChatService = null;
	/**
	 * Created lazily by StartCommandThread and set back to null by the thread itself when its loop
	 * ends.
	 */
	private static CommandThread _command_thread = null;

	// Threads
	private static boolean stopCommandThread = false;
	/**
	 * Set when a command is sent and cleared by a reply byte, by the end of a barcode frame or by
	 * the CommandThread timeout; no further command is sent while it is true.
	 */
	private static boolean commandIsActive = false;

	// BytePuffer Variables
	private static int writePtr = 0;
	/**
	 * Holds the frame being received, with writePtr as the next free index; a completed reply, a
	 * finished wedge frame or the overflow guard resets writePtr to 0.
	 */
	private static byte[] RxBuffer = new byte[4096];

	// Wedgevariables
	private static boolean lesefehler = false;
	/**
	 * Set when a frame starts with 0x03; while it is true, CommandThread holds back queued
	 * commands.
	 */
	private static boolean wedgeMode = false;
	/**
	 * Sum of the signed frame bytes from position 1; the frame counts as read correctly when this
	 * sum is 0 modulo 256 at the checksum position.
	 */
	private static int checksum = 0;
	/**
	 * Taken from frame bytes 1 to 3; the end marker is looked for only beyond it, and a frame
	 * running more than two bytes past it is aborted.
	 */
	private static int wedgeLength;
	/**
	 * Holds only the barcode characters of a wedge frame, indexed by barcodePtr from frame
	 * position 7.
	 */
	private static byte[] barcode = new byte[65535];
	private static int barcodePtr;
	private static int barcodeType;
	private static int barcodeLength;
	private static String barcodeTimestamp = "";
	private static String barcodeString = "";

	// /////////////////////
	private static int DataDelimiter = 0;
	private static int BarcodeType;
	private static int RecordDelimiter = 0;

	/**
	 * Output record assembled by the Synchronize routines or by the wedge branch; the wedge branch
	 * replaces the array with a new one sized to the text, so its length can change.
	 */
	private static byte[] BarcodeBuffer = new byte[4096];
	private static int BarcodeBufferSize = 0;
	/**
	 * rbuffer_offset reads RxBuffer and bbuffer_offset writes BarcodeBuffer; each helper advances
	 * the one it uses.
	 */
	private static int rbuffer_offset;
	private static int bbuffer_offset;
	// temporäre Felder
	private static int barcode_length;
	/**
	 * Written by CommandThread under myData.lastCommandLock when it sends; HandleInputData uses it
	 * to decide what a reply means.
	 */
	private static String lastCommand = "";

	// State Machine
	private static int state = 0;

	// Logische Parameter
	private static boolean bIsSynchronizeOn = false;

	// Allgemeine Puffer
	private static int LongNumbers = 0; // Dient zur Aufnahme der zurückgemeldeten
									// Integer Werte
	private static int LongNumbersEx = 0; // Wird gebraucht, wenn zusammen zwei
									// long int-Werte empfangen werden
	private static byte[] StringData = new byte[256]; // Zur Aufnahme der zurückgemeldeten
											// Stringdaten
	public static String kdcSerialnumber = "";

	private static boolean bIsGPSSupported = false;

	/**
	 * bIsSLEDConnected and LockUnlock are set by CopyFWVersion; LockUnlock is only ever set to
	 * true there, never reset.
	 */
	private static boolean bIsSLEDConnected = false;
	private static boolean LockUnlock = false;
	// if the scanner is configured to be a keyboard-wedge, we need to see, if
	// the old state needs to be restored
	private static boolean iswedge = false;

	// Ergebnis der aktuell im Gang befindlichen Kommandoausführung
	private static boolean bIsCommandDone = false;
	/**
	 * InitialVariables clears this only while no record-by-record synchronisation is running.
	 */
	private static boolean processing_active = false;
	// Speichern des alten Status bis zur Rückgabe der Quittung
	private static int oldState = 0;
	/**
	 * Set by the constructor and by NormalSynchronize; cleared after the connect sequence is
	 * queued or when the "E" reply arrives.
	 */
	private static boolean initIsRunning = false;

	/**
	 * AttachType and AttachSerialNumber decide whether SynchronizeData puts the bracketed type
	 * name and the ten serial bytes before the barcode data.
	 */
	private static boolean AttachType = false;
	private static boolean AttachTimestamp = false;
	private static boolean AttachSerialNumber = false;
	// Steuern, ob die Daten des MsgQueue-Puffers nach dem Verbindungsaufbau
	// erst gelöscht werden
	// sollen
	private static boolean EraseMemory = false;

	private static AES mAES = null;
	private static int total = 0;
	/**
	 * While true, application data whose quantity byte has its top bit set is still delivered;
	 * when false, SynchronizeData returns before building the record.
	 */
	private static boolean SyncNonCompliant = true;

	private static byte[] displayBuf = new byte[256];
	/**
	 * Filled from the four-byte reply to "N"; the acknowledgement of "GS1" uses it to queue one
	 * "p" request per stored record.
	 */
	private static int storedBarcodeCount;

	/**
	 * Order matters: the flags and mHandler are set before connectToKDC, because the session may
	 * post events as soon as connect is called. When there is no adapter,
	 * MESSAGE_NO_BLUETOOTH_AVAILABLE is sent and nothing else happens.
	 */
	public HS_KDC_Lib(Handler _handler, Context context, boolean _debug ) {
		debug = _debug ;
		this.appContext = context;
		this.callerHandler = _handler; 
		AttachType = false ;
		AttachTimestamp = true ;
		AttachSerialNumber = false ;
		DataDelimiter = 1; // 0= nichts, 1= TAB, 2= Blank, 3= Komma 4= Strichpunkt
		RecordDelimiter = 0; // 0= nichts, 1= LineFeed 2= CR 3= TAB 4=CR+LF
		EraseMemory = true;
		initIsRunning = true ;
		
		mHandler = new myMessageHandler();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			callerHandler.obtainMessage(MESSAGE_NO_BLUETOOTH_AVAILABLE, -1, -1).sendToTarget();
			return;
		} else if (mBluetoothAdapter.isEnabled() == false) {
			mBluetoothAdapter.enable();
		}
		bluetoothMacAddress = mBluetoothAdapter.getAddress();
		// The phone's adapter is renamed to model plus serial only when its current name differs,
		// so repeated construction does not rename it again.
		wantedDeviceName = getDeviceName() + "_" + getDeviceSerial() ;
		s2DeviceName = mBluetoothAdapter.getName() ;
		if( !wantedDeviceName.equals(s2DeviceName) ) {
			mBluetoothAdapter.setName(wantedDeviceName) ;
		}
		connectToKDC() ;
		
	}
	
	public String getDeviceSerial() {
		return MyUtils.getDeviceSerial() ;
	}
	
	/**
	 * Returns the maker in capitals plus the model, with spaces turned into underscores. For
	 * example, maker "abc" and model "Model 5" give "ABC_Model_5", while model "ABC 5" already
	 * starts with "ABC" and gives "ABC_5". The prefix test is case-sensitive, so model "Abc 5"
	 * gives "ABC_Abc_5".
	 */
	public static String getDeviceName() {
	   String manufacturer = Build.MANUFACTURER;
	   manufacturer = manufacturer.toUpperCase() ;
	   String model = Build.MODEL;
	   String aName ;
	   if (model.startsWith(manufacturer)) {
		   aName = model ;
	   } else {
		   aName = manufacturer + "_" + model ;
	   }
	   aName = aName.replace(" ","_") ; 
	   return aName ;
	}

	public String getBluetoothMacAddress() {
		return bluetoothMacAddress;
	}

	/**
	 * With no session, it scans bonded devices and keeps the address of the last one in iteration
	 * order whose name starts with "KDC". If none is found, it reports MESSAGE_NO_PAIRED_DEVICE,
	 * and MESSAGE_DEVICE_NOT_CONNECTED also follows unless an earlier call left connectedDevice
	 * set. With an existing session, it reconnects to the same device.
	 */
	public void connectToKDC() {
		if (mChatService == null) {
			pairedDevices = mBluetoothAdapter.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					if (device.getName() != null && device.getName().startsWith("KDC")) {
						ScannerAddress = device.getAddress();
					}
				}
			}

			// Get the BluetoothDevice object
			if (ScannerAddress == null) {
				callerHandler.obtainMessage(MESSAGE_NO_PAIRED_DEVICE, -1, -1).sendToTarget();
			} else {
				connectedDevice = mBluetoothAdapter.getRemoteDevice(ScannerAddress);
			}
			if (connectedDevice == null) {
				MyUtils.myLog("ONCREATE", "connectedDevice ist NULL!!!!");
				callerHandler.obtainMessage(MESSAGE_DEVICE_NOT_CONNECTED, -1, -1).sendToTarget();
			} else {
				MyUtils.myLog("ONCREATE", "connectedDevice=" + connectedDevice);
				// Initialize the BluetoothChatService to perform bluetooth
				// connections
				mChatService = new BluetoothChatService(mHandler, debug);
				mChatService.connect(connectedDevice);
			}
		} else {
			mChatService.getState();
			mChatService.connect(connectedDevice);
		}
	}

	/**
	 * Setting the flag makes CommandThread leave its loop and clear _command_thread; the next
	 * StartCommandThread resets the flag and starts a fresh thread.
	 */
	public void shutdownAndExit() {
		// stop all active threads
		stopCommandThread = true; // the thread handling commands for the kdc
		if (mChatService != null) {
			MyUtils.myLog("stopAllAndExit", "stopping mChatService");
			mChatService.stop();
			mChatService = null;
		}
	}

	/**
	 * commandIsActive is set before queuing so CommandThread holds the real command back while a
	 * helper thread sends "W" up to ten times, 100 ms apart, stopping as soon as a reply clears
	 * the flag. The command then goes out on the next free loop, or after the CommandThread
	 * timeout if the device never answers.
	 */
	private void wakeupAndDoCommand(final String command) {
		commandIsActive = true;
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; (commandIsActive) && (i < 10); i++) {
					writeData("W", 1);
					Sleep(100);
				}
			}
		}).start();
		StartCommandThread('\u00ff', command);
	}

	public void beginActiveMode() {
		wakeupAndDoCommand("GNS0");
	}

	public void endActiveMode() {
		wakeupAndDoCommand("GNS1");
	}

	public void scanbuttonPressed() {
		wakeupAndDoCommand("D");
	}

	public void green_LED_on() {
		MyUtils.myLog("green_LED", "on...");
		StartCommandThread('\u00ff', "GML1#");
	}

	public void green_LED_off() {
		MyUtils.myLog("green_LED", "off...");
		StartCommandThread('\u00ff', "GML0#");
	}

	public void red_LED_on() {
		MyUtils.myLog("red_LED", "on...");
		StartCommandThread('\u00ff', "GML3#");
	}

	public void red_LED_off() {
		MyUtils.myLog("red_LED", "off...");
		StartCommandThread('\u00ff', "GML2#");
	}

	public void both_LED_on() {
		MyUtils.myLog("both_LED", "on...");
		StartCommandThread('\u00ff', "GML5#");
	}

	public void both_LED_off() {
		MyUtils.myLog("both_LED", "off...");
		StartCommandThread('\u00ff', "GML4#");
	}

	/**
	 * The text is sent raw after "GMT" and terminated by a carriage return.
	 */
	public void displayMessage(String _message) {
		MyUtils.myLog("displayMessage", _message);
		StartCommandThread('\u00ff', "GMT" + _message + "\r");
	}

	public void clearScreen() {
		MyUtils.myLog("clearScreen", "clear");
		StartCommandThread('\u00ff', "GMC0");
	}

	public void lockScanButton() {
		MyUtils.myLog("lockScanButton", "Locking Scanbutton...");
		StartCommandThread('\u00ff', "GNS0");
	}

	public void error_beep() {
		MyUtils.myLog("error_beep", "Scanner beeping...");
		StartCommandThread('\u00ff', "GMB0");
	}

	public void success_beep() {
		MyUtils.myLog("success_beep", "Scanner beeping...");
		StartCommandThread('\u00ff', "GMB1");
	}

	public void unLockScanButton() {
		MyUtils.myLog("unLockScanButton", "Unlocking Scanbutton...");
		StartCommandThread('\u00ff', "GNS1");
	}

	// Fragt die KDC-Batterie ab; das Ergebnis kommt als MESSAGE_BATTERY_DISPLAY
	public void myGetKDCBattery() {
		// The four-byte reply is stored in BatteryValue and time-stamped by HandleInputData.
		StartCommandThread(1, "B"); // state #1 starten und B senden
		// (cmd_letter)
	}

	// ################# Bluetooth Komm #################
	private void Sleep(int timeout) {
		long endTime = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < endTime) {
			synchronized (this) {
				try {
					wait(endTime - System.currentTimeMillis());
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Bytes use the platform default charset, and the data is dropped without notice when no
	 * session exists.
	 */
	private void writeData(String command, int length) {
		byte[] buffer = command.getBytes();
		if (mChatService != null)
			mChatService.write(buffer);

	}

	// ------------- COMMAND-THREAD-STUFF
	// Befehle werden in eine Warteschlange gestellt und von einem Thread
	// nacheinander abgearbeitet; die Rückmeldungen werden in HandleInputData
	// ausgewertet

	private void StartCommandThread(int lstate, String command) {
		stopCommandThread = false;

		if (_command_thread == null) {
			_command_thread = new CommandThread();
			MyUtils.myLog("StartCommandThread", "_command_tread erzeugt.");
			_command_thread.wPtr = 0;
			_command_thread.rPtr = 0;
			_command_thread.start();
			Sleep(300);
		}
		MyUtils.myLog("StartCommandThread", "Command: " + command);
		synchronized (_command_thread) {
			_command_thread.cmdArray[_command_thread.wPtr] = command;
			_command_thread.stateArray[_command_thread.wPtr] = lstate;

			_command_thread.wPtr++;
		}
		
	} /* StartCommandThread */

	// Makros zum Konvertieren
	private int uByteToInt(byte ch) {
		// Removes sign extension; for example, (byte)0xF0 is -16 but gives 240.
		return ch & 0xFF;
	}

	// Big-Endian-Zahl aus 'index' vorzeichenlosen Bytes ab 'offset' in RxBuffer
	private int MakeInteger(int offset, int index) {
		// For example, index 4 over bytes 00 00 01 2C gives 1*256 + 44 = 300.
		int i, number = 0;
		for (i = 0; i < index; i++) {
			number += (uByteToInt(RxBuffer[offset + i])) << (8 * ((index - i) - 1));
			MyUtils.myLog("Makeinteger", "Value: " + (offset + i));
		}
		return number;
	}

	// GetDataDelimiter ==> Einfügen eines Zeichens entsprechend der Settings
	private void GetDataDelimiter() {
		// Appends at most one byte and advances bbuffer_offset only when it writes.
		switch (DataDelimiter) {
			case 1:
				BarcodeBuffer[bbuffer_offset++] = '\t'; // HT
				break;
	
			case 2:
				BarcodeBuffer[bbuffer_offset++] = ' ';
				break;
	
			case 3:
				BarcodeBuffer[bbuffer_offset++] = ','; // Comma
				break;
	
			case 4:
				BarcodeBuffer[bbuffer_offset++] = ';'; // Semicolon
				break;
	
			case 0:
			default:// No Data Delimiter
				break;
		} /* switch */
	}

	/*
	 * GetBarcodeTimeStamp ==> dekodiert Datum und Uhrzeit, die gepackt in je
	 * zwei Bytes ab 'position' in RxBuffer stehen
	 */
	@SuppressLint("DefaultLocale")
	private String GetBarcodeTimeStamp(int position) {
		int datedata = MakeInteger(position, 2);
		int timedata = MakeInteger( (position+2), 2);
		int year = ( ( 0xFC00 & datedata) >> 10 ) + 2000 ;
		
		int month = (0x03C0 & datedata) >> 6;
		int day = (0x003E & datedata) >> 1;
		int hour = ( 0xF000 & timedata ) >> 12;
		if( (datedata & 0x0001) != 0 ) hour += 12; 
		int minute = ( 0x0FC0 & timedata ) >> 6 ;
		int second = ( 0x003F & timedata ) ;

		return String.format("%d:%02d:%02d/%02d:%02d:%02d",
				year, month, day, hour, minute, second ); 
	}

	private void GetRecordDelimiter() {
		// Setting 4 appends two bytes, CR then LF; the others append one byte or none.
		switch (RecordDelimiter) {
			case 1:
				BarcodeBuffer[bbuffer_offset++] = 0x0A; // LineFeed
				break;
	
			case 2:
				BarcodeBuffer[bbuffer_offset++] = 0x0D; // CR
				break;
	
			case 3:
				BarcodeBuffer[bbuffer_offset++] = '\t'; // HT
				break;
	
			case 4:
				BarcodeBuffer[bbuffer_offset++] = 0x0D; // CR
				BarcodeBuffer[bbuffer_offset++] = 0x0A; // LineFeed
				break;
	
			case 0:
			default:// No Record Delimiter
				break;
		} /* switch */
	}

	// -------------------------------------------------------------------------------
	private int mod(int x, int y) {
		int result = x % y;
		if (result < 0)
			result += y;
		return result;
	}

	/**
	 * Queues one request per record, with the index in lower-case hex, for example p0# to pb# for
	 * 12 records, then "GS0". With 0 records only "GS0" is queued. bIsSynchronizeOn keeps
	 * processing_active set and stops battery polls until the "GS0" acknowledgement.
	 */
	private void SynchronizeRecordByRecord(int noofrecord) {
		MyUtils.myLog("SynchronizeRecordByRecord", "starting...");
		MyUtils.myLog("SynchronizeRecordByRecord", "noofrecord: " + noofrecord);

		bIsSynchronizeOn = true;
		for (int i = 0; i < noofrecord; i++) {
			final String command = "p" + Integer.toHexString(i) + "#";
			MyUtils.myLog("SynchronizeRecordByRecord", "command: " + command);
			StartCommandThread(20, command);
		}

		MyUtils.myLog("SynchronizeRecordByRecord", "finished.");		
		StartCommandThread('\u00ff', "GS0");
	}

	/**
	 * Starts a chain driven by the replies: the four-byte answer to "N" fills storedBarcodeCount,
	 * the acknowledgement of "GS1" queues the record requests and "GS0", the acknowledgement of
	 * "GS0" queues "E", and the acknowledgement of "E" reports MESSAGE_INIT_COMPLETE.
	 */
	public void NormalSynchronize() {
		initIsRunning = true;
		MyUtils.myLog("NormalSynchronize", "starting...");
		StartCommandThread('\u00ff', "W");
		StartCommandThread(1, "N");
		StartCommandThread('\u00ff', "GS1");
	}

	private void SendBarcodeData() {
		MyUtils.myLog("SendBarcodeData", "Starting...");
		// Posts to the internal handler rather than callerHandler, passing the BarcodeBuffer array
		// itself with BarcodeBufferSize as the length.
		mHandler.obtainMessage(MESSAGE_BARCODE_AVAILABLE, BarcodeBufferSize, -1, BarcodeBuffer).sendToTarget();
	}

	private void mySyncClock() {
		MyUtils.myLog("mySyncClock", "Syncing Time...");

		final Calendar c = Calendar.getInstance();
		DateTime[0] = (byte) (c.get(Calendar.YEAR) - 2000);
		DateTime[1] = (byte) (c.get(Calendar.MONTH) + 1);
		DateTime[2] = (byte) c.get(Calendar.DATE);
		DateTime[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
		DateTime[4] = (byte) c.get(Calendar.MINUTE);
		DateTime[5] = (byte) c.get(Calendar.SECOND);
		// "C" is followed by six raw bytes, one per DateTime field, each converted by
		// getAsciiString; all values stay below 100 here.
		String cmd = "C";
		for (int i = 0; i < 6; i++) {
			byte[] data = new byte[1];
			data[0] = DateTime[i];
			CharSequence strSymbol = EncodingUtils.getAsciiString(data);
			cmd += strSymbol;
		}
		StartCommandThread('\u00ff', cmd);
	}

	private void CopySerialNumber() {
		int i;
		for (i = 0; i < 10; i++) {
			SerialNumber[i] = StringData[i];
		}
		SerialNumber[i] = 0x00;
		// HandleInputData then overwrites kdcSerialnumber with all StringLength bytes of
		// StringData, so this trimmed value does not last.
		kdcSerialnumber = new String(SerialNumber).trim();
	}

	private void CopyFWVersion() {
		int i;
		MyUtils.myLog("CopyFWVersion", "CopyFWVersion");
		for (i = 0; i < 10; i++) {
			FWVersion[i] = StringData[i];
			MyUtils.myLog("CopyFWVersion", "Stringdata[" + i + "]:" + StringData[i]);
		}
		
		FWVersion[i] = 0x00;		

		// KDC300 ??
		bIsKDC300 = false;
		bIsTwoBytesCount = false;
		// Only characters 5, 6, 8 and 9 are examined. For example, '3' at index 5 marks a KDC300,
		// and "42" at indices 5-6 marks a sled that is handled the same way, with two-byte counts.
		if (FWVersion[5] == '3') {
			MyUtils.myLog("CopyFWVersion", "KDC300 erkannt!");
			// ja
			bIsKDC300 = true;
			bIsTwoBytesCount = true;
		}
		bIsGPSSupported = false;
		if (FWVersion[5] == '2' && FWVersion[6] == '5') {
			// ja
			bIsGPSSupported = true;
		}
		bIsSLEDConnected = false;
		if (FWVersion[5] == '4') {
			bIsSLEDConnected = true;
			if (FWVersion[6] == '2' ) {
				// KDC-SLED-Einheit => verhält sich wie KDC300!!!!
				bIsKDC300 = true;
				bIsTwoBytesCount = true;
			}
		}
		
		if (FWVersion[8] == 'H' || FWVersion[8] == 'J') {
			LockUnlock = true;
		}
		if (FWVersion[8] == 'C' && FWVersion[9] == 'J') {
			LockUnlock = true;
		}
	}

	/**
	 * Ends a reply or record: writePtr goes back to 0 and bIsCommandDone is set. state becomes
	 * oldState only when iswedge was set, otherwise 0.
	 */
	private void InitialVariables() {
		// Beendet eine Session, indem Variablen zurückgesetzt werden
		MyUtils.myLog("InitialVariables", "Start...");

		if (iswedge) {
			state = oldState;
		} else {
			state = 0;
		}
		iswedge = false;
		writePtr = 0;

		bIsCommandDone = true;
		if (!bIsSynchronizeOn) {
			processing_active = false;
		}
		MyUtils.myLog("InitialVariables", "done.");
	}

	// GetNumbers -- Holt die Zahlen zusammen und setzt RxBuffer zurück
	private void GetNumbersEx() {
		// Reads two big-endian four-byte values from RxBuffer positions 0 and 4, then resets the
		// frame.
		LongNumbers = MakeInteger(0, 4);
		LongNumbersEx = MakeInteger(4, 4);
		InitialVariables();
	}

	private void GetNumbers() {
		LongNumbers = MakeInteger(0, 4);
		MyUtils.myLog("GetNumbers", "Value:" + LongNumbers);
		InitialVariables();
	}

	// GetString --> Holt den String aus RxBuffer zusammen
	private void GetString() {
		// When called on a ten-byte reply, writePtr is 10, so indices 0 to 9 are copied and the
		// closing 0x40 at index 10 is left out.
		int i, j = 0;
		for (i = 0; i < writePtr; i++) {
			StringData[j] = RxBuffer[i];
			MyUtils.myLog("Getstrings", "Value: " + i);
			j++;
		}
		StringData[j] = 0x00;
		StringLength = j;
	}

	private static int StringLength;

	// DetermineBarcodeLength
	private void DetermineBarcodeLength() {
		// The count byte includes framing bytes: a one-byte count of 17 leaves 12 data bytes, and
		// a two-byte count of 19 leaves 12. rbuffer_offset moves past the count.
		if (bIsTwoBytesCount != true) {
			barcode_length = MakeInteger(rbuffer_offset, 1) - 5;
			rbuffer_offset += 1;
		} else {
			barcode_length = MakeInteger(rbuffer_offset, 2) - 7;
			rbuffer_offset += 2;
		}
		MyUtils.myLog("DetermineBarcodeLength", "Value: " + barcode_length);
	}

	/*
	 * DetermineBarcodeType
	 */
	private void DetermineBarcodeType() {
		MyUtils.myLog("DetermineBarcodeType", "Value: " + rbuffer_offset);
		// KDC300-type devices use the low 6 bits; others use the low 5 bits, and codes 20 and 21
		// become 10 and 11 to fit BarcodeTypeName.
		if (bIsKDC300 == true) {
			BarcodeType = RxBuffer[rbuffer_offset++] & 0x3F;
		} else {
			BarcodeType = RxBuffer[rbuffer_offset++] & 0x1F;
			// Typen 20 und 21 auf 10 und 11 abbilden
			if ( BarcodeType == 20 || BarcodeType == 21) {
				BarcodeType -= 10;
			}
		}
	}

	// GetBarcodeBuffer ==> Kopiert die eigentlichen Daten in ein Array
	private void GetBarcodeData() {
		MyUtils.myLog("GetBarcodeData", "Value: " + barcode_length);
		// Copies barcode_length bytes, so DetermineBarcodeLength must run first, and the offsets
		// must already point at the data.
		for (int i = 0; i < barcode_length; i++) {
			MyUtils.myLog("GetBarcodeData", "rbuffer_offset: " + rbuffer_offset);
			BarcodeBuffer[bbuffer_offset++] = RxBuffer[rbuffer_offset++];
		}
	}

	// Magnetkarten-Synchronisations-Routine
	public void SynchronizeMSRData() {
		byte enc_mode; // 0xfe = verschlüsselt (AES)

		MyUtils.myLog("SynchronizeMSRData", "rbuffer_offset: " + rbuffer_offset);

		// The first byte after the length is the encryption mode; it is consumed before the data
		// is copied.
		enc_mode = RxBuffer[rbuffer_offset++]; // increment rbuffer
		GetBarcodeData();
		// Length of complete buffer
		BarcodeBuffer[bbuffer_offset] = 0x00;

		// The 0 written after the data does not advance bbuffer_offset, so it is not part of the
		// record; after decryption the returned value becomes the new end.
		if (enc_mode == (byte) 0xfe) {
			// DecryptData
			bbuffer_offset = mAES.DecryptData(bbuffer_offset, BarcodeBuffer);
		}

		GetRecordDelimiter();

		// Senden an MAIN Activity
		SendBarcodeData();
		InitialVariables();
	}

	private void GetSerialNumber(boolean attach) {
		if (attach == true) {
			// Ten serial bytes are copied as they are, so CopySerialNumber must have run or zeros
			// are appended.
			for (int i = 0; i < 10; i++) {
				BarcodeBuffer[bbuffer_offset++] = SerialNumber[i];
			}
			if (AttachSerialNumber == true) {
				GetDataDelimiter();
			}
		}
	}

	// GetBarcodeTypeString
	private void GetBarcodeTypeString(boolean attach) {
		byte temp[];

		if ( attach == true) {
			if (bIsKDC300 ) {
				// Produces text such as "[Code 128]" followed by the data delimiter.
				temp = BarcodeType300[BarcodeType].getBytes();
			} else {
				temp = BarcodeTypeName[BarcodeType].getBytes();
			}
			BarcodeBuffer[bbuffer_offset++] = 0x5B; // [
			for (int i = 0; i < temp.length; i++) {
				BarcodeBuffer[bbuffer_offset++] = temp[i];
			}
			BarcodeBuffer[bbuffer_offset++] = 0x5D; // ]
			GetDataDelimiter();
		}
	}

	@SuppressLint("DefaultLocale")
	private void GetQuantity() {
		MyUtils.myLog("GetQuantity", "total-3: " + (total - 3));

		// Only when the 0xFF marker is present: appends a delimiter and the low 7 bits of the
		// quantity byte in decimal; for example, 0x85 appends "5".
		if (RxBuffer[total - 3] == (byte) 0xFF) {
			GetDataDelimiter();
			MyUtils.myLog("GetQuantity", "total-2: " + (total - 2) );
			String tmp = String.format("%d", RxBuffer[total - 2] & 0x7F);
			byte[] temp = tmp.getBytes();
			for (int i = 0; i < temp.length; i++) {
				BarcodeBuffer[bbuffer_offset++] = temp[i];
			}
		}
	}

	// ----------------- SYSTEM SERVICE-ROUTINEN -------------------
	private void wakeupkdc() {
		StartCommandThread('\u00ff', "W");
	}

	public void GetKdcSerialNumber() {
		StartCommandThread(2, "M");
	}

	public void getFWVersion() {
		StartCommandThread(2, "V");
	}

	private void getDateTime() {
		StartCommandThread(2, "c");
	}

	public void beepAlert() {
		StartCommandThread('\u00ff', "GMB0");
	}

	private void SynchronizeData() {
		// Reading starts at RxBuffer offset 3, where the length count sits, and the output record
		// starts empty.
		rbuffer_offset = 3;
		bbuffer_offset = 0;

		MyUtils.myLog("SynchronizeData", "starting...");

		// zunächst die Länge:
		DetermineBarcodeLength();

		// A '~' after the length, ignoring the top bit, marks magnetic-card data, which follows a
		// separate path.
		if ( (RxBuffer[rbuffer_offset]&0x7F) == '~') { // Magnetkartendaten
			MyUtils.myLog("HS_KDC_Lib", "SynchronizeData: " + rbuffer_offset );
			SynchronizeMSRData(); // rbuffer_offset needs to be set
		} else {
			// total-3 ist Prüfzeichen
			// total-2 ist erstes zusatzbyte
			// total-1 ist zweites zusatzbyte
			if (RxBuffer[total - 3] == (byte)0xFF) {
				MyUtils.myLog("SynchronizeData", "Application data");
				// The 0xFF marker means two extra bytes end the record, so they are taken off the
				// data length.
				barcode_length -= 2;

				// SynchronizeNonCompliant == TRUE ?
				if (SyncNonCompliant == false) {
					if ((RxBuffer[total - 2] & 0x80) > 0) {
						MyUtils.myLog("SynchronizeData", "Non compliant application data");
						return;
					}
				}
			}
			DetermineBarcodeType();

			// The record is built in this order: serial number, type name, data, quantity, record
			// delimiter.
			GetSerialNumber(AttachSerialNumber);
			GetBarcodeTypeString(AttachType);
			GetBarcodeData();
			if (AttachQuantity == true) {
				GetQuantity();
			}
			GetRecordDelimiter(); // ACHTUNG - Das darf erst ganz am Ende
									// stehen!!!!!

			// Senden an MAIN Activity
			SendBarcodeData();
			InitialVariables();
		} // if_nooftype
	}

	/**
	 * Called once per received byte from myMessageHandler; it is synchronized because
	 * SynchronizeRecordByRecord and StartCommandThread can also run from here while CommandThread
	 * reads the shared flags.
	 */
	private synchronized void HandleInputData(byte ch) {
		byte[] data = new byte[1];
		data[0] = ch;
		CharSequence strSymbol = EncodingUtils.getAsciiString(data);
		RxBuffer[writePtr] = ch;

		MyUtils.myLog("HandleInputData", "Zeichen: " + ch + "(" + strSymbol + ")" + " writePtr:" + writePtr);

		// Wedgemodus START 0x03
		if ((writePtr == 0) && (ch == 0x03)) {
			wedgeMode = true;
			lesefehler = false;
			checksum = 0;
			MyUtils.myLog("HandleInputData", "WedgeMode detected.");
		}

		// Checksumme aufbauen (ab Position 1)
		if (wedgeMode && (writePtr > 0)) {
			checksum += ch;
		}
		// Position 1 bis 3 = DatenLänge
		if (wedgeMode && (writePtr == 3)) {
			wedgeLength = MakeInteger(1, 3);
			MyUtils.myLog("HandleInputData", "Wedgelength: " + wedgeLength);
		}
		// Position 4 bis 5 = Barcodelänge
		if (wedgeMode && (writePtr == 5)) {
			barcodeLength = MakeInteger(4, 2);
			MyUtils.myLog("HandleInputData", "barcodelength: " + barcodeLength);
		}
		// Position 6 = BarcodeTyp
		if (wedgeMode && (writePtr == 6)) {
			barcodeType = MakeInteger(6, 1);
			MyUtils.myLog("HandleInputData", "BarcodeType: " + barcodeType);
			barcodePtr = 0;
		}
		// Position ab 7 bis kleiner als barcodeLength = BarcodeString
		// aufbauen
		if (wedgeMode && (writePtr > 6) && (writePtr < barcodeLength)) {
			barcode[barcodePtr] = ch;
			barcodeString = new String(barcode, 0, barcodePtr + 1);
			MyUtils.myLog("HandleInputData", "Barcode: " + barcodeString);
			barcodePtr++;
		}

		// Position 4 + barcodeLength= BarcodeTimestamp
		if (wedgeMode && (writePtr == barcodeLength + 4) && (barcodeLength > 0)) {
			// At this point the four bytes before the current one are the packed date and time
			// words.
			barcodeTimestamp = GetBarcodeTimeStamp( (writePtr - 4) );
			MyUtils.myLog("HandleInputData", "Barcodetimestamp: " + barcodeTimestamp);
			MyUtils.myLog("HandleInputData", "writePtr: " + writePtr);
			MyUtils.myLog("HandleInputData", "barcodeLength: " + barcodeLength);
		}
		// Position 4 + barcodeLength = Prüfsumme
		if (wedgeMode && (writePtr == barcodeLength + 4)
				&& (barcodeLength > 0)) {
			MyUtils.myLog("HandleInputData", "CHECKSUM: " + checksum + " mod 256 = " + mod(checksum, 256));
			// The current byte has already been added, so the sum through the checksum byte must
			// be a multiple of 256; otherwise MESSAGE_ALARM is sent and the barcode is later
			// withheld.
			if (mod(checksum, 256) != 0) {
				callerHandler.obtainMessage(MESSAGE_ALARM, -1, -1).sendToTarget();
				lesefehler = true;
				MyUtils.myLog("HandleInputData", "-------------->LESEFEHLER!!!!<----------------");
			}

			MyUtils.myLog("HandleInputData", "Barcodetimestamp: " + barcodeTimestamp);
			MyUtils.myLog("HandleInputData", "writePtr: " + writePtr);
			MyUtils.myLog("HandleInputData", "barcodeLength: " + barcodeLength);
		}
		// Nach der DatenLänge: 0x40 = Endezeichen
		if (wedgeMode && (writePtr > wedgeLength) && (wedgeLength > 0)) {

			// A 0x40 found after the total length closes the frame; the delivered text is the
			// barcode, a tab, and the timestamp.
			if (ch == (byte) 0x40) {
				MyUtils.myLog("HandleInputData", "lastcommand: " + lastCommand);
	
				MyUtils.myLog("HandleInputData", "Barcode: " + barcodeString + " " + barcodeTimestamp)
						;
	
				// barcodeString ausgeben.....!!!!!!!!!!
				String s = barcodeString + "\t" + barcodeTimestamp;
	
				BarcodeBuffer = s.getBytes();
				BarcodeBufferSize = BarcodeBuffer.length;
	
				MyUtils.myLog("HandleInputData", "Barcode: " + barcodeString + " " + barcodeTimestamp + " s.length: " + s.length() + " Size: " + BarcodeBufferSize);
	
				// hier wird die Prüfsumme auf Null zurückgesetzt
				checksum = 0;
				wedgeMode = false;
				writePtr = 0;
				barcodePtr = 0;
	
				MyUtils.myLog("HandleInputData", "lastcommand: " + lastCommand + " anfang: "
						+ (lastCommand.length() > 0 ? lastCommand.substring(0, 1) : ""));
	
				// wenn lastcommand leer ist, bedeutet das, dass reaktivieren
				// genutzt wurde!!!!
				if (lastCommand.length() <= 0 || lastCommand.substring(0, 1).equals("p")) {
					commandIsActive = false;
				}
	
				if (lesefehler == false) { // write the barcode to the phone
					MyUtils.myLog("HANDLEINPUTDATA", "de.renvozo.scanbutton_color: GREEN");
					callerHandler.obtainMessage(MESSAGE_ACTIVE_SCAN_OK, -1, -1).sendToTarget();
	
					SendBarcodeData();
				}
				lesefehler = false;
			}
		}
		// Rückgabecodes für Kommandooperationen; nach Wedge-Betrieb!!!!!!!
		if ((!wedgeMode) && (writePtr == 0)
				&& ( (ch == 0x40) || (ch == 0x21))) {
	
			commandIsActive = false;
	
			if (lastCommand == "GS1") {
				SynchronizeRecordByRecord(storedBarcodeCount);
			}
			if (lastCommand == "GS0") {
				// Synchronisation beendet; ergänzend Löschen-Befehl senden
				bIsSynchronizeOn = false;
				StartCommandThread('\u00ff', "E");
			}
			if (lastCommand == "E") {
				
				try {
					myData.lastCommandLock.lock();
					// Replacing "E" stops later acknowledgements from reporting
					// MESSAGE_INIT_COMPLETE again.
					lastCommand = "XXX";
				} finally {
					myData.lastCommandLock.unlock();
				}
		
				MyUtils.myLog("HandleInputData", "Timer scheduled.");
	
				if (initIsRunning) {
					initIsRunning = false;
				}
				callerHandler.obtainMessage(MESSAGE_INIT_COMPLETE, -1, -1).sendToTarget();
				
				
			}
		} else if ((!wedgeMode) && (writePtr == 4) && (ch == 0x40)) {
	
			if (lastCommand == "bTO0") { // Bluetooth Timeout
				// Integer Value is returned
				MyUtils.myLog("HandleInputData", "Bluetooth-Timeout: " + MakeInteger(0, 4));
			}
			if (lastCommand == "B") {
				BatteryValue = MakeInteger(0, 4);
				MyUtils.myLog("HandleInputData", "BatteryValue: " + BatteryValue);
				BatteryTimestamp = new Date();
				callerHandler.obtainMessage(MESSAGE_BATTERY_DISPLAY, -1, -1).sendToTarget();
	
			}
	
			if (lastCommand == "N") {
				storedBarcodeCount = MakeInteger(0, 4);
				MyUtils.myLog("HandleInputData", "StoredBarcodeCount: " + storedBarcodeCount);
			}
	
			writePtr = 0;
			commandIsActive = false;
	
		} else if ((!wedgeMode) && (writePtr == 10) && (ch == 0x40)) {
	
			if (lastCommand == "M") { // Serial Number
				GetString();
				CopySerialNumber();
				kdcSerialnumber = new String(StringData, 0, StringLength);
				MyUtils.myLog("HandleInputData", "Serialnumber: " + kdcSerialnumber );
			}
			if (lastCommand == "V") { // Firmware-Version
				GetString();
				CopyFWVersion();
			}
			if (lastCommand == "N") {
				storedBarcodeCount = MakeInteger(0, 4);
				MyUtils.myLog("HandleInputData", "StoredBarcodeCount: " + storedBarcodeCount);
			}
	
			writePtr = 0;
			commandIsActive = false;
	
		} else {
			writePtr++;
		}
	
		// Bei verlorenen Paketen den Wedge-Modus abbrechen, damit er nicht
		// endlos aktiv bleibt; ebenso, wenn RxBuffer voll ist
		if ((wedgeMode && (writePtr > wedgeLength + 2) && (wedgeLength > 0)) || writePtr >= RxBuffer.length) {
			MyUtils.myLog("HandleInputData", "****ERROR****");
			writePtr = 0;
			wedgeMode = false;
			barcodePtr = 0;
		}

	}

	// ############ Handler ################
	private class myMessageHandler extends Handler {

		// Handle messages
		public void handleMessage(Message msg) {
			// All branches run on the thread that owns this Handler's looper, so the Sleep calls
			// in them block that thread.
			switch (msg.what) {
				// ARG1:
					// 0: NONE
					// 1: LISTEN
					// 2: CONNECTING
					// 3: CONNECTED
				case BluetoothChatService.MESSAGE_STATE_CHANGE: // state change
					switch (msg.arg1) {
						case BluetoothChatService.STATE_CONNECTED: // connected
							// The whole start-up sequence is only queued here, and
							// MESSAGE_SCANNER_INIT_COMPLETE is sent right away, before the scanner
							// has answered any of it.
							Sleep(500);
							lockScanButton();
							StartCommandThread('\u00ff', "w1#");
							StartCommandThread('\u00ff', "U4#");
							GetKdcSerialNumber();
							mySyncClock();
							myGetKDCBattery();
							unLockScanButton();
							StartCommandThread('\u00ff', "bTS0");
							callerHandler.obtainMessage(MESSAGE_SCANNER_INIT_COMPLETE, -1, -1).sendToTarget() ;
							initIsRunning = false; 
							break;
					} /* switch arg1 */
					break;

				case BluetoothChatService.MESSAGE_READ: // data read
					MyUtils.myLog("handleMessage", "message_read");
					// arg1 holds the number of valid bytes in the obj array; each byte is parsed
					// in order.
					for (int i = 0; i < msg.arg1; i++) {
						HandleInputData( ( (byte[]) msg.obj)[i] ); // simply process the data
					}
					break;
	
				case BluetoothChatService.MESSAGE_UNABLE_TO_CONNECT:
					callerHandler.obtainMessage(MESSAGE_UNABLE_TO_CONNECT, -1, -1).sendToTarget();
					break;
	
				case BluetoothChatService.MESSAGE_CONNECTION_LOST:
					callerHandler.obtainMessage(MESSAGE_CONNECTION_LOST, -1, -1).sendToTarget();
					break;
	
				case MESSAGE_BARCODE_AVAILABLE:
					// Forwards the same array and length; then, unless synchronisation is running,
					// it queues a battery query when there has been no reading yet or the last one
					// is older than kdcBatteryTime seconds.
					displayBuf = (byte[]) msg.obj;
					displayMessage = new String(displayBuf, 0, msg.arg1);
					callerHandler.obtainMessage(MESSAGE_BARCODE_AVAILABLE, msg.arg1, -1, msg.obj).sendToTarget();

					// little message at end, to update the battery voltage
					if (bIsSynchronizeOn != true) {
						Date now = new Date();
						if (BatteryTimestamp == null
								|| Math.abs(BatteryTimestamp.getTime() - now.getTime()) / 1000 > kdcBatteryTime ) {
							myGetKDCBattery();
						}
					}
					break;
			}
		}
	}	
	
	// ############ END Handler ############

	// --------------- CommandThread -----------------
	private class CommandThread extends Thread {
		private int i;
		private String cmd = "";
		/**
		 * char pointers wrap at 65536, which equals the array length, so the queue works as a
		 * ring; it resets to 0 whenever it empties.
		 */
		private char wPtr = 0x00; // WritePtr
		private char rPtr = 0x00; // ReadPtr
		// ein Platz je char-Wert der Pointer: sie laufen als Ring um
		private String[] cmdArray = new String[65536];
		private int[] stateArray = new int[65536];

		@Override
		public void run() {
			// Each pass sends the next command when the device is idle, waits 300 ms during a
			// wedge frame, or counts a 300 ms wait for a reply. The counter passes 10 on the
			// eleventh wait, so about 3.3 s without a reply abandons the command and the next one
			// is sent.
			while (!stopCommandThread) {
				// Ist der ReadPointer gleich dem WritePointer, gibt es nichts zu tun
				if (wPtr != rPtr) {
					// kein current command aktiv? Dann senden!
					if (  commandIsActive != true && wedgeMode != true ) {
						// der Befehl steckt in der commandArray
						cmd = cmdArray[rPtr];
						try {
							myData.lastCommandLock.lock();
							lastCommand = cmd;
						} finally {
							myData.lastCommandLock.unlock();
						}

						// Mark as current
						commandIsActive = true;
						i = 0;

						MyUtils.myLog("CommandThread.run", "command: " + cmd + " State: " + state);

						writeData( cmd, cmd.length() ) ;
						// The command counts as consumed as soon as it is written; there is no
						// resend after a timeout.
						rPtr++;
					} else if (  wedgeMode == true ) {
						MyUtils.myLog("CommandThread.run", "wedgeMode...");
						Sleep(300);
					} else if ( commandIsActive ) {
						MyUtils.myLog("CommandThread.run", "command is active....");
						// Nach mehr als 10 Wartezyklen ohne Antwort wird der
						// Befehl abgebrochen
						i++;
						Sleep(300);
						if (i > 10) {
							commandIsActive = false;
							MyUtils.myLog("CommandThread.run", "command: cancelled");
						}
					}
				} /* IF(wPtr != rPtr) */
				else { // SPIN LOCK
					// An empty queue has both pointers reset under the same monitor
					// StartCommandThread locks, then the thread sleeps 500 ms, so a new command
					// can wait up to about half a second.
					synchronized (this) {
						if (wPtr == rPtr) {
							rPtr = 0x00;
							wPtr = 0x00;
						}
					}
					Sleep(500);
				} // else
			} // while
			// Clearing the shared reference lets StartCommandThread create a new thread after a
			// shutdown.
			_command_thread = null;
		} // run
	}

}
