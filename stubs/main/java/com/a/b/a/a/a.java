/*
 * Stand-in for the file-path generator of the file-logging library that the log package was
 * written against; that library is not served in the version the code calls. Own code, written
 * from RotatingFileLog: the directory, file name and suffix it reads, the file it keeps, and the
 * path it hands to the log on each write.
 */
package com.a.b.a.a;

import java.io.File;

public abstract class a {

    /** Directory of the log files. */
    protected String a_3;
    /** The current log file. */
    protected File b;
    /** File name, without the suffix. */
    protected String c;
    /** File name suffix. */
    protected String d;

    private String path;

    public a(String dir, String filename, String suffix) {
        if (dir != null && dir.length() > 0) a_3 = dir;
        if (filename != null && filename.length() > 0) c = filename;
        if (suffix != null && suffix.length() > 0) d = suffix;
    }

    /** Makes the path of the file to write, rotating the old one when needed. */
    public abstract String a();

    /** Whether a new path must be made before the next write. */
    public abstract Boolean b();

    /** Told the new path and the one it replaces. */
    public abstract void a(String newPath, String oldPath);

    public final String getPath() {
        if (b()) {
            String newPath = a();
            a(newPath, path);
            path = newPath;
        }
        return path;
    }
}
