package com.tordefen.obdlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.tordefen.obdlibrary.command.DataReply;
import com.tordefen.obdlibrary.command.RangeCommand;
import com.tordefen.obdlibrary.command.Reply;
import com.tordefen.obdlibrary.command.ResponseFrame;
import com.tordefen.obdlibrary.command.ValueRequest;
import com.tordefen.obdlibrary.config.ObdConstants;
import com.tordefen.obdlibrary.connection.BluetoothDongle;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.LogRecord;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The app-wide session: the dongle in use and the paired one kept in preferences, the background
 * dongle service, the trips stored on the phone, and the dongle settings.
 */
public class AppComponent {

	/**
	 * Server time minus SystemClock.elapsedRealtime, in ms. 0 while unknown: the wall clock is used.
	 */
	public static long serverTimeOffset = 0;
	/**
	 * 1 for the old firmware, 2 for the "1070_" firmware. Kept in the preference "protocolVersion".
	 */
	public static int protocolVersion = 1;
	/**
	 * The link level of BluetoothDongle, kept equal to protocolVersion: from 2 on the dongle
	 * connects in.
	 */
	public static int apiLevel = 1;

	/** The running dongle service, set by the service itself. */
	public CobraMainService service;

	private ObdApplication application;
	private Dongle dongle;
	private Trip currentTrip;
	private boolean pairingMode = false;
	private volatile boolean otapInProgress = false;
	private volatile boolean crashProcessing = false;

	/**
	 * Must be called before anything that reads the preferences. It loads the saved protocol
	 * version into both statics, or 1 when none is saved.
	 */
	public void setApplication(ObdApplication application) {
		this.application = application;
		protocolVersion = apiLevel = preferences().getInt("protocolVersion", 1);
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(application);
	}

	/**
	 * Opens the database and the log file, then starts the dongle service.
	 */
	public void initialize() {
		// Database first, then the log, so both are open before the service starts.
		ActiveAndroid.initialize(application);
		AppLogger.init(application, application.getServerUrl(), true,
				new File(application.getFilesDir(), "logs").getAbsolutePath(), "obd", ".log", 512 * 1024);
		start();
	}

	public void shutdown() {
		application.stopService(new Intent(application, CobraMainService.class));
		stop();
	}

	/** Starts the dongle service, or wakes it when it runs. */
	public void start() {
		application.startService(new Intent(application, CobraMainService.class));
	}

	/** Suspends the dongle activity: the dongle in use is disconnected. */
	public void stop() {
		if (dongle != null) {
			dongle.close();
		}
	}

	/** Drops the dongle in use when it is not the paired one, so that the service loads that. */
	public void refresh() {
		// A missing pairing reads as "", which never ends with a newline and an address, so any
		// dongle in use is dropped then.
		if (dongle != null && !preferences().getString("defaultDongle", "").endsWith("\n" + dongle.getDeviceAddress())) {
			dongle.close();
			setDongle(null);
		}
	}

	/** Drops the dongle in use and deletes the trips stored on the phone; the pairing stays. */
	public void reset() {
		if (dongle != null) {
			dongle.close();
		}
		setDongle(null);
		// Events go first, then trips, one delete per row; the pairing and the settings stay.
		for (TripEvent event : new Select().from(TripEvent.class).<TripEvent>execute()) {
			event.delete();
		}
		for (Trip trip : new Select().from(Trip.class).<Trip>execute()) {
			trip.delete();
		}
		currentTrip = null;
	}

	public Dongle getDongle() {
		return dongle;
	}

	public void setDongle(Dongle dongle) {
		this.dongle = dongle;
	}

	public BluetoothDongle createDongle(Context context, String address, String name) {
		return new BluetoothDongle(context, name, address);
	}

	public boolean isPaired() {
		return preferences().contains("defaultDongle");
	}

	public boolean isPairingMode() {
		return pairingMode;
	}

	public void setPairingMode(boolean pairingMode) {
		this.pairingMode = pairingMode;
		AppLogger.debug("AppComponent", "pairing mode:" + pairingMode);
	}

	/** Polls at the active interval while the app is on screen. */
	public void enableInteractive() {
		setInteractive(true);
	}

	public void disableInteractive() {
		setInteractive(false);
	}

	private void setInteractive(boolean interactive) {
		// startService hands the extras to a running service, or starts the service with them.
		application.startService(new Intent(application, CobraMainService.class)
				.putExtra("EXTRA_INTERACTIVE", interactive).putExtra("DO_NOT_START", true));
	}

	public boolean isForegroundEnabled() {
		return preferences().getBoolean("foreground_service_enabled", true);
	}

	public void setForegroundService(boolean enabled) {
		// commit writes at once and returns only when the value is saved.
		preferences().edit().putBoolean("foreground_service_enabled", enabled).commit();
	}

	/** Polling and new updates wait while a firmware update or a crash download runs. */
	public boolean isOtapInProgress() {
		// True while either flag is set.
		return otapInProgress || crashProcessing;
	}

	public void finishUpdate() {
		otapInProgress = false;
	}

	/** The dongle commands wait while a crash is downloaded from the ER. */
	public void setCrashProcessing(boolean crashProcessing) {
		this.crashProcessing = crashProcessing;
	}

	/** The engine was on at the last poll. */
	public boolean isTripActive() {
		// False when there is no dongle or it has no device info yet.
		return dongle != null && dongle.getDeviceInfo() != null && dongle.getDeviceInfo().isEngineOn();
	}

	public boolean isBundledFirmwareEnabled() {
		return preferences().getBoolean("bundled_firmware_enabled", true);
	}

	public boolean isErUpgradeEnabled() {
		return preferences().getBoolean("er_upgrade_enabled", true);
	}

	public Trip getCurrentTrip() {
		return currentTrip;
	}

	public void setCurrentTrip(Trip currentTrip) {
		this.currentTrip = currentTrip;
	}

	public String describeTrip(Trip trip) {
		return "trip " + trip.getTripId() + " started " + trip.getStartTime();
	}

	/**
	 * The newest stored trip with this id (and start time, when not 0), or a new one when none is
	 * stored and create is set.
	 */
	public Trip loadTrip(int tripId, long startTimestamp, boolean create) {
		// A start time of 0 matches any start. When several trips match, the highest Id wins.
		Trip trip = startTimestamp == 0
				? new Select().from(Trip.class).where("trip_id = ?", tripId).orderBy("Id DESC").executeSingle()
				: new Select().from(Trip.class).where("trip_id = ? AND start_timestamp = ?", tripId, startTimestamp).orderBy("Id DESC").executeSingle();
		if (trip == null && create) {
			// The new trip is not saved here and carries only its id.
			trip = new Trip();
			trip.setTripId(tripId);
		}
		return trip;
	}

	/** Stored trip events, newest first. */
	public List<TripEvent> getTripEvents(int offset, int limit) {
		// offset and limit page through the events; offset 0 starts at the newest.
		return new Select().from(TripEvent.class).orderBy("Id DESC").offset(offset).limit(limit).execute();
	}

	/** Sends a stored trip event to the screens: a start (D), an update (t) or an end (A). */
	public void broadcastTripEvent(TripEvent event) {
		// Any other type, null included, is sent as an update.
		String action = "D".equals(event.getEventType()) ? "STARTED" : "A".equals(event.getEventType()) ? "ENDED" : "UPDATED";
		// setPackage keeps the broadcast inside this app.
		application.sendBroadcast(new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_" + action).putExtra("EXTRA_TRIP", event).setPackage(application.getPackageName()));
	}

	public boolean hasLocalData() {
		return new Select().from(TripEvent.class).executeSingle() != null;
	}

	/** A crash record is stored that was not sent yet. */
	public boolean hasCrashEvent() {
		return new Select().from(LogRecord.class).where("recordType = ? AND sent = ?", 5, false).executeSingle() != null;
	}

	/** Search and polling intervals in seconds: Bluetooth background and active, polling background and active. */
	public Counters getPollingIntervals() {
		Counters values = new Counters();
		// Defaults when unset: 30, 10, 10 and 1 seconds.
		values.setBtBackgroundInterval(preferences().getInt("bt_bg_interval", 30));
		values.setBtActiveInterval(preferences().getInt("bt_active_interval", 10));
		values.setPollingBackgroundInterval(preferences().getInt("polling_bg_interval", 10));
		values.setPollingActiveInterval(preferences().getInt("polling_active_interval", 1));
		return values;
	}

	public void setPollingIntervals(int btBackground, int btActive, int pollingBackground, int pollingActive) {
		preferences().edit().putInt("bt_bg_interval", btBackground).putInt("bt_active_interval", btActive)
				.putInt("polling_bg_interval", pollingBackground).putInt("polling_active_interval", pollingActive).commit();
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int version) {
		// Keeps both statics and the saved preference equal.
		protocolVersion = apiLevel = version;
		preferences().edit().putInt("protocolVersion", version).commit();
	}

	/** Updates the OBD firmware; 0 when it succeeded. */
	public int updateObdFirmware(String version, InputStream firmware, boolean automatic, long timeoutMs) {
		// Code 1: the installed version is read back as 16 bytes from 0xF8000000.
		return flashFirmware(1, ObdConstants.OTAP_OBD_AREA, 0xF8000000, version, firmware, timeoutMs);
	}

	/** Updates the ER firmware; 0 when it succeeded. */
	public int updateErFirmware(String version, InputStream firmware, long length, boolean automatic, long timeoutMs) {
		// Code 2: the installed version is read back as 16 bytes from 0xF8000030.
		return flashFirmware(2, ObdConstants.OTAP_ER_AREA, 0xF8000030, version, firmware, timeoutMs);
	}

	/**
	 * The image is staged in the dongle's memory (erased, then written in chunks) and flashed by
	 * the command block; once the dongle answers again, the version it reports and the staged
	 * image are read back and compared. Polling waits meanwhile, and each stage goes to the
	 * screens. 0 when it succeeded, 1 when the verification failed, 2 when the dongle did not
	 * answer in time.
	 */
	private int flashFirmware(int code, int area, int versionAddress, String version, InputStream firmware, long timeoutMs) {
		// Set first, so polling waits for the whole update; finally clears it on every path.
		otapInProgress = true;
		// One deadline covers the whole update: reading, writing and waiting for the dongle.
		long end = System.currentTimeMillis() + timeoutMs;
		// Stays 2 unless the dongle reports a version before the deadline.
		int result = 2;
		try {
			firmwareStage(code, version, 0, 0, 0);
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole image is read into memory before anything is sent.
			for (int n; (n = firmware.read(buffer)) > 0; ) {
				read.write(buffer, 0, n);
			}
			firmware.close();
			byte[] image = read.toByteArray();
			firmwareStage(code, version, 1, 0, 0);
			send(new RangeCommand(area, image.length).buildRequest());
			for (int at = 0; at < image.length; at += ObdConstants.OTAP_CHUNK) {
				if (System.currentTimeMillis() > end) {
					throw new ObdException(786433, "the update timed out", null);
				}
				int n = Math.min(ObdConstants.OTAP_CHUNK, image.length - at);
				send(new ResponseFrame(area + at, n, Arrays.copyOfRange(image, at, at + n)).toBytes());
				// Percent after each chunk: 1000 bytes in chunks of 256 give 25, 51, 76 and 100.
				firmwareStage(code, version, 2, (at + n) * 100 / image.length, 0);
			}
			firmwareStage(code, version, 3, 100, 0);
			// Byte 0 picks the action (3 for the OBD, 4 for the ER). Bytes 1-4 hold the length,
			// low byte first, and bytes 5-20 the version in ASCII, zero padded and cut at 16. A
			// length of 70000 (0x11170) is written 70 11 01 00.
			byte[] command = new byte[21];
			command[0] = (byte) (code == 1 ? 3 : 4);
			for (int i = 0; i < 4; i++) {
				command[1 + i] = (byte) (image.length >> (8 * i));
			}
			byte[] name = version.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(name, 0, command, 5, Math.min(16, name.length));
			send(new ResponseFrame(ObdConstants.DONGLE_COMMAND, command.length, command).toBytes());
			firmwareStage(code, version, 4, 100, 0);
			String installed = null;
			// A failed read means the dongle is not answering yet, so it is retried each second
			// until the deadline.
			while (installed == null && System.currentTimeMillis() < end) {
				try {
					installed = CompactNavFormat.asciiOf(readMemory(versionAddress, 16));
				} catch (ObdException e) {
					// An interrupt here ends the update through the outer catch.
					Thread.sleep(1000L);
				}
			}
			if (installed != null) {
				firmwareStage(code, version, 5, 100, 0);
				// The version must match exactly before the image is compared chunk by chunk; the
				// first mismatch gives 1.
				result = version.equals(installed) ? 0 : 1;
				for (int at = 0; result == 0 && at < image.length; at += ObdConstants.OTAP_CHUNK) {
					int n = Math.min(ObdConstants.OTAP_CHUNK, image.length - at);
					result = Arrays.equals(readMemory(area + at, n), Arrays.copyOfRange(image, at, at + n)) ? 0 : 1;
				}
				if (result == 0 && code == 1) {
					dongle.setFirmwareVersion(installed);
				} else if (result == 0) {
					dongle.setErVersion(installed);
				}
			}
		} catch (Exception e) {
			AppLogger.error("AppComponent", "firmware update failed: " + e);
		} finally {
			otapInProgress = false;
		}
		// Stage 6 is sent on every path, after otapInProgress is cleared, with the final result.
		firmwareStage(code, version, 6, 100, result);
		return result;
	}

	/** Stage 0-6 of a firmware update (code 1 the OBD, 2 the ER), its percent, and at stage 6 its result. */
	private void firmwareStage(int code, String version, int stage, int percent, int result) {
		Record event = new Record(code, null, version);
		event.setStage(stage);
		event.setProgress(percent);
		event.setResult(result);
		application.sendBroadcast(new Intent("com.tordefen.obdlibrary.FIRMWARE_UPGRADE_EVENT").putExtra("EXTRA_FW_UPGRADE_EVENT", event).setPackage(application.getPackageName()));
	}

	/** One request to the connected dongle, and its reply, which carries status 0. */
	private byte[] send(byte[] request) throws ObdException {
		// Read once, so a setDongle from another thread cannot change the dongle mid-call.
		Dongle connected = dongle;
		byte[] reply = null;
		try {
			// Only a dongle in state 32 is asked. Any other state, no dongle, no reply, an I/O
			// error or an interrupt all end in 786433.
			if (connected != null && connected.getState() == 32) {
				reply = connected.sendCommand(request, 5000L, 3);
			}
		} catch (IOException | InterruptedException e) {
			throw new ObdException(786433, e);
		}
		if (reply == null) {
			throw new ObdException(786433, "the dongle did not answer", null);
		}
		return reply;
	}

	private byte[] readMemory(int address, int count) throws ObdException {
		Reply reply = Reply.fromBytes(send(new ValueRequest(address, count).buildRequest()));
		// Any other reply type ends in 786437.
		if (!(reply instanceof DataReply)) {
			throw new ObdException(786437, "not a memory reply", null);
		}
		return ((DataReply) reply).getPayload();
	}

	/** The dongle's five phone slots, its Bluetooth address and the slot of the connected phone. */
	public DeviceList readDeviceList() throws ObdException {
		// The block must hold at least 152 bytes: five 29-byte slots (0-144), the address
		// (145-150) and the connected slot (151).
		byte[] block = readMemory(ObdConstants.PHONE_SLOTS, ObdConstants.PHONE_SLOTS_SIZE);
		DeviceList list = new DeviceList();
		for (int i = 0; i < 5; i++) {
			list.addDevice(new DeviceInfo(block, i * 29));
		}
		// %02X on a Byte prints it unsigned, so -1 gives FF.
		list.setAddress(String.format("%02X:%02X:%02X:%02X:%02X:%02X", block[145], block[146], block[147], block[148], block[149], block[150]));
		// A signed byte, so a value of 128 or more reads as negative.
		list.setConnectedIndex(block[151]);
		return list;
	}

	public void writeDevice(DeviceInfo device, int index) throws ObdException {
		// Slot layout as read: serial in bytes 0-15, model in 16-27, revision in 28. Shorter text
		// is zero padded and longer text is cut. Slot 2 starts at PHONE_SLOTS + 58.
		byte[] slot = new byte[29];
		byte[] serial = device.serialNumber.getBytes(StandardCharsets.US_ASCII);
		byte[] model = device.model.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(serial, 0, slot, 0, Math.min(16, serial.length));
		System.arraycopy(model, 0, slot, 16, Math.min(12, model.length));
		slot[28] = (byte) device.revision;
		send(new ResponseFrame(ObdConstants.PHONE_SLOTS + index * 29, slot.length, slot).toBytes());
	}

	/** Adds the connected phone to a free slot of the dongle. */
	public void resetDevice() throws ObdException {
		// Command byte 1. The same command block takes 2 for clearing and 3 or 4 for a firmware
		// flash.
		send(new ResponseFrame(ObdConstants.DONGLE_COMMAND, 1, new byte[] { 1 }).toBytes());
	}

	/** Makes the dongle forget every phone but the connected one. */
	public void clearBondingTable() throws ObdException {
		send(new ResponseFrame(ObdConstants.DONGLE_COMMAND, 1, new byte[] { 2 }).toBytes());
	}
}
