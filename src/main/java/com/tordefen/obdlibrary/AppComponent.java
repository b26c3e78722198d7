package com.tordefen.obdlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.tordefen.obdlibrary.connection.BluetoothDongle;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.LogRecord;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;

import java.io.File;
import java.io.InputStream;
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
		if (dongle != null && !preferences().getString("defaultDongle", "").endsWith("\n" + dongle.getDeviceAddress())) {
			dongle.close();
			setDongle(null);
		}
	}

	/** Forgets the paired dongle and deletes the trips stored on the phone. */
	public void reset() {
		preferences().edit().remove("defaultDongle").remove("pinCode").commit();
		if (dongle != null) {
			dongle.close();
		}
		setDongle(null);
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
		application.startService(new Intent(application, CobraMainService.class)
				.putExtra("EXTRA_INTERACTIVE", interactive).putExtra("DO_NOT_START", true));
	}

	public boolean isForegroundEnabled() {
		return preferences().getBoolean("foreground_service_enabled", true);
	}

	public void setForegroundService(boolean enabled) {
		preferences().edit().putBoolean("foreground_service_enabled", enabled).commit();
	}

	/** Polling and new updates wait while a firmware update or a crash download runs. */
	public boolean isOtapInProgress() {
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
		return dongle != null && dongle.getProtocol() != null && dongle.getProtocol().isBit2Set();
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
		Trip trip = startTimestamp == 0
				? new Select().from(Trip.class).where("trip_id = ?", tripId).orderBy("Id DESC").executeSingle()
				: new Select().from(Trip.class).where("trip_id = ? AND start_timestamp = ?", tripId, startTimestamp).orderBy("Id DESC").executeSingle();
		if (trip == null && create) {
			trip = new Trip();
			trip.setTripId(tripId);
		}
		return trip;
	}

	/** Stored trip events, newest first. */
	public List<TripEvent> getTripEvents(int offset, int limit) {
		return new Select().from(TripEvent.class).orderBy("Id DESC").offset(offset).limit(limit).execute();
	}

	/** Sends a stored trip event to the screens: a start (D), an update (t) or an end (A). */
	public void broadcastTripEvent(TripEvent event) {
		String action = "D".equals(event.getEventType()) ? "STARTED" : "A".equals(event.getEventType()) ? "ENDED" : "UPDATED";
		application.sendBroadcast(new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_" + action).putExtra("EXTRA_TRIP", event));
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
		values.setFirstValue(preferences().getInt("bt_bg_interval", 30));
		values.setSecondValue(preferences().getInt("bt_active_interval", 10));
		values.setThirdValue(preferences().getInt("polling_bg_interval", 10));
		values.setFourthValue(preferences().getInt("polling_active_interval", 1));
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
		protocolVersion = apiLevel = version;
		preferences().edit().putInt("protocolVersion", version).commit();
	}

	/** Updates the OBD firmware; 0 when it succeeded. */
	public int updateObdFirmware(String version, InputStream firmware, boolean automatic, long timeoutMs) {
		return -1;
	}

	/** Updates the ER firmware; 0 when it succeeded. */
	public int updateErFirmware(String version, InputStream firmware, long length, boolean automatic, long timeoutMs) {
		return -1;
	}

	public DeviceList readDeviceList() throws ObdException {
		throw new ObdException(-1, "not supported", null);
	}

	public void writeDevice(DeviceInfo2 device, int index) throws ObdException {
		throw new ObdException(-1, "not supported", null);
	}

	public void resetDevice() throws ObdException {
		throw new ObdException(-1, "not supported", null);
	}

	public void clearBondingTable() throws ObdException {
		throw new ObdException(-1, "not supported", null);
	}
}
