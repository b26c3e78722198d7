/*
 * Builds timestamped activity records and hands each one to the listeners registered through
 * setOnLogUpdatedListener, which all share one static list. Each record is the device GMT time
 * plus the SDK time offset, then the message, then the fixed level "activity", joined by
 * FileUtility separators and ended by its line terminator.
 */
package com.sysabex.sdk.utility;

import com.sysabex.common.Device;
import com.sysabex.common.utils.FileUtility;
import com.sysabex.sdk.Sysabex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityTracker {

	private static volatile ActivityTracker _tracker = new ActivityTracker();

	private static final String ACTIVITY_LEVEL = "activity";

	private static List sListeners = new ArrayList();

	private ActivityTracker() {
	}

	public static ActivityTracker getInstance() {
		if (_tracker == null) {
			synchronized (Logger.class) {
				if (_tracker == null) {
					_tracker = new ActivityTracker();
				}
			}
		}

		return _tracker;
	}

	public static void setOnLogUpdatedListener(Logger.OnLogUpdated listener) {
		if (sListeners == null) {
			sListeners = new ArrayList();
		}

		sListeners.add(listener);
	}

	public synchronized void track(String message) {

		long time = Device.currentGMTTime() + Sysabex.getTimeOffset();

		StringBuilder sb = new StringBuilder();
		sb.append(time);
		sb.append(FileUtility.SEPARATOR);
		sb.append(message);
		sb.append(FileUtility.SEPARATOR);
		sb.append(ACTIVITY_LEVEL);
		sb.append(FileUtility.SEPARATOR_NEW_LINE);

		// Every listener receives the same text, in registration order; with no listener
		// registered the record is built and dropped.
		for (Iterator iterator = sListeners.iterator(); iterator.hasNext();) {
			Logger.OnLogUpdated listener = (Logger.OnLogUpdated) iterator.next();
			String info = sb.toString();
			listener.onNewLogsGot(info);
		}

	}
}
