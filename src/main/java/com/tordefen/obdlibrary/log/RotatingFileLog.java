package com.tordefen.obdlibrary.log;

import com.a.b.a.a.a;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Keeps at most two files, the current one and a single "_1" backup. Each rotation discards the
 * previous backup.
 */
public class RotatingFileLog extends a {

	private int maxFileSize = 0;
	/**
	 * Default Constructor
	 * 
	 * @param dir
	 * @param fileName
	 * @param fileNameSuffix
	 * @param maxFileSize
	 */
	public RotatingFileLog(String dir, String fileName, String fileNameSuffix,
			int maxFileSize) {
		super(dir, fileName, fileNameSuffix);
		this.maxFileSize = maxFileSize;
	}

	@Override
	public void a(String tag, String record) {
	}

	/*
	 * Returns the current log file path; once the file exceeds maxFileSize
	 * it is moved to the "_1" backup and a new one is started.
	 */
	@Override
	public String a() {
		File dir = new File(a_3);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		Date date = new Date();
		org.apache.commons.lang3.time.FastDateFormat format = org.apache.commons.lang3.time.FastDateFormat
				.getInstance("yyyy-MM-dd-HH-mm-ss");
		format.format(date);

		StringBuffer filePath = new StringBuffer();
		filePath.append(c);
		filePath.append(d);
		b = new File(dir, filePath.toString());
		if (!b.exists()) { // Sanity Check
			try {
				b.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (b.length() > maxFileSize) {
			File bckFile = new File(dir, c + "_1" + d);
			try {
				// The old backup is deleted first, because File.renameTo onto an existing file can
				// fail on some platforms.
				if (bckFile.exists()) {
					bckFile.delete();
				}

				b.renameTo(bckFile);
				b = new File(dir, filePath.toString());
				b.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return b.getAbsolutePath();

	}
	
	// true when the current file is missing or has reached the size limit
	@Override
	public Boolean b() {
		return b == null || !b.exists() || b.length() >= maxFileSize;
	}
}
