/*
 * ActiveAndroid row for one raw record: timestamp, index, type code and payload bytes, plus a sent
 * flag that callers flip with setSent.
 */
package com.tordefen.obdlibrary.trip;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * Raw device record stored in the RECORDS table
 */
@Table(name = "RECORDS")
public class LogRecord extends Model implements Serializable {

	/**
	 * index = true asks ActiveAndroid to create a database index on the column.
	 */
	@Column(name = "sent", index = true)
	boolean sent = false;
	
	@Column(name = "dateSent")
	long dateSent = 0;
	
	@Column(name = "timestamp", index = true)
	long timestamp;
	
	@Column(name = "recordIndex", index = true)
	int recordIndex;
	
	@Column(name = "recordType")
	int recordType;
	
	@Column(name = "record_data")
	byte[] data;

	/**
	 * ActiveAndroid needs this no-argument constructor to build objects when loading rows.
	 */
	public LogRecord() {
	}

	
	/**
	 * The data array is kept by reference, not copied.
	 */
	public LogRecord(long timestamp, int recordIndex, int recordType, byte[] data) {
		this.timestamp = timestamp;
		this.recordIndex = recordIndex;
		this.recordType = recordType;
		this.data = data;
	}



	public void setSent(boolean sent) {
		this.sent = sent;
	}


	public byte[] getData() {
		return data;
	}


	public int getRecordIndex() {
		return recordIndex;
	}


	public int getRecordType() {
		return recordType;
	}
	
}
