package com.tordefen.obdlibrary.connection;

import com.tordefen.obdlibrary.command.DeviceInfoReply;

import java.io.IOException;

public interface Dongle {
	
	/**
	 * 0 means closed; the Bluetooth implementation sets 32 once connected.
	 */
	public int getState();
	
	public void setState(int state);

	void setProtocol(DeviceInfoReply protocol);

	void setEcuName(String ecuVersion);

	/**
	 * true connects out to the device; false waits for it to connect in.
	 */
	public void connect(boolean client) throws IOException;

	/**
	 * Returns null if no valid reply arrives within the given attempts.
	 */
	public byte[] sendCommand(byte[] cmd,  long timeoutMs, int retries) throws IOException, InterruptedException;

	public String readSyncMessage(int timeoutMs) throws IOException, InterruptedException;

	void setVin(String vin);

	String getDeviceAddress();

	void setProtocolVersion(String protocolVersion);

	String getEcuName();

	String getVin();

	void setCalibrationId(String stringVal);

	DeviceInfoReply getProtocol();

	void setFuelType(String stringVal);

	public void close();

	void setSupportedPids(String stringVal);

	void setEcuSerial(String stringVal);

	String getCalibrationId();

	void setStatusText(String stringVal);

	String getFuelType();

	void setLastError(String stringVal);

	String getSupportedPids();

	String getEcuSerial();

	String getStatusText();

	String getLastError();

	void setBtBootloaderVersion(String version);

	String getBtBootloaderVersion();
}
