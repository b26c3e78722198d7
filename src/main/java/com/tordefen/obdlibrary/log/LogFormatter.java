/*
 * Supplies the line layout FileLog writes once AppLogger.init enables file logging; the tag
 * argument is not written.
 */
package com.tordefen.obdlibrary.log;

import android.util.Log;

import com.filelog.LineFormatter;
import com.filelog.LogLevel;

public class LogFormatter extends LineFormatter {
	
	/**
	 * FastDateFormat can be shared across threads, unlike SimpleDateFormat, so one instance serves
	 * every call.
	 */
	private final org.apache.commons.lang3.time.FastDateFormat dateFormat = org.apache.commons.lang3.time.FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	
	// level, timestamp and message separated by tabs, followed by the stack trace if any
	@Override
	public String format(LogLevel level, String tag, String message, Throwable ex) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(level.getLevelString());
		sb.append("\t");
		sb.append(dateFormat.format(System.currentTimeMillis()));
		sb.append("\t");
		sb.append(message);
		if (ex != null) {
			sb.append("\n");
			sb.append(Log.getStackTraceString(ex));
		}
		return sb.toString();
	}
}
