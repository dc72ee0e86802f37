package de.renvozo.libraries;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES-Entschlüsselung verschlüsselter Magnetkartendaten des KDC
public class AES {
	private final SecretKeySpec key;

	public AES(byte[] _key) {
		key = new SecretKeySpec(_key, "AES");
	}

	// Entschlüsselt die ersten 'length' Bytes von 'data' an Ort und Stelle und
	// gibt die Länge der entschlüsselten Daten zurück
	public int DecryptData(int length, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data, 0, length - length % 16, data, 0);
		} catch (Exception e) {
			MyUtils.myLog("AES", "DecryptData: " + e);
			return length;
		}
	}
}
