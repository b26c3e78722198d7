/*
 * Stand-in for the static log of the file-logging library that the log package was written
 * against (see a.java). Own code, written from AppLogger: each line goes to the console
 * (android.util.Log) when that is on, and through the formatter to the file that the path
 * generator gives when file logging is on.
 */
package com.a.b.a.a;

import java.io.FileWriter;
import java.io.IOException;

public final class c {

    private static boolean enabled = true;
    private static boolean console = true;
    private static boolean file = false;
    private static String globalTag = "";
    private static a generator;
    private static i formatter;

    private c() {
    }

    public static void a(boolean on) {
        enabled = on;
    }

    public static void b(boolean on) {
        console = on;
    }

    public static void c(boolean on) {
        file = on;
    }

    public static void a(String tag) {
        globalTag = tag;
    }

    public static void a(a pathGenerator) {
        generator = pathGenerator;
    }

    public static void a(i lineFormatter) {
        formatter = lineFormatter;
    }

    /** The path of the current log file, or null without a path generator. */
    public static String a() {
        return generator == null ? null : generator.getPath();
    }

    public static void a(String tag, String message) {
        log(e.D, tag, message, null);
    }

    public static void a(String tag, String message, Throwable ex) {
        log(e.D, tag, message, ex);
    }

    public static void a(String message, Throwable ex) {
        log(e.D, globalTag, message, ex);
    }

    public static void c(String tag, String message) {
        log(e.I, tag, message, null);
    }

    public static void c(String tag, String message, Throwable ex) {
        log(e.I, tag, message, ex);
    }

    public static void d(String tag, String message) {
        log(e.W, tag, message, null);
    }

    public static void d(String tag, String message, Throwable ex) {
        log(e.W, tag, message, ex);
    }

    public static void b(String tag, String message) {
        log(e.E, tag, message, null);
    }

    public static void b(String tag, String message, Throwable ex) {
        log(e.E, tag, message, ex);
    }

    public static void b(String message) {
        log(e.E, globalTag, message, null);
    }

    private static synchronized void log(e level, String tag, String message, Throwable ex) {
        if (!enabled) return;
        if (console) {
            int priority = "VDIWEA".indexOf(level.name()) + android.util.Log.VERBOSE;
            android.util.Log.println(priority, tag, ex == null ? message : message + "\n" + android.util.Log.getStackTraceString(ex));
        }
        String path = file ? a() : null;
        if (path == null) return;
        try (FileWriter out = new FileWriter(path, true)) {
            out.write((formatter == null ? message : formatter.a(level, tag, message, ex)) + "\n");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
