/*
 * Stand-in for the file-path generator of the file-logging library that the log package was
 * written against; that library is not served in the version the code calls. Own code, written
 * from RotatingFileLog: the directory, file name and suffix it reads, the file it keeps, and the
 * path it hands to the log on each write.
 */
package com.filelog;

import java.io.File;

public abstract class FilePathGenerator {

    /** Directory of the log files. */
    protected String directory;
    /** The current log file. */
    protected File file;
    /** File name, without the suffix. */
    protected String filename;
    /** File name suffix. */
    protected String suffix;

    private String path;

    public FilePathGenerator(String dir, String filename, String suffix) {
        if (dir != null && dir.length() > 0) this.directory = dir;
        if (filename != null && filename.length() > 0) this.filename = filename;
        if (suffix != null && suffix.length() > 0) this.suffix = suffix;
    }

    /** Makes the path of the file to write, rotating the old one when needed. */
    public abstract String generateFilePath();

    /** Whether a new path must be made before the next write. */
    public abstract Boolean needsNewPath();

    /** Told the new path and the one it replaces. */
    public abstract void onGenerate(String newPath, String oldPath);

    public final String getPath() {
        if (needsNewPath()) {
            String newPath = generateFilePath();
            onGenerate(newPath, path);
            path = newPath;
        }
        return path;
    }
}
