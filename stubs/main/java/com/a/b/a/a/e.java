/*
 * Stand-in for the log level of the file-logging library that the log package was written
 * against (see a.java). Own code, written from LogFormatter.
 */
package com.a.b.a.a;

public enum e {
    V, D, I, W, E, A;

    /** The level's letter as it is written in the log. */
    public String a() {
        return name();
    }
}
