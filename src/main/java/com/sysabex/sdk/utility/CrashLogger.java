/*
 * Installs itself as the process-wide uncaught exception handler while keeping the handler that
 * was set before it. enableCrashLogging captures the current default handler and replaces it, and
 * disableCrashLogging clears the listener and restores the captured handler. When a crash arrives,
 * an exception whose own stack or direct cause mentions com.sysabex goes straight to the previous
 * handler. Any other exception goes to the listener, or to the previous handler when no listener
 * is set.
 */
package com.sysabex.sdk.utility;

import java.lang.Thread.UncaughtExceptionHandler;

import com.sysabex.sdk.tools.Log;

public class CrashLogger implements UncaughtExceptionHandler {

	public static interface IListener {
		void onCrash(UncaughtExceptionHandler defaultHandler, Thread thread, Throwable throwable, String message);
	}

	private static CrashLogger _instance;

	private UncaughtExceptionHandler _defaultHandler;

	private IListener _listener;

	private CrashLogger() {
	}

	private CrashLogger(IListener listener, boolean saveLogsAfterCrash) {
		this._listener = listener;
		// Captured at construction, so a second enableCrashLogging call captures the first
		// instance as its previous handler.
		_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static void disableCrashLogging() {
		if (_instance != null) {
			_instance._listener = null;
			Thread.setDefaultUncaughtExceptionHandler(_instance._defaultHandler);
		}
	}

	public static void enableCrashLogging(IListener listener, boolean saveLogsAfterCrash) {
		_instance = new CrashLogger(listener, saveLogsAfterCrash);
		Thread.setDefaultUncaughtExceptionHandler(_instance);
	}

	public static CrashLogger getInstance() {
		return _instance;
	}

	/**
	 * Any frame whose text contains "com.sysabex" counts, including library frames that only
	 * called into app code.
	 */
	private boolean isSysabexError(Throwable ex) {
		StackTraceElement[] trace = ex.getStackTrace();
		if (trace != null) {
			for (StackTraceElement stackTraceElement : trace) {
				if (stackTraceElement.toString().contains("com.sysabex")) {
					return true;
				}
			}
			return false;
		} else
			return false;
	}

	private void setUncaughtException(Thread thread, Throwable ex) {
		if (_defaultHandler != null)
			_defaultHandler.uncaughtException(thread, ex);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		Log.i("CrashLogger", "crash!!!!!!!!!");
		// check if crashed method is from sysabex lib
		if (ex != null) {

			boolean SysabexErrorThisPart = ex.getStackTrace() != null && isSysabexError(ex);
			boolean SysabexErrorGeneral = ex.getCause() != null && isSysabexError(ex.getCause());

			if (SysabexErrorThisPart || SysabexErrorGeneral) {
				if (thread != null) {
					setUncaughtException(thread, ex); // the library exception goes to the previous handler only
				}
				return;
			}
		}

		if (_listener == null) {
			if (thread != null)
				setUncaughtException(thread, ex);
		} else {
			// The listener receives the previous handler and decides itself whether to forward the
			// crash; message is always null here.
			_listener.onCrash(_defaultHandler, thread, ex, null);
		}

	}

}
