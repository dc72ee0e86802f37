/*
 * Static helpers for the app: looking up a device serial through several fallbacks, packing
 * strings with GZIP and Base64, checking 15-digit IDs with a Luhn checksum, downloading files into
 * external storage, and converting between display and database date strings. init should run
 * first, because it stores the application context that the Android ID fallback reads and the
 * debug flag that myLog checks. The date helpers share five static SimpleDateFormat instances and
 * lock each one while they use it. Many helpers catch their errors and return a fixed fallback
 * value instead of throwing.
 */
package de.renvozo.libraries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressLint("SimpleDateFormat")
public class MyUtils {
	/**
	 * The display patterns pair with the database patterns below. Each conversion parses with one
	 * pattern and formats with its partner.
	 */
	public static SimpleDateFormat dateTimeFormat    = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static SimpleDateFormat dateTimeFormatNoSec    = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	public static SimpleDateFormat dateFormat    = new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat dbdatetimeFormat   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat dbdateFormat   = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * db2datetime returns this exact string when parsing fails, so callers can compare against it.
	 */
	public static String emptyDate = "01.01.1970 00:00:00"; // Wird als Kennung für leeres Datum verwendet

	/**
	 * Only myLog reads this flag, and only init sets it.
	 */
	public static Boolean debug = false;
	/**
	 * Stays null until init runs. The Android ID fallbacks call appContext.getContentResolver(),
	 * so they throw before init.
	 */
	private static Context appContext = null;
	
	public static void init(Context _appContext, boolean _debug) {
		debug = _debug;
		appContext = _appContext;
		Log.d("MyUtils.init", debug.toString());
	}

	@SuppressLint("NewApi")
	public static String getDeviceSerial() {
		// Starts empty so that the fallbacks below run when the reflective calls throw.
		String deviceSerial = "";
		try {
			// SystemProperties is a hidden platform class reached through reflection. Its
			// get(String) returns an empty string for an unset property, which is why the checks
			// test for "".
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			deviceSerial = (String) (get.invoke(c, "ril.serialnumber"));
		} catch (Exception ignored) {
		}
		if (deviceSerial.equals("")) { // Versuche für Lenovo N2
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				deviceSerial = (String) (get.invoke(c, "ro.lenovosn2"));
			} catch (Exception ignored) {
			}
		}
		if (deviceSerial.equals("")) { // Keine hardwarenahe ID verfügbar
			String serialNumber;
			// Fallback order: the two system properties first, then Build.SERIAL, then the Android
			// ID from secure settings.
			if (Build.SERIAL != Build.UNKNOWN) {
				serialNumber = Build.SERIAL;
			} else { // Versuche die androids id zu emittlen, solange sie nicht auf einem Gerät zurückgesetzt wird gibt es ein eindeutiges ergebniss
				serialNumber = Settings.Secure.getString(appContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			// Removes the substring "Baytrail" from whichever ID was chosen.
			serialNumber = serialNumber.replace("Baytrail", "");
			deviceSerial = serialNumber;
		}
		return deviceSerial;
	}

	/**
	 * Writes Build.SERIAL, or the Android ID when that is unknown, as the single line of the file.
	 * An existing file is overwritten. Write errors are only logged.
	 */
	public static void createFileWithSerial(String path, String fileName) {
		String serialNumber;
		File file = new File(path + "/" + fileName);
		try {
			if (Build.SERIAL != Build.UNKNOWN) {
				serialNumber = Build.SERIAL;
			} else { // Versuche die androids id zu emittlen, solange sie nicht auf einem Gerät zurückgesetzt wird gibt es ein eindeutiges ergebniss
				serialNumber = Settings.Secure.getString(appContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(serialNumber);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("createFileWithSerial", "Error writing file (" + fileName + "): " + e.toString());
		}
	}

	/**
	 * Returns the first line of fileName in the HS_CMEZERT directory on external storage, creating
	 * the directory and file first when they are missing. Returns "" when the file cannot be
	 * opened or read.
	 */
	public static String getSerialFromFile(String fileName) {
		BufferedReader br = null;
		String Serial = "";
		String path = Environment.getExternalStorageDirectory() + "/HS_CMEZERT";
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdir creates only this last level, so the external storage root must already exist.
			dir.mkdir(); // creates the directory
			// Once the file exists, the check at the next step finds it and skips a second write.
			createFileWithSerial(path, fileName);
		}
		File theFile = new File(path, fileName);
		if (!theFile.exists()) {
			createFileWithSerial(path, fileName);
		}
		try {
			br = new BufferedReader(new FileReader(theFile));
		} catch (FileNotFoundException e) {
			Log.e("getSerialFromFile", "Error opening file (" + fileName + "): " + e.toString());
			e.printStackTrace();
			return Serial;
		}
		try {
			Serial = br.readLine();
			br.close();
		} catch (IOException e) {
			Log.e("getSerialFromFile", "Error reading file (" + fileName + "): " + e.toString());
			Serial = "";
		}
		return Serial;
	}
	@SuppressLint("NewApi")
	public static String getSerialNumber() {
		// Each source is tried in order and the first non-empty value wins. "unknown" counts as
		// missing only after the Build.SERIAL step, so the file fallback catches it.
		String serialnumber = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serialnumber = (String) (get.invoke(c, "gsm.sn1"));

			if (serialnumber.equals(""))
				serialnumber = (String) (get.invoke(c, "ril.serialnumber"));

			if (serialnumber.equals(""))
				serialnumber = (String) (get.invoke(c, "ro.serialno"));

			if (serialnumber.equals(""))
				serialnumber = (String) (get.invoke(c, "sys.serialnumber")); // Try yet another way

			if (serialnumber.equals(""))
				serialnumber = Build.SERIAL; // If everything failed, use Android

			if (serialnumber.equals("") || serialnumber.equals("unknown")) { // If nothing worked, use our own special serial filename file
				serialnumber = getSerialFromFile("deviceserial.txt");
			}

			// Callers get null, never an empty string, when no source gave a value. Any exception
			// in the chain also yields null.
			if (serialnumber.equals(""))
				serialnumber = null;
		} catch (Exception e) {
			// We're all set to null
			e.printStackTrace();
			serialnumber = null;
		}
		return serialnumber;
	}

	public static String translate(Context context, Locale locale, int stringRes) {
		// Works on a copy so that the caller's context keeps its own locale. Only the derived
		// configuration context resolves the string in the requested locale.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration).getText(stringRes).toString();
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * String GZIP-komprimieren und Base64-kodieren
	 * @param string Input String
	 * @return String GZIP-komprimiert, Base64-kodiert
	 * @throws IOException
	 */
	public static String compressString(String string) throws IOException {
		// String length is only an initial capacity hint; the stream grows as needed.
		ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
		GZIPOutputStream gos = new GZIPOutputStream(os);
		// Uses the platform default charset. uncompressString decodes with the default charset
		// too, so both ends must share it.
		gos.write(string.getBytes());
		// Closing writes the GZIP trailer, so toByteArray must come after close.
		gos.close();
		byte[] compressed = os.toByteArray();
		os.close();
		// NO_WRAP yields one line without line breaks; uncompressString decodes with the same
		// flag.
		return Base64.encodeToString(compressed, Base64.NO_WRAP);
	}

	/**
	 * Einen String dekomprimieren
	 * @param s komprimierten String
	 * @return dekomprimierter String
	 * @throws IOException
	 */
	public static String uncompressString(String s) throws IOException {
		byte[] compressed = Base64.decode(s, Base64.NO_WRAP);
		ByteArrayInputStream is = new ByteArrayInputStream(compressed);
		// The stream reads through a 32-byte internal buffer, matching the read chunk below.
		GZIPInputStream gis = new GZIPInputStream(is, 32);
		// collect all bytes first so multi-byte characters are not split between chunks
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] data = new byte[32];
		int bytesRead;
		while ((bytesRead = gis.read(data)) != -1) {
			bytes.write(data, 0, bytesRead);
		}
		gis.close();
		is.close();
		return bytes.toString();
	}

	public static int[] toDigits(CharSequence cs) {
		// The array always has 15 entries, as isEFN expects. Input must have at most 15
		// characters; shorter input leaves zeros at the end, and non-digit characters give values
		// outside 0..9.
		int[] digits = new int[15];
		for (int i = 0; i < cs.length(); i++) {
			char c = cs.charAt(i);
			digits[i] = c - '0';
		}
		return digits;
	}

	/**
	 * Luhn checksum: walks from the last digit, doubles every second one and subtracts 9 from
	 * results above 9. Example: {1,8} gives 8 + 1*2 = 10, so the result is true; a doubled 7
	 * becomes 14 - 9 = 5.
	 */
	public static boolean luhnCheck(int[] digits) {
		int sum = 0;
		int length = digits.length;
		for (int i = 0; i < length; i++) {
			int digit = digits[length - i - 1];     // get digits in reverse order
			if (i % 2 == 1) {                       // every 2nd number multiply with 2
				digit *= 2;
			}
			if (digit > 9) {
				digit -= 9;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/**
	 * Check ob ein String eine EFN enthält
	 *
	 * @param string String in den gesucht wird
	 * @return true wenn in dem String eine EFN enthalten ist, sonst false
	 */
	public static Boolean isEFN(String string) {
		// Returns false for null, empty, any length other than 15, a different prefix, or a failed
		// checksum. Only a string passing every test gives true.
		Boolean EFNExists = false;
		if (string != null) {
			if (!string.equals("")) {
				if (string.length() == 15) {
					if (string.startsWith("80276")) {
						// Ist eine EFN
						if (luhnCheck(toDigits(string))) {
							EFNExists = true;
						}
					}
				}
			}
		}
		return EFNExists;
	}

	public static Boolean stringListContains(String[] stringList, String searchString) {
		Boolean Contains = false;
		// Each element must be non-null, because equals is called on the element and not on
		// searchString.
		for (String i : stringList) {
			if (i.equals(searchString)) {
				Contains = true;
				break;
			}
		}
		return Contains;
	}

	/**
	 * Timeouts are in milliseconds. PATH is appended directly to the external storage path, so it
	 * should begin with a separator. Returns true only when a non-empty body was saved under
	 * FileName.
	 */
	public static Boolean downloadFile(String DownloadUrl, String PATH, String FileName, int ConnectTimeout, int ReadTimeout) {
		try {
			// TODO Checksumme des files übergeben und checken

			String fullPath = Environment.getExternalStorageDirectory() + PATH;

			File dir = new File(fullPath);
			// mkdirs creates any missing parent directories. If creation fails, opening the output
			// stream later throws IOException, which the catch handles.
			dir.mkdirs();

			URL url = new URL(DownloadUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.setConnectTimeout(ConnectTimeout);
			c.setReadTimeout(ReadTimeout);
			c.connect();
			InputStream is = c.getInputStream();
			// After getInputStream, getURL reports the URL that was finally fetched. Any redirect
			// therefore returns false before anything is written.
			if (!c.getURL().toString().equals(DownloadUrl)) {
				is.close();
				return false;
			}

			// Downloads into a tmp_ file first, so an existing target stays intact until a
			// complete body has arrived.
			File outputFile = new File(dir, "tmp_" + FileName);
			FileOutputStream fos = new FileOutputStream(outputFile);

			byte[] buffer = new byte[1024];
			int len = 0;
			int sum = 0;

			while ((len = is.read(buffer)) != -1) {
				sum += len;
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();

			File from = new File(dir, "tmp_" + FileName);
			File to = new File(dir, FileName);

			// An empty body deletes the temporary file and leaves any older target untouched.
			if (sum <= 0) {
				// Keine Inhalte empfangen
				if (from.exists()) {
					from.delete();
				}
				return false;
			}

			if (from.exists()) {
				if (to.exists()) {
					to.delete();
				}
				// The old target is deleted before the rename. The result of renameTo is not
				// checked, so true is returned either way.
				from.renameTo(to);
			}
		} catch (IOException e) {
			Log.e("downloadFile", "IOException: ", e);
			// The path is rebuilt here because the locals from the try block are out of scope.
			// This removes a partial download.
			String fullPath = Environment.getExternalStorageDirectory() + PATH;
			File dir = new File(fullPath);
			File from = new File(dir, "tmp_" + FileName);
			if (from.exists()) {
				from.delete();
			}
			return false;
		}
		return true;
	}

	public static int mod(int x, int y) {
		int result = x % y;
		// Java's % keeps the sign of x, so a negative remainder is shifted into range. Example:
		// mod(-3, 5): -3 % 5 = -3, then -3 + 5 = 2.
		return result < 0 ? result + y : result;
	}

	public static String datetime2db(String datetime) {
		String Temp;
		try {
			Date Heute;
			// SimpleDateFormat keeps mutable parse state, so each shared instance is locked while
			// used. The two locks are taken one after the other, never nested.
			synchronized (dateTimeFormat) {
				Heute = dateTimeFormat.parse(datetime);
			}
			synchronized (dbdatetimeFormat) {
				Temp = dbdatetimeFormat.format(Heute);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Temp = "1970-01-01 00:00:00";
		}
		return Temp;
	}

	public static String date2db(String datetime) {
		String Temp;
		try {
			Date Heute;
			synchronized (dateFormat) {
				Heute = dateFormat.parse(datetime);
			}
			synchronized (dbdateFormat) {
				Temp = dbdateFormat.format(Heute);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Temp = "1970-01-01";
		}
		return Temp;
	}

	public static String db2datetime(String datetime) {
		String Temp;
		try {
			Date Heute;
			synchronized (dbdatetimeFormat) {
				Heute = dbdatetimeFormat.parse(datetime);
			}
			synchronized (dateTimeFormat) {
				Temp = dateTimeFormat.format(Heute);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			// Falls back to the emptyDate marker instead of a literal.
			Temp = emptyDate;
		}
		return Temp;
	}

	public static String db2date(String datetime) {
		String Temp;
		try {
			Date Heute;
			synchronized (dbdateFormat) {
				Heute = dbdateFormat.parse(datetime);
			}
			synchronized (dateFormat) {
				Temp = dateFormat.format(Heute);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Temp = "01.01.1970";
		}
		return Temp;
	}

	public static String datetimeNoSec(String datetime) {
		String Temp;
		try {
			Date Heute;
			synchronized (dateTimeFormat) {
				Heute = dateTimeFormat.parse(datetime);
			}
			synchronized (dateTimeFormatNoSec) {
				Temp = dateTimeFormatNoSec.format(Heute);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Temp = "01.01.1970 00:00";
		}
		return Temp;
	}

	/**
	 * Both arguments use the database pattern. Returns 0 when either fails to parse. The result is
	 * positive when time2 is later, and integer division truncates, so 1500 ms gives 1.
	 */
	public static long diffInSeconds(String time1, String time2) {
		long diffseconds = 0;
		Date eins;
		Date zwei;
		Log.d("TIME1:", time1);
		Log.d("TIME2:", time2);
		try {
			eins = dbdatetimeFormat.parse(time1);
		} catch (ParseException e) {
			e.printStackTrace();
			return diffseconds;
		}
		try {
			zwei = dbdatetimeFormat.parse(time2);
		} catch (ParseException e) {
			e.printStackTrace();
			return diffseconds;
		}
		Calendar startDateTime = Calendar.getInstance();
		startDateTime.setTime(eins);
		Calendar endDateTime = Calendar.getInstance();
		endDateTime.setTime(zwei);
		Log.d("MILIS1:", Long.toString(startDateTime.getTimeInMillis()));
		Log.d("MILIS2:", Long.toString(endDateTime.getTimeInMillis()));
		diffseconds = (endDateTime.getTimeInMillis() - startDateTime.getTimeInMillis()) / 1000;
		Log.d("DIFF:", Long.toString(diffseconds));
		return diffseconds;
	}

	public static int String2int(String str) {
		// -1 comes back both for text that is not a number and for the input "-1".
		int ret = -1;
		try {
			ret = Integer.parseInt(str);
		} catch (NumberFormatException ex) {
			System.err.println("NumberFormatException in parseInt, " + ex.getMessage());
		}
		return ret;
	}

	public static void myLog(String Tag, String Message) {
		// Logs nothing unless init was called with debug true.
		if (debug) Log.d(Tag, Message);
	}
}
