package com.tordefen.obdserverlibrary.communication.server;

import android.app.IntentService;
import android.content.Intent;
import android.location.LocationManager;

import com.tordefen.obdlibrary.command.ClockRequest;
import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.gps.GpsManager;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.ServerApplication;
import com.tordefen.obdserverlibrary.params.Params;

/**
 * Runs the requested diagnostic checks against the dongle and the GPS, broadcasting progress and the final result.
 */
public class DoDiagIntentService extends IntentService {

	private static final String TAG = "DoDiagIntentService";

	/**
	 * Non-null only while onHandleIntent is running: it is set at the start and reset to null on
	 * every return path.
	 */
	public static DoDiagIntentService instance = null;

	/** The checks requested, one bit per check */
	private int actionBitMask;
	/** The timeout of the procedure, in milliseconds */
	private long timeoutMs;
	/** Ack message to send if the procedure succeeds */
	private String successAck;
	/** Ack message to send if the procedure fails */
	private String failureAck;
	/** The originating server message id */
	private int serverMessageId;

	private Object lock = new Object();

	/** If someone wants to terminate this service earlier */
	public boolean abortRequested = false;
	/** If someone wants to terminate this service earlier */
	public boolean stopRequested = false;

	public DoDiagIntentService() {
		super("DoDiagService");
	}

	/**
	 * Broadcast to activity a progress update every time some parameters is OK
	 */
	private void broadcastDiagProgress(int remainingParameterToCheckBitMask,
			long timeLeftMilliseconds) {
		// Receivers get the remaining bit mask in EXTRA_STATUS. The first update carries the full
		// timeout and every per-check update carries -1.
		Intent intent = new Intent("com.tordefen.obdserverLibrary.ACTION_DIAG_PROGRESS_UPDATE");
		intent.putExtra("EXTRA_STATUS", remainingParameterToCheckBitMask);
		intent.putExtra("EXTRA_TIMELEFT", timeLeftMilliseconds);
		sendBroadcast(intent);
	}

	/**
	 * Returns true when either flag is set, after sending the failure ack (unless failureAck is
	 * empty) and clearing instance. The caller must then return without broadcasting the finished
	 * event.
	 */
	private boolean abortIfRequested() {

		if (abortRequested || stopRequested) {

			// Send failure ack to server if one is required
			if (!failureAck.equals("")) {
				ComProtocol p = ((ServerApplication) ServerApplication.getInstance()).getController()
						.getCommandQueue();
				String stmp = p.buildStatusReport(failureAck,
						CompactNavFormat.formatInt(serverMessageId, 64));
				p.sendSms(stmp);
				AppLogger.debug(TAG, "Sent failure ack");
			}

			instance = null;
			AppLogger.debug(TAG, "DIAG PROCEDURE ABORTED");
			return true;
		}

		return false;

	}

	/**
	 * Broadcast to activity the current stored parameters from bitmask (0 means diag ok whilst !=0 means some condition not yet matched) so it can align itself
	 * 
	 * @param remainingParameterToCheck
	 */
	private void broadcastDiagFinished(int remainingParameterToCheck) {
		Intent intent = new Intent("com.tordefen.obdserverLibrary.ACTION_DIAG_FINISHED");
		intent.putExtra("EXTRA_STATUS", remainingParameterToCheck);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the current dongle pairing procedure step so the caller activity can update its status bar
	 * 
	 * @param status
	 *            The STATUS_* extra.
	 */
	public void broadcastPairingStatus(int status) {
		Intent intent = new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_PAIRING_EVENTS");
		intent.putExtra("EXTRA_PAIRING_STATUS", status);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread, one intent at a time.
		AppLogger.debug(TAG, "Starting Diag Service Intent");
		instance = this;
		AppLogger.debug(TAG, "shared instance created:" + this);
		// Both flags are reset here so a request left over from an earlier run does not end this
		// one.
		abortRequested = false;
		stopRequested = false;

		// Extract request passed in
		actionBitMask = intent.getIntExtra("actionBitMask", 0);
		// Minutes are converted to milliseconds, and a missing extra gives 1 minute. For example,
		// 3 becomes 180000 ms.
		timeoutMs = 60000 * intent.getIntExtra("timeoutInMin", 1);
		successAck = intent.getStringExtra("successAck");
		failureAck = intent.getStringExtra("failureAck");
		serverMessageId = intent.getIntExtra("serverMessageId", 1);

		ServerApplication.getInstance().getComponent().start();

		// Bits of the checks still to pass
		int result = actionBitMask & 0x37f5;
		// Only the bits of the checks below (0x37f5) are kept, so a request of 0x4015 starts with
		// 0x15. BN is rewritten after every change so the stored value always matches result.
		Params.setInteger("BN", result);
		Params.commit();

		// Elapsed time is measured on the server clock, the same one the loop condition reads.
		long startTime = TimeUtils.getServerDate().getTime();
		broadcastDiagProgress(result, timeoutMs);

		// The loop ends on abort or stop, when every kept bit is cleared, or once timeoutMs has
		// passed since startTime. A check that never passes holds the loop until the timeout.
		while ((!abortRequested && !stopRequested)
				&& (result != 0)
				&& ((TimeUtils.getServerDate().getTime() - startTime) < timeoutMs))

		{
			synchronized (lock) {
				try {
					// Nothing here notifies lock, so this acts as a pause of up to 3 s between
					// polling rounds. An interrupt is only logged and the round goes on.
					lock.wait(3000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			AppLogger.debug(TAG, "Elapsed: " + (TimeUtils.getServerDate().getTime() - startTime) + "ms / "
					+ timeoutMs + ", result = " + result);

			// The flags are checked again after the pause, so a request made during the wait skips
			// this round's checks.
			if (abortRequested || stopRequested) break;

			Dongle dongle = ServerApplication.getInstance().getComponent().getDongle();
			// Without a dongle in a non-zero state no check runs this round, GPS ones included,
			// but the time still counts toward the timeout.
			if (dongle == null || dongle.getState() == 0) {
				AppLogger.debug(TAG, "OBD not connected " + dongle);
				// Failed to connect to OBD dongle
				continue;
			}

			// --- Request Valid response from GPS module ---------------------------------------------------------
			if ((result & 0x1) != 0) {

				// Each check clears its bit only while that bit is still set, so subtracting the
				// bit equals clearing it and result never goes negative.
				AppLogger.debug(TAG, "Starting check for GPS ON");

				// Verify if GPS is ON
				GpsManager gpsManager = GpsManager.getInstance();
				if (gpsManager == null) {
					AppLogger.debug(TAG, "GPS not instantiated");
				}
				else if (gpsManager.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {

					AppLogger.debug(TAG, "GPS test OK!");

					result -= 0x1;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);

				}
			}

			// --- Request Valid response from GPS module ---------------------------------------------------------
			if ((result & 0x4) != 0) {
				AppLogger.debug(TAG, "Starting check for GPS FIX");

				// Verify if GPS is currently valid
				GpsManager gpsManager = GpsManager.getInstance();
				if (gpsManager == null) {
					AppLogger.debug(TAG, "GPS not instantiated");
				}
				else if (gpsManager.hasRecentFix()) {

					AppLogger.debug(TAG, "GPS FIX test OK!");

					result -= 0x4;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);

				}
			}

			// --- Request Valid Response from ER -------------------
			if ((result & 0x10) != 0) {

				AppLogger.debug(TAG, "Starting check for ER Comm");

				ClockRequest m = new ClockRequest();
				try {
					// Any non-null reply passes. A null reply or an exception leaves the bit set
					// for a later round.
					if (dongle.sendCommand(m.buildRequest(), 1500L, 1) != null) {

						AppLogger.debug(TAG, "ER COMM test OK!");

						result -= 0x10;
						Params.setInteger("BN", result);
						Params.commit();

						// Broadcast result
						broadcastDiagProgress(result, -1);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}

			// --- Request ER CALIBRATED CHECK --------------------------------------------------------
			if ((result & 0x20) != 0) {

				AppLogger.debug(TAG, "Starting check for ER CALIBRATED");

				// Check calib condition from what read on dongle..
				try {
					if (Params.getInt("Aj") == 2) {

						AppLogger.debug(TAG, "ER CALIB test OK!");

						result -= 0x20;
						Params.setInteger("BN", result);
						Params.commit();

						// Broadcast result
						broadcastDiagProgress(result, -1);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// --- Request IGNITION ON CHECK --------------------------------------------------------
			if ((result & 0x40) != 0) {

				// ON and OFF test the same flag in opposite ways, so when both are requested they
				// can only pass in different rounds.
				AppLogger.debug(TAG, "Starting check for KEY ON");

				// Check key on condition from what read on dongle..
				DeviceInfoReply devInfo = dongle.getDeviceInfo();
				if (devInfo != null && devInfo.isIgnitionOn()) {

					AppLogger.debug(TAG, "IGN ON test OK!");

					result -= 0x40;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);
				}
			}

			// --- Request IGNITION OFF CHECK --------------------------------------------------------
			if ((result & 0x80) != 0) {

				AppLogger.debug(TAG, "Starting check for KEY OFF");

				// Check key off condition from what read on dongle..
				DeviceInfoReply devInfo = dongle.getDeviceInfo();
				if (devInfo != null && !devInfo.isIgnitionOn()) {

					AppLogger.debug(TAG, "IGN OFF test OK!");

					result -= 0x80;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);
				}
			}

			// --- Request ENGINE START CHECK --------------------------------------------------------
			if ((result & 0x100) != 0) {

				// START and STOP test the same flag in opposite ways, so when both are requested
				// they can only pass in different rounds.
				AppLogger.debug(TAG, "Starting check for ENGINE START");

				// Check engine start condition from what read on dongle..
				DeviceInfoReply devInfo = dongle.getDeviceInfo();
				if (devInfo != null && devInfo.isEngineOn()) {

					AppLogger.debug(TAG, "Engine START test OK!");

					result -= 0x100;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);
				}
			}

			// --- Request ENGINE STOP CHECK --------------------------------------------------------
			if ((result & 0x200) != 0) {

				AppLogger.debug(TAG, "Starting check for EGINE STOP");

				// Check engine stop condition from what read on dongle..
				DeviceInfoReply devInfo = dongle.getDeviceInfo();
				if (devInfo != null && !devInfo.isEngineOn()) {

					AppLogger.debug(TAG, "Engine STOP test OK!");

					result -= 0x200;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);
				}
			}

			// --- Request BK BATTERY CHECK --------------------------------------------------------
			if ((result & 0x400) != 0) {

				AppLogger.debug(TAG, "Starting check for BK BAT");

				// Check battery condition from what read on dongle..
				DeviceInfoReply devInfo = dongle.getDeviceInfo();
				if (devInfo != null && devInfo.isBatteryOk()) {

					AppLogger.debug(TAG, "BATTERY test OK!");

					result -= 0x400;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);
				}
			}

			// --- Request DIAG_VIN_RECEIVED_CHK --------------------------------------------------------
			if ((result & 0x1000) != 0) {

				AppLogger.debug(TAG, "Starting check for VIN");

				// Check VIN from what read on dongle..
				DeviceInfoReply devInfo = dongle.getDeviceInfo();
				// A null or empty text fails just as a missing reply does.
				if (devInfo != null && devInfo.getVin() != null && devInfo.getVin().length() > 0) {

					AppLogger.debug(TAG, "VIN test OK!");

					result -= 0x1000;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);
				}
			}

			// --- Request DIAG_VIN_UNCHANGED_CHK --------------------------------------------------------
			if ((result & 0x2000) != 0) {

				AppLogger.debug(TAG, "Starting check for VIN UNCHANGED");

				// Check VIN change flag from what read on dongle..
				DeviceInfoReply devInfo = dongle.getDeviceInfo();
				if (devInfo != null && !devInfo.isVinChanged()) {

					AppLogger.debug(TAG, "VIN UNCHANGED OK!");

					result -= 0x2000;
					Params.setInteger("BN", result);
					Params.commit();

					// Broadcast result
					broadcastDiagProgress(result, -1);
				}
			}
		}

		// Procedure ended, finalize it
		{
			// Stored once more so BN holds the final mask however the loop ended.
			Params.setInteger("BN", result);
			Params.commit();

			// Sent on every exit from the loop, aborted runs included, before the abort check.
			broadcastPairingStatus(112);

			// An abort or stop takes priority over the outcome: even with every check passed, only
			// the failure ack goes out and no finished event is broadcast.
			if (abortIfRequested()) {
				return;
			}

			if (result == 0) {

				// Send success ack to server if one is required
				if (!successAck.equals("")) {
					ComProtocol p = ((ServerApplication) ServerApplication.getInstance())
							.getController().getCommandQueue();
					String stmp = p.buildStatusReport(successAck,
							CompactNavFormat.formatInt(serverMessageId, 64));
					p.sendSms(stmp);
					AppLogger.debug(TAG, "Sent success ack");
				}

				// When bit 4 of Aa is clear, the service waits up to 300000 ms, polling every 5 s,
				// for that bit to become set.
				int status = Params.getInt("Aa") & 4;
				if (status == 0x00) {
					AppLogger.debug(TAG,
							"Device in first installation mode, wait for normal mode...");
					broadcastPairingStatus(128);

					// We are in first installation mode, wait until back to normal mode or timeout expires
					long startMs = TimeUtils.getServerDate().getTime();
					while (status == 0x00
							&& TimeUtils.getServerDate().getTime() - startMs < 300000) {
						try {
							Thread.sleep(5000);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}

						// An abort here returns at once without the finished event. The success
						// ack has already been sent.
						if (abortRequested || stopRequested) {
							AppLogger.debug(TAG,
									"Procedure aborted while waiting for activation"
											+ status);
							instance = null;
							return;
						}

						status = Params.getInt("Aa") & 4;
						AppLogger.debug(TAG, "Current device mode:" + status); // Check until normal mode is obtained again

					}

					// If the bit never becomes set, the finished event carries -1, while the
					// success ack sent above stands.
					if (status == 0x00) {
						result = -1; // Failure, no activation took place.
					}
					else {
						broadcastPairingStatus(144);
					}
				}
			}
			else {
				// Send failure ack to server if one is required
				if (!failureAck.equals("")) {
					ComProtocol p = ((ServerApplication) ServerApplication.getInstance())
							.getController().getCommandQueue();
					String stmp = p.buildStatusReport(failureAck,
							CompactNavFormat.formatInt(serverMessageId, 64));
					p.sendSms(stmp);
					AppLogger.debug(TAG, "Sent failure ack");
				}
			}

			// Procedure completed
			broadcastDiagFinished(result);
			AppLogger
					.debug(TAG, "DIAG PROCEDURE COMPLETED, exit code=" + result);
			instance = null;
		}
	}
}
