/*
 * Formats leveled log messages as timestamped records and fans each one out to registered
 * listeners. error, info and warn each call the synchronized log with a LogLevel. log joins time,
 * message and level with FileUtility separators and gives the same text to every listener in
 * registration order. The listener list is static and shared by every caller, and ActivityTracker
 * also uses the OnLogUpdated interface declared here.
 */
package com.sysabex.sdk.utility;

import com.sysabex.common.Device;
import com.sysabex.common.utils.FileUtility;
import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.model.LogLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Logger {

	private static volatile Logger sLogger = new Logger();

	private static List sListeners = new ArrayList();

	private Logger() {
	}

	public static Logger getInstance() {
		if (sLogger == null) {
			synchronized (Logger.class) {
				if (sLogger == null) {
					sLogger = new Logger();
				}
			}
		}

		return sLogger;
	}

	private synchronized void log(LogLevel logLevel, String message) {

		if (null == sListeners)
			return;

		// The time is the device GMT time shifted by the SDK time offset.
		long time = Device.currentGMTTime() + Sysabex.getTimeOffset();

		StringBuilder sb = new StringBuilder();
		sb.append(time);
		sb.append(FileUtility.SEPARATOR);
		sb.append(message);
		sb.append(FileUtility.SEPARATOR);
		sb.append(logLevel.toString());
		sb.append(FileUtility.SEPARATOR_NEW_LINE);

		for (Iterator iterator = sListeners.iterator(); iterator.hasNext();) {
			OnLogUpdated listener = (Logger.OnLogUpdated) iterator.next();
			String info = sb.toString();
			listener.onNewLogsGot(info);
		}
	}

	public static void setOnLogUpdatedListener(OnLogUpdated listener) {
		if (sListeners == null) {
			sListeners = new ArrayList();
		}

		sListeners.add(listener);
	}

	public void error(String message) {
		log(LogLevel.ERROR, message);
	}

	public void info(String message) {
		log(LogLevel.INFO, message);
	}

	public void warn(String message) {
		log(LogLevel.WARN, message);
	}

	public interface OnLogUpdated {
		void onNewLogsGot(String info);
	}
}
