/*
 * Stand-in for the static log of the file-logging library that the log package was written
 * against (see FilePathGenerator.java). Own code, written from AppLogger: each line goes to the console
 * (android.util.Log) when that is on, and through the formatter to the file that the path
 * generator gives when file logging is on.
 */
package com.filelog;

import java.io.FileWriter;
import java.io.IOException;

public final class FileLog {

    private static boolean enabled = true;
    private static boolean console = true;
    private static boolean file = false;
    private static String globalTag = "";
    private static FilePathGenerator generator;
    private static LineFormatter formatter;

    private FileLog() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setConsoleEnabled(boolean on) {
        console = on;
    }

    public static void setFileEnabled(boolean on) {
        file = on;
    }

    public static void setGlobalTag(String tag) {
        globalTag = tag;
    }

    public static void setFilePathGenerator(FilePathGenerator pathGenerator) {
        generator = pathGenerator;
    }

    public static void setFormatter(LineFormatter lineFormatter) {
        formatter = lineFormatter;
    }

    /** The path of the current log file, or null without a path generator. */
    public static String getPath() {
        return generator == null ? null : generator.getPath();
    }

    public static void d(String tag, String message) {
        log(LogLevel.D, tag, message, null);
    }

    public static void d(String tag, String message, Throwable ex) {
        log(LogLevel.D, tag, message, ex);
    }

    public static void d(String message, Throwable ex) {
        log(LogLevel.D, globalTag, message, ex);
    }

    public static void i(String tag, String message) {
        log(LogLevel.I, tag, message, null);
    }

    public static void i(String tag, String message, Throwable ex) {
        log(LogLevel.I, tag, message, ex);
    }

    public static void w(String tag, String message) {
        log(LogLevel.W, tag, message, null);
    }

    public static void w(String tag, String message, Throwable ex) {
        log(LogLevel.W, tag, message, ex);
    }

    public static void e(String tag, String message) {
        log(LogLevel.E, tag, message, null);
    }

    public static void e(String tag, String message, Throwable ex) {
        log(LogLevel.E, tag, message, ex);
    }

    public static void e(String message) {
        log(LogLevel.E, globalTag, message, null);
    }

    private static synchronized void log(LogLevel level, String tag, String message, Throwable ex) {
        if (!enabled) return;
        if (console) {
            int priority = "VDIWEA".indexOf(level.name()) + android.util.Log.VERBOSE;
            android.util.Log.println(priority, tag, ex == null ? message : message + "\n" + android.util.Log.getStackTraceString(ex));
        }
        String path = file ? getPath() : null;
        if (path == null) return;
        try (FileWriter out = new FileWriter(path, true)) {
            out.write((formatter == null ? message : formatter.format(level, tag, message, ex)) + "\n");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
