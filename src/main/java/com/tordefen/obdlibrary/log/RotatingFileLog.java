package com.tordefen.obdlibrary.log;

import com.filelog.FilePathGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Keeps at most two files, the current one and a single "_1" backup. Each rotation discards the
 * previous backup.
 */
public class RotatingFileLog extends FilePathGenerator {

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
	public void onGenerate(String newPath, String oldPath) {
	}

	/*
	 * Returns the current log file path; once the file exceeds maxFileSize
	 * it is moved to the "_1" backup and a new one is started.
	 */
	@Override
	public String generateFilePath() {
		File dir = new File(directory);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		Date date = new Date();
		org.apache.commons.lang3.time.FastDateFormat format = org.apache.commons.lang3.time.FastDateFormat
				.getInstance("yyyy-MM-dd-HH-mm-ss");
		format.format(date);

		StringBuffer filePath = new StringBuffer();
		filePath.append(filename);
		filePath.append(suffix);
		file = new File(dir, filePath.toString());
		if (!file.exists()) { // Sanity Check
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (file.length() > maxFileSize) {
			File bckFile = new File(dir, filename + "_1" + suffix);
			try {
				// The old backup is deleted first, because File.renameTo onto an existing file can
				// fail on some platforms.
				if (bckFile.exists()) {
					bckFile.delete();
				}

				file.renameTo(bckFile);
				file = new File(dir, filePath.toString());
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file.getAbsolutePath();

	}
	
	// true when the current file is missing or has reached the size limit
	@Override
	public Boolean needsNewPath() {
		return file == null || !file.exists() || file.length() >= maxFileSize;
	}
}
