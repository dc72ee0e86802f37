/*
 * Holds two static reentrant locks that any code in the process can share to serialize work.
 */
package de.renvozo.libraries;

import java.util.concurrent.locks.ReentrantLock;

public class myData {
	public static ReentrantLock barcodeFileLock = new ReentrantLock();
	public static ReentrantLock lastCommandLock = new ReentrantLock();
}
