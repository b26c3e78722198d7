/*
 * Contract for a dongle connection: connect, close and a state value for the link lifecycle,
 * sendCommand and readSyncMessage for traffic, and getters and setters for identity and version
 * data learned from the device. BluetoothDongle implements it over RFCOMM.
 */
package com.tordefen.obdlibrary.connection;

import com.tordefen.obdlibrary.command.DeviceInfoReply;

import java.io.IOException;

public interface Dongle {
	
	public int getState();
	
	public void setState(int state);

	void setDeviceInfo(DeviceInfoReply deviceInfo);

	void setSerialNumber(String serial);

	public void connect(boolean client) throws IOException;

	/**
	 * cmd is the unframed command. BluetoothDongle adds the start and end markers and returns null
	 * when no good reply arrives within the retries.
	 */
	public byte[] sendCommand(byte[] cmd,  long timeoutMs, int retries) throws IOException, InterruptedException;

	/**
	 * The argument is in milliseconds. BluetoothDongle returns one line-feed-terminated line, or
	 * null when nothing arrived.
	 */
	public String readSyncMessage(int timeoutMs) throws IOException, InterruptedException;

	void setFirmwareVersion(String version);

	String getDeviceAddress();

	void setVin(String vin);

	String getSerialNumber();

	String getFirmwareVersion();

	void setCalibrationId(String stringVal);

	DeviceInfoReply getDeviceInfo();

	void setHardwareVersion(String stringVal);

	public void close();

	void setBootloaderVersion(String stringVal);

	void setErVersion(String stringVal);

	String getCalibrationId();

	void setErBootloaderVersion(String stringVal);

	String getHardwareVersion();

	void setBtVersion(String stringVal);

	String getBootloaderVersion();

	String getErVersion();

	String getErBootloaderVersion();

	String getBtVersion();

	void setBtBootloaderVersion(String version);

	String getBtBootloaderVersion();
}
