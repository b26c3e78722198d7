/*
 * Stand-in for the line formatter of the file-logging library that the log package was written
 * against (see FilePathGenerator.java). Own code, written from LogFormatter.
 */
package com.filelog;

public abstract class LineFormatter {

    /** One line of the log file. */
    public abstract String format(LogLevel level, String tag, String message, Throwable ex);
}
