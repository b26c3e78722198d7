package com.tordefen.obdlibrary.crashevent;

import java.io.Serializable;

/**
 * The Class EventSnapshot.
 */
public class EventSnapshot implements Serializable {
	/**
     * The status returned by the device; -1 if no status was received.
     */
    public int status = -1;
	/**
	 * The failure code.
	 */
	public int failureCode = 0;
	
	/**
	 * The snapshot data.
	 */
	public byte[] snapshotData = null;
	
	/**
	 * CrashEventRecorder never sets this field; status and failureCode carry the outcome.
	 */
	public String message;

}
