package com.tordefen.obdlibrary.crashevent;

import com.tordefen.obdlibrary.format.TimeUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * The Class CrashEventInfo.
 */
public class CrashEventInfo implements Serializable {
	
	/**
	 * The creation timestamp.
	 */
	public Date timestamp = TimeUtils.getServerDate();
	
	/**
	 * The snapshot data.
	 */
	public byte[] snapshotData;
	
	/**
	 * The crash status.
	 */
	public int status = 0;
	
	/**
	 * The phi movement parameter of snapshot.
	 */
	public int phi;
	
	/**
	 * The theta movement parameter of snapshot.
	 */
	public int theta;
	
	/**
	 * The psi movement parameter of snapshot.
	 */
	public int psi;
	
	/**
	 * The status of snapshot
	 */
	public int snapshotStatus;
}
