/*
 * Uploads the app log on its own thread when logging is enabled; PairingFragment starts it
 * whenever it shows the failure page.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.log.AppLogger;

class LibraryShutdownThread extends Thread {
	final PairingFragment parent;

	LibraryShutdownThread(PairingFragment pairingFragment) {
		parent = pairingFragment;
	}

	@Override
	public void run() {
		try {
			if (AppLogger.enabled) AppLogger.sendLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
