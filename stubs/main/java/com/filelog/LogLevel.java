/*
 * Stand-in for the log level of the file-logging library that the log package was written
 * against (see FilePathGenerator.java). Own code, written from LogFormatter.
 */
package com.filelog;

public enum LogLevel {
    V, D, I, W, E, A;

    /** The level's letter as it is written in the log. */
    public String getLevelString() {
        return name();
    }
}
