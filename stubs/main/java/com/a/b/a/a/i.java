/*
 * Stand-in for the line formatter of the file-logging library that the log package was written
 * against (see a.java). Own code, written from LogFormatter.
 */
package com.a.b.a.a;

public abstract class i {

    /** One line of the log file. */
    public abstract String a(e level, String tag, String message, Throwable ex);
}
