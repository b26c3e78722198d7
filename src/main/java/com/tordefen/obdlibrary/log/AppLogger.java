/*
 * Keeps every piece of logger state in static fields, so the whole app shares one logger. init
 * must run first: it points FileLog at the console and, when a file name is given, at a
 * size-rotated file with LogFormatter lines, and it installs an AppLogger as the default uncaught
 * exception handler. The public level methods check enabled and pass everything to writeLog, which
 * formats the message and picks the FileLog level call. putParam collects String pairs that
 * sendLog posts to logUrl, together with the rotated and current log files.
 */
package com.tordefen.obdlibrary.log;

import android.content.Context;

import com.filelog.FileLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class AppLogger implements Thread.UncaughtExceptionHandler {

	/**
	 * Master switch checked by each public level method before writeLog; uncaughtException ignores
	 * it and logs anyway.
	 */
	public static boolean enabled = true;
	public static String tag = "DemoOBD";
	
	private static Context appContext;
	private static boolean debugEnabled;
	private static boolean initialized = false;
	private static String logDirectory;
	private static String logFileName;
	private static String logFileSuffix;
	private static int maxLogSize;
	/**
	 * The handler that was installed before the first init; uncaughtException passes every crash
	 * on to it.
	 */
	private static Thread.UncaughtExceptionHandler defaultHandler;
	
	private static AppLogger instance = null;
	
	private static String logUrl;
	/**
	 * Raw map of String keys to String values filled by putParam; sendLog casts both back to
	 * String and sends each pair twice, once in the query string and once in the body.
	 */
	private static HashMap requestParams = new HashMap();
	
	private AppLogger(){
		
	}
	
	/**
	 * Reads logUrl, logDirectory, logFileName and logFileSuffix, so init must run first. It does
	 * blocking network I/O, and on Android's main thread that throws NetworkOnMainThreadException.
	 */
	public static void sendLog() throws IOException  {
		System.out.println("********** Sending app log **********");
		
		StringBuilder params = new StringBuilder();
        for (Object name: requestParams.keySet()) {
        	params.append("&");
            params.append(name);
            params.append("=");
            params.append(URLEncoder.encode((String) requestParams.get(name),"UTF-8"));
        }
		// substring(1) drops the '&' written before the first pair, e.g. pairs id=7 and v=2 give
		// ?id=7&v=2 in HashMap order. With no putParam call the builder is empty and substring(1)
		// throws.
		String url = logUrl + "?" + params.toString().substring(1);
		URL endPoint = new URL(url);
		
	    HttpURLConnection connection = (HttpURLConnection) endPoint.openConnection();
	    
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);
	    connection.setRequestMethod("POST");
	    connection.setRequestProperty("Connection", "Keep-Alive");
	    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
	    
	    // The body repeats the pairs as plain key=value lines, not URL-encoded, using the platform
	    // default charset.
	    for (Object name: requestParams.keySet()) {
        	out.write(new String((String) name).getBytes());
            out.write('=');
            out.write(new String((String) requestParams.get(name)).getBytes());
            out.write('\n');
        }

	    out.write("\n\n********** LOG **********\n\n".getBytes());
	    //send rotated log file first
	    byte[] buffer = new byte[8192];
	    int bytesRead = -1;
	    // The name matches the backup RotatingFileLog makes, name + "_1" + suffix in the same
	    // directory, so the older half of the log goes out before the current file.
	    File  oldLogFile = new File(logDirectory, logFileName + "_1" + logFileSuffix);
	    if (oldLogFile.exists()){
	    	System.out.println("Send old file log:" + oldLogFile.getAbsolutePath() + ", size:" + oldLogFile.length());
		    FileInputStream is = new FileInputStream(oldLogFile);
		    bytesRead = is.read(buffer);
		    while (bytesRead > 0) {
		    	out.write(buffer, 0, bytesRead);
		    	bytesRead = is.read(buffer);
		    }
		    is.close();
	    }
	    //send current log
	    File logFile = new File(FileLog.getPath());
	    // If the current file is missing, this throws FileNotFoundException out of sendLog after
	    // part of the body is already written.
	    FileInputStream is = new FileInputStream(logFile);
	    System.out.println("Send last file log:" + logFile.getAbsolutePath() + ", size:" + logFile.length());
	    
	    bytesRead = is.read(buffer);
	    while (bytesRead > 0) {
	    	out.write(buffer, 0, bytesRead);
	    	bytesRead = is.read(buffer);
	    }
	    out.writeBytes("\r\n");
	    
	    // With no streaming mode set, HttpURLConnection buffers the body and sends it here, then
	    // waits for the server's status line.
	    int responseCode = connection.getResponseCode();
	    connection.getResponseMessage();
	    is.close();
	    out.flush();
	    out.close();
	    System.out.println("response code:" + responseCode);
	    
	}

	/**
	 * Calls String.format only when args are given and keeps the raw text if formatting fails,
	 * e.g. ("speed %d", 42) logs "speed 42". Level 0 is debug, 1 info, 2 warn and 3 error; any
	 * other level writes nothing. Any Throwable is printed and never reaches the caller.
	 */
	private static final void writeLog(int level, String levelLabel, String tag, Throwable ex, String message, final Object... args) {
    	try {
			// check if formatting is needed and log message
			if (args != null && args.length != 0) {
				try {
					message = String.format(message, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
	    	switch (level) {
	    	case 0: // debug
	    		if (ex == null) {
					FileLog.d(tag, message);
				} else {
					FileLog.d(tag, message, ex);
				}
	    		break;
	    		
	    	case 1: // info
	    		if (ex == null) {
					FileLog.i(tag, message);
				} else {
					FileLog.i(tag, message, ex);
				}
	    		break;
	    		
	    	case 2: // warn
	    		if (ex == null) {
					FileLog.w(tag, message);
				} else {
					FileLog.w(tag, message, ex);
				}
	    		break;
	    		
	    	case 3: // error
	    		if (ex == null) {
					FileLog.e(tag, message);
				} else {
					FileLog.e(tag, message, ex);
				}
	    		break;
	    	}
		} catch (Throwable t) {
			// dont crash application if logging goes wrong
			t.printStackTrace();
		}
    }

    /**
     * A repeated call is only reported, not prevented; every setting is overwritten, but the
     * previous handler stays the one found by the first call.
     */
    public static void init(Context context, String url, boolean debug,
			String logDirectory, String logFileName,
			String logFileSuffix, int maxLogSize) {
		if(initialized){
			System.out.println("Logger already initialized.");
		}
		appContext = context;
		instance = new AppLogger();
		// Without this guard a second init would store the previous AppLogger here, and since
		// every instance reads this one static field, uncaughtException would call itself until
		// the stack overflows.
		if (!initialized) defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    	Thread.setDefaultUncaughtExceptionHandler(instance);
		logUrl = url;
		debugEnabled = debug;
		
		// Saving file support
		AppLogger.logDirectory = logDirectory;
		AppLogger.logFileName = logFileName;
		AppLogger.logFileSuffix = logFileSuffix;
		AppLogger.maxLogSize = maxLogSize;
		
		FileLog.setEnabled(true);
		FileLog.setConsoleEnabled(AppLogger.debugEnabled);
		FileLog.setGlobalTag("MyOnboardDevice");
		// With a null file name only console output, governed by debug, is set up.
		if (logFileName != null) {
			FileLog.setFileEnabled(true);
			FileLog.setFilePathGenerator(new RotatingFileLog(logDirectory, AppLogger.logFileName, logFileSuffix, maxLogSize));
			FileLog.setFormatter(new LogFormatter());
			System.out.println("Log file:" + FileLog.getPath());
		}
		initialized = true;
	}
    
    /**
     * Replaces any earlier value for the same key; pairs stay in place for every later sendLog.
     */
    public static void putParam(String key, String value){
    	requestParams.put(key, value);
    }

	public static final void debug(String tag, String message, Object... args) {
		if (enabled){
			writeLog(0, "[DEBUG]", tag, null, message, args);			
		}
	}
	
	public static final void debugWithCause(String tag, Throwable ex, String message, Object... args) {
		if (enabled){
			writeLog(0, "[DEBUG]", tag, ex, message, args);			
		}
	}
	
	public static final void info(String tag, String message, Object... args) {
		if (enabled){
			writeLog(1, "[INFO ]", tag, null, message, args);			
		}
	}

	public static final void warn(String tag, String message, Object... args) {
		if (enabled){
			writeLog(2, "[WARN ]", tag, null, message, args);			
		}
	}

	public static final void error(String tag, String message, Object... args) {
		if (enabled){
			writeLog(3, "[ERROR]", tag, null, message, args);			
		}
	}
	
	public static final void errorWithCause(String tag, Throwable ex, String message, Object... args) {
		if (enabled){
			writeLog(3, "[ERROR]", tag, ex, message, args);			
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		FileLog.e("*****************************");
		FileLog.e("* UNCAUGHT EXCEPTION RAISED *");
		FileLog.e("*****************************");
		FileLog.d("Source Thread:" + thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
