/*
 * Holds one Bluetooth RFCOMM link to an OBD dongle on the serial-port UUID, plus identity and
 * version strings that callers store and read back. connect opens the socket, either as client or
 * by accepting as server, and keeps its streams. sendCommand and readSyncMessage then use those
 * streams, so connect must succeed first, or the null streams throw. close tears everything down
 * and sets state to 0. connect sets state to 32 on success. sendCommand is synchronized, so only
 * one command exchange runs at a time.
 */
package com.tordefen.obdlibrary.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.config.ObdConstants;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothDongle implements Dongle {

	/**
	 * These strings, apart from name and address, change only through the setters below. Nothing
	 * in this class fills them from the link.
	 */
	private String deviceName;
	private String deviceAddress;
	private String bootloaderVersion;
	private String calibrationId;
	private String hardwareVersion;
	private String erVersion;
	private String pinCode;
	private String erBootloaderVersion;
	private String btVersion;
	private String firmwareVersion;
	private String serialNumber;
	private String vin;
	private String btBootloaderVersion;

	private DeviceInfoReply deviceInfo;
	/**
	 * connect sets 32 once the streams are open. Failed connects and close set 0. setState may
	 * store any other value.
	 */
	int state = 0;
	private BluetoothAdapter bluetoothAdapter;
	InputStream inputStream;
	OutputStream outputStream;

	BluetoothServerSocket serverSocket;
	BluetoothSocket socket;

	/**
	 * Only records the name and address and looks up the adapter. No connection is made until
	 * connect.
	 */
	public BluetoothDongle(Context context, String name, String address) {

		deviceName = name;
		deviceAddress = address;

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}


	@Override
	public int getState() {
		return state;
	}
	@Override
	public void setState(int connected) {
		state = connected;
	}

	@Override
	public void setDeviceInfo(DeviceInfoReply deviceInfoReply) {
		deviceInfo = deviceInfoReply;
	}

	@Override
	public void setSerialNumber(String serial) {
		serialNumber = serial;
	}

	@Override
	public void connect(boolean client)  throws IOException {

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
		// A device that cannot be resolved is only logged: connect returns without an exception
		// and leaves state unchanged.
		if(remoteDevice == null) {
			AppLogger.debug("BTDongle", "Remote device is null");
		}
		else {
			try {
					// At API level 2 and above, the client flag picks the role. Below that, the
					// dongle is always dialled as client.
					if (AppComponent.apiLevel >= 2) {
						// A server socket left from an earlier server-mode connect is closed
						// first, so that a new listener can be registered.
						if (serverSocket != null) {
							try {
								AppLogger.debug("AcmeBluetoothDongle", "closing server socket");
								serverSocket.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							serverSocket = null;
						}

						if (client) {
							AppLogger.debug("AcmeBluetoothDongle", "creating bt socket");
							socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(ObdConstants.SPP_UUID);
							socket.connect();
							AppLogger.debug("AcmeBluetoothDongle", "bt socket created");
						} else {
							AppLogger.debug("AcmeBluetoothDongle", "Creating bt server socket");

							serverSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("Acme OBD", ObdConstants.SPP_UUID);
							AppLogger.debug("AcmeBluetoothDongle", "Waiting for connection...");

							// accept blocks until the dongle connects to this listener.
							socket = serverSocket.accept();
							AppLogger.debug("AcmeBluetoothDongle", "Connection accepted!");
						}

						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();
					} else {
						socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(ObdConstants.SPP_UUID);
						socket.connect();

						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();
					}

					state = 32;

					AppLogger.debug("AcmeBluetoothDongle", "Connect finished,  state connected");
			} catch (Exception e) {
				// Reading the device's name, address and bond state is wrapped so that a failure
				// there still logs and does not hide the original exception.
				try {
					AppLogger.debugWithCause("AcmeBluetoothDongle", e, "connect failed to " + remoteDevice.getName() + ", " + remoteDevice.getAddress() + ", bonded:" + remoteDevice.getBondState());
				} catch (Throwable e2) {
					AppLogger.debugWithCause("AcmeBluetoothDongle", e2, "connect failed");
				}

				// The half-opened link is closed before rethrowing, so the streams are left null
				// and state is 0.
				state = 0;
				close();
				throw e;
			}
		}
	}

		/**
		 * Sends one framed command and returns the reply bytes. It tries up to retries times and
		 * returns null when the last attempt times out or when every attempt gets a non-zero
		 * status. A timeout on the last attempt also closes the link. A retries value of 0 or less
		 * makes no attempt and returns null.
		 */
		@Override
	public synchronized byte[] sendCommand(byte[] command, long timeoutMs, int retries) throws IOException, InterruptedException {

		byte[] replyBytes = null;
		byte[] buffer = new byte[1024];

		// attempts are counted from 1 so the last one can be recognised
		for (int retry = 1; retry <= retries; retry++) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				// Every attempt, including the first, waits 100 ms before writing. An interrupt
				// during this wait is swallowed.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean failed = false;


			try {
				// Allocate space for message
				byte[] commandBytes = new byte[command.length + 2];
				// Framing example: the command {0x01, 0x02} is sent as {0x80, 0x01, 0x02, 0xFF}.
				commandBytes[0] = (byte) 0x80;  // Start of message
				commandBytes[commandBytes.length - 1] = (byte) 0xFF; // End of message

				// Copy serialized message into command bytes
				System.arraycopy(command, 0, commandBytes, 1, command.length);

				outputStream.write(commandBytes);
				outputStream.flush();

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				int count = -1;
				// The start time is taken once per attempt, so timeoutMs bounds the whole reply,
				// not each chunk.
				long timeNow = TimeUtils.getServerDate().getTime();
				int expectedReplySize = 0;

				while (!failed) {
					// wait for some data to come
					while (inputStream.available() <= 0 && TimeUtils.getServerDate().getTime() - timeNow < timeoutMs) {
						Thread.sleep(10);
					}


					if (inputStream.available() <= 0) {
						// Only the last attempt gives up with null and closes the link; earlier
						// ones retry.
						if (retry >= retries) {
							AppLogger.debug("AcmeBluetoothDongle", "Dongle reply timeout...");
							AppLogger.debug("AcmeBluetoothDongle", TimeUtils.toHexString(baos.toByteArray()));
							close();
							return null;
						} else {
							AppLogger.debug("AcmeBluetoothDongle", "No reply from dongle, retry=" + retry + "/" + retries + "...");
							failed = true;
							continue;
						}
					}

					//read up to a buffer at a time
					int readCount = inputStream.read(buffer);

					if (readCount > 0) {
						//will be a 0 when we start, so get the expected size from the reply packet
						if (expectedReplySize == 0) {
							//handle bad read byte packet (assume its 0xFF)
							if (readCount == 1 && (buffer[0] & 0xFF) == 0xFF) {
								AppLogger.debug("AcmeBluetoothDongle", "skipping bad read byte");
								continue;
							}
							// The total reply size is byte 1 plus 3. For example, 0x0A means 13
							// bytes, matching ResponseFrame.toBytes, which writes length plus 6
							// there for a frame of length plus 9 bytes.
							expectedReplySize = (buffer[1] & 0xff) + 3;
						}

						byte[] readBytes = new byte[readCount];
						System.arraycopy(buffer, 0, readBytes, 0, readCount);
						baos.write(readBytes);
					}

					count = baos.size();

					// check if we have enough data yet
					if (count >= expectedReplySize) {
						// The byte before the checksum is a status. A non-zero status fails this
						// attempt and it is retried.
						int status = baos.toByteArray()[expectedReplySize - 2] & 0xFF;
						if (status != 0) {
							failed = true;
							AppLogger.debug("AcmeBluetoothDongle", "call failed, reply status:" + status);
						}
					}

					// Otherwise more chunks are read into baos until the expected size is reached.
					if (failed || readCount <= 0 || count >= expectedReplySize) {
						break;
					}
				}
			} catch (Exception e) {
				// I/O errors, and interrupts during the 10 ms polling sleep, end all attempts and
				// reach the caller.
				AppLogger.debugWithCause("AcmeBluetoothDongle", e, "Exception in sendcommand");
				throw e;
			}

			if (failed) {
				continue;
			}
			else {
				replyBytes = baos.toByteArray();
				if (AppComponent.apiLevel >= 1) {
					// The trailing 0xFF is removed. For example, a 13-byte reply ending in 0xFF is
					// returned as 12 bytes.
					if ((replyBytes[replyBytes.length-1] & 0xFF) == 0xFF) {
						byte[] replyCopy = new byte[replyBytes.length-1];
						System.arraycopy(replyBytes, 0, replyCopy, 0, replyBytes.length-1);
						replyBytes = replyCopy;
					}
				}

				break;
			}
		}

		return replyBytes;
	}


	public String getDeviceName() {
		return deviceName;
	}


	@Override
	public String readSyncMessage(int timeout) throws IOException, InterruptedException {
		AppLogger.debug("AcmeBluetoothDongle", "Waiting for sync message");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean complete = false;
		long timeNow = System.currentTimeMillis();
		inputStream.available();
		while (!complete && System.currentTimeMillis() - timeNow < timeout) {

			while (inputStream.available() > 0 && !complete) {
				//read one byte at a time until a line feed
				int count = inputStream.read();
				if (count != -1) {
					baos.write(count);

					if ((count & 0xFF) == 0x0A) {
						complete = true;
					}
				}
			}
			// The 50 ms pause also runs once after the line feed is read, before the loop ends.
			Thread.sleep(50);
		}

		String resp = null;
		if (baos.size() > 0) {
			// Decoded with the platform default charset.
			resp = new String(baos.toByteArray());
		}
		AppLogger.debug("AcmeBluetoothDongle", "sync message returned:" + resp);

		return resp;
	}

	@Override
	public void setFirmwareVersion(String version) {
		this.firmwareVersion  = version;
	}

	@Override
	public String getDeviceAddress() {
		return deviceAddress;
	}

	@Override
	public void setVin(String vin) {
		this.vin = vin;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setPinCode(String pin) {
		pinCode = pin;
	}

	@Override
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public void setCalibrationId(String str) {
		this.calibrationId = str;
	}

	@Override
	public  DeviceInfoReply getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public void setHardwareVersion(String str) {
		this.hardwareVersion = str;
	}

	@Override
	public void close() {
        try {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) { }
            inputStream = null;
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {}
            outputStream = null;

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                serverSocket = null;
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {}
            socket = null;
        }
        finally {
            // In a finally block, so state returns to 0 even if a close step throws past its
            // guard.
            state = 0;
        }
	}

	@Override
	public void setBootloaderVersion(String str) {
		this.bootloaderVersion = str;
	}

	public String getPinCode() {
		return pinCode;
	}

	@Override
	public void setErVersion(String str) {
		this.erVersion = str;
	}

	@Override
	public String getCalibrationId() {
		return calibrationId;
	}

	@Override
	public void setErBootloaderVersion(String str) {
		this.erBootloaderVersion = str;
	}

	@Override
	public String getHardwareVersion() {
		return hardwareVersion;
	}

	@Override
	public void setBtVersion(String str) {
		this.btVersion = str;
	}

	@Override
	public String getBootloaderVersion() {
		return bootloaderVersion;
	}

	@Override
	public String getErVersion() {
		return erVersion;
	}

	@Override
	public String getErBootloaderVersion() {
		return erBootloaderVersion;
	}

	@Override
	public String getBtVersion() {
		return btVersion;
	}

	@Override
	public void setBtBootloaderVersion(String version) {
		btBootloaderVersion = version;
	}

	@Override
	public String getBtBootloaderVersion() {
		return btBootloaderVersion;
	}
}
