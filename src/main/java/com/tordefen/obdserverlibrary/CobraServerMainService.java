/*
 * Runs a sticky Android service whose own thread sets up four message FIFOs, their network
 * senders, an event listener and a broadcast receiver, then idles until `running` is cleared and
 * tears them down again. Broadcasts are queued on a one-thread executor. `processRecords`, a
 * blocking call, drains unsent LogRecords from the database, copies each decoded record into
 * Params and dispatches on its record type to trip handling, crash handling or protocol
 * transmissions. `startServices` must have run before the FIFOs, executor or `serverCommander`
 * field are used.
 */
package com.tordefen.obdserverlibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ComponentProvider;
import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.command.FullStatusReply;
import com.tordefen.obdlibrary.command.IndexRequest;
import com.tordefen.obdlibrary.command.Reply;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.crashevent.CrashEventInfo;
import com.tordefen.obdlibrary.crashevent.CrashEventRecorder;
import com.tordefen.obdlibrary.crashevent.EventSnapshot;
import com.tordefen.obdlibrary.event.EventDispatcher;
import com.tordefen.obdlibrary.event.EventListener;
import com.tordefen.obdlibrary.event.EventMessage;
import com.tordefen.obdlibrary.fifo.MessagesFifo;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.gps.GpsFix;
import com.tordefen.obdlibrary.gps.GpsManager;
import com.tordefen.obdlibrary.gps.LocationRecord;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.LogRecord;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.fifo.FifoDequeue;
import com.tordefen.obdserverlibrary.params.Params;
import com.tordefen.obdserverlibrary.fifo.FifoDequeueWifi;
import com.tordefen.obdserverlibrary.fifo.FifoDequeueWifiLimited;
import com.tordefen.obdserverlibrary.fifo.FifoDequeueWifiTimed;
import com.tordefen.obdserverlibrary.communication.server.AsyncTimerTask;
import com.tordefen.obdserverlibrary.communication.server.ComProtocol;
import com.tordefen.obdserverlibrary.communication.server.MessageDispatcher;
import com.tordefen.obdserverlibrary.communication.server.NetworkClient;
import com.tordefen.obdserverlibrary.communication.server.ServerCommand;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Main service for the server side invoked to read events and transmit them to
 * the server
 */
public class CobraServerMainService extends Service implements EventListener,
		Runnable {

	/**
	 * Static, so it is shared by every instance of the service. `onStartCommand` uses it to see
	 * whether a worker is already alive, and `onDestroy` uses it to wake and join that worker.
	 */
	private static Thread serverThread = null;
	/**
	 * Loop condition for `run()`. It is set before the thread starts and cleared in `onDestroy`.
	 */
	private boolean running = false;
	/**
	 * Single-thread executor built in `startServices`. It runs broadcast tasks one at a time in
	 * the order they were queued. It is null before start and after destroy.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Unbounded queue behind the executor, so queued broadcasts wait rather than being rejected.
	 */
	private BlockingQueue taskQueue;

	private ServiceEventReceiver eventReceiver;

	/**
	 * Network client shared by the dispatcher and by all four FIFO senders.
	 */
	private NetworkClient serverListener;
	private MessageDispatcher serverManager;

	private EventDispatcher eventManager;
	/**
	 * Each of the four FIFOs is created in `startServices` and handed both to
	 * `MessageDispatcher.configure` and to exactly one sender.
	 */
	private MessagesFifo smsFifo;
	private MessagesFifo tripFifo;
	private MessagesFifo systemFifo;
	private MessagesFifo crashFifo;

	/**
	 * Senders drain the FIFOs. Each is started in `startServices` and stopped in `stopServices`.
	 */
	private FifoDequeue smsSender;
	private FifoDequeueWifiLimited tripSender;
	private FifoDequeueWifiTimed pollScheduler;
	private FifoDequeueWifi crashSender;
	/**
	 * Present only while command polling is scheduled. `stopCommandTimer` cancels it and nulls it.
	 */
	private Timer commandTimer;
	/**
	 * Protocol object taken from the application controller in `startServices`. `onEvent` and
	 * `handleServerCommand` depend on it being set.
	 */
	ComProtocol serverCommander;
	private static boolean startedFlag = false;

	// used to keep track of how many total alerts has been processed
	public static int alertCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; returning null means clients can only start the service.
		AppLogger.debug("ServerMainService", "onBind() called");

		return null;
	}

	@Override
	public void onCreate() {
		AppLogger.debug("ServerMainService", "onCreate() called");

	}

	@Override
	public void onDestroy() {
		AppLogger.debug("ServerMainService", "onDestroy() called");

		// Polling is stopped first so no timer task runs against a service that is shutting down.
		stopCommandTimer();

		Toast.makeText(this, "Server Service killed", Toast.LENGTH_SHORT)
				.show();
		// Clearing running ends the loop in run() once its sleep is interrupted below.
		// stopServices() then runs on the server thread, before onDestroy returns.
		running = false;
		if (executor != null) {
			// `shutdownNow` interrupts a task that may be inside `processRecords`. The interrupted
			// sleep there ends the batch, leaving the undeleted records for the next run.
			executor.shutdownNow();
		}
		executor = null;
		if (serverThread != null) {
			// This wakes any thread waiting on the serverThread monitor, and the interrupt cuts
			// short its Thread.sleep.
			synchronized (serverThread) {
				serverThread.notifyAll();
			}
			// The join blocks the main thread until `stopServices` has finished on the worker. If
			// the worker is stuck in a call that ignores interrupts, `onDestroy` waits for it.
			serverThread.interrupt();
			try {
				serverThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		ServerApplication app = (ServerApplication) ServerApplication.getInstance();

		// Clears the controller's reference so nothing reaches this instance after destruction.
		app.getController().setService((CobraServerMainService) null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		AppLogger.debug("ServerMainService", "Server Service onStartCommand() called");

		ServerApplication app = (ServerApplication) ServerApplication.getInstance();
		// The controller gets this instance on every start command, even when the worker thread is
		// already running.
		app.getController().setService(
				this);

		// A new worker is started if none exists, the old one has died, or a previous destroy
		// cleared `running`. Repeated start commands while it runs do nothing further.
		if (serverThread == null || !serverThread.isAlive() || !running) {
			Toast.makeText(this, "Server Thread Started", Toast.LENGTH_SHORT)
					.show();
			serverThread = new Thread(this);
			// Priority is one below normal, keeping the background loop beneath UI work.
			serverThread.setPriority(Thread.NORM_PRIORITY - 1);
			running = true;
			serverThread.start();
		}

		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// the thread through this method.
		return Service.START_STICKY;
	}

	@Override
	public void run() {
		// Setup runs on the worker thread, not the main thread, so Params loading and receiver
		// registration do not block `onStartCommand`.
		startServices();
		long lastTime = SystemClock.elapsedRealtime();
		
		while (running) {
			try {
				// The catch below also swallows the InterruptedException raised by `onDestroy`.
				// The loop then rechecks `running`, sees false, and falls through to
				// `stopServices`.
				Thread.sleep(1000);
				long currentTime = SystemClock.elapsedRealtime();
				// every 10 minutes, just to let know we are still alive
				if (currentTime - lastTime > 600000) {
					lastTime = currentTime;
					AppLogger.debug("ServerMainService",
							"------- Server Service is alive at %s ---------- "
									, TimeUtils.getServerDate().toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopServices();

	}

	private void startServices() {

		AppLogger.debug("ServerMainService", "Server Main Service Starting");

		// Params must be initialized first, since the rest of setup and every record handler read
		// or write it.
		Params.initialize(this);

		// holds the Server Protocol processor
		ServerApplication app = (ServerApplication) ServerApplication.getInstance();

		// The same protocol object is reused by `onEvent`, `handleServerCommand` and the trip and
		// crash handlers.
		serverCommander = app.getController().getCommandQueue();

		serverListener = new NetworkClient(this);

		// All four FIFOs are built before the dispatcher is configured with them, because
		// `configure` takes them as arguments.
		tripFifo = new MessagesFifo(this, "TripFifo", 2);
		smsFifo = new MessagesFifo(this, "SmsFifo", 2);
		systemFifo = new MessagesFifo(this, "SystemFifo", 2);
		crashFifo = new MessagesFifo(this, "CrashFifo", 2);

		// EVENT LISTENER
		// Attach to the EventDispatcher
		eventManager = EventDispatcher.getInstance();
		// The listener is removed before it is added, so starting the service again leaves it
		// registered only once.
		eventManager.start();
		eventManager.removeListener(this);
		// attach listener to all events
		eventManager.addListener(this, -1);

		// FIFO SENDER
		// Attach to the ServerDispatcher
		serverManager = MessageDispatcher.getInstance();
		// The dispatcher receives the network client and all four FIFOs in a fixed order: SMS,
		// trip, system, crash.
		serverManager.configure(serverListener, smsFifo, tripFifo,
				systemFifo, crashFifo);
		serverManager.start();

		// Fifo queue sender for SMSes
		smsSender = new FifoDequeue(serverListener, smsFifo);
		smsSender.start();

		tripSender = new FifoDequeueWifiLimited(serverListener, tripFifo);
		tripSender.start();

		// The five timing arguments evaluate to 10000, 600000, 300000, 1200000 and 3600000.
		pollScheduler = new FifoDequeueWifiTimed(serverListener, systemFifo,
				10 * 1000, 10 * 60 * 1000, 300 * 1000, 20 * 60 * 1000,
				60 * 60 * 1000);
		pollScheduler.start();

		crashSender = new FifoDequeueWifi(serverListener, crashFifo);
		crashSender.start();

		// The core and maximum sizes are both 1 with an unbounded queue, so the pool never grows
		// past one thread and broadcast work is strictly serialized.
		taskQueue = new LinkedBlockingQueue();
		// a single worker thread processes the queued tasks
		executor = new ThreadPoolExecutor(1 /* core pool size */, 1 /*
																	 * maximum pool size
																	 */, 300 /*
																			 * keep alive time
																			 */,
				TimeUnit.SECONDS, taskQueue);

		// prepare event receiver for the library broadcasts
		eventReceiver = new ServiceEventReceiver(this);

		// The filter includes the crash and crash-picture actions this service itself broadcasts,
		// so its own receiver also gets those intents.
		IntentFilter filter = new IntentFilter(
				"com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED");
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_STARTED");
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_UPDATED");
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_ENDED");
		filter.addAction("com.tordefen.obdlibrary.ACTION_CRASH_EVENT");
		filter.addAction("com.tordefen.obdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
		filter.addAction("com.tordefen.obd.wakeup_message_received");
		filter.addAction("com.tordefen.obdlibrary.ACTION_SYNC_EVENT");
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_GETRECORD_EVENT");
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED");
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(eventReceiver, filter);

		AppLogger.debug("ServerMainService", "Event Receiver registered: "
				+ eventReceiver);
		AppLogger.debug("ServerMainService",
				"Transmit mas event on service start");
		// An event is sent on every service start. The automatic alert counter is then reset, so
		// the limit of 10 in `processRecords` applies per service run.
		serverCommander.transmitEvent(6);
		// reset the automatic alert counter to zero
		this.alertCount = 0;
		// Heartbeat scheduling depends on `serverCommander`, which was assigned earlier in this
		// method.
		serverCommander.scheduleHeartBeat(false);

		AppLogger.debug(
				"ServerMainService",
				"Http Host:"
						+ Params.getString("gT"));

	}

	private void stopServices() {
		AppLogger.info("ServerMainService", "---------- Server Main Service Stopping ----------");

		// Stop Services
		serverManager.stop();
		smsSender.stop();
		tripSender.stop();
		pollScheduler.stop();
		crashSender.stop();

		// Remove Listeners
		eventManager.removeListener(this);
		eventManager.stop();

		// The receiver is nulled after unregistering, so a second call skips this block. Errors
		// during unregistering are logged rather than aborting shutdown.
		if (eventReceiver != null) {
			try {
				AppLogger.debug("ServerMainService", "Unregistering receiver");
				unregisterReceiver(eventReceiver);
				AppLogger.debug("ServerMainService", "Unregistered receiver");
			} catch (Throwable th) {
				AppLogger.errorWithCause("ServerMainService",
						th, "Error while unregistering receiver");
			}
			eventReceiver = null;
		}

		stopCommandTimer();

		AppLogger.debug("ServerMainService", "---------- Server Main Service Thread stopped ----------");
	}

	/**
	 * 
	 * Schedules the task that polls server commands at a fixed rate
	 */
	public void startCommandTimer() {
		// Any existing timer is cancelled first, so repeated calls keep only one polling schedule.
		stopCommandTimer(); // Just to be safe!

		ServerAppInterface application = (ServerAppInterface) getApplication();

		// Settings are reloaded before the interval is read, so the new schedule uses current
		// values.
		application.getController().reloadPollingSettings();

		long polling = application.getController().getPollingInterval();
		// Intervals of 10 seconds or less are raised to 10. For example, a configured 5 becomes a
		// 10000 ms period, with the first run 30 s after scheduling.
		if (polling <= 10) {
			polling = 10;
		}
		commandTimer = new Timer("ServerCommandsTimer");
		commandTimer.scheduleAtFixedRate(
				AsyncTimerTask.renewInstance(true), 30000,
				1000L * polling);

		AppLogger.debug("ServerMainService", "Server commands polling timer scheduled at "
				+ polling + " seconds interval");
	}

	/**
	 * 
	 * Blocking call used to process the stored records that were not sent yet.
	 * 
	 * @param startRecordIndex
	 *            id of the record that triggered the processing, only logged.
	 */
	public void processRecords(long startRecordIndex) {

		// A local `serverCommander` is used here instead of the field, so this method also works
		// when called before `startServices` has set the field.
		ServerApplication app = (ServerApplication) ServerApplication.getInstance();

		ComProtocol serverCommander = app.getController().getCommandQueue();

		AppLogger.debug("CobraServerMainService", "----- ProcessRecordService ----- started with recordId:" + startRecordIndex);

		try {

			// load the records not sent yet, oldest first
			List<LogRecord> records = new Select().from(LogRecord.class)
					.where("sent = ?", false).orderBy("Id ASC").execute();

			// An empty result only logs. Nothing is sent or deleted.
			if (records == null || records.size() == 0) {
				AppLogger.debug("CobraServerMainService", "Found 0 records to be sent");

			} else {
				// loop across the records
				int recordCount = records.size();
				int currentCount = 0;

				AppLogger.debug("CobraServerMainService", "Found " + recordCount
						+ " records to be sent");

				// Each record is deleted after handling, whether or not its handler succeeded. A
				// record is left in the table only when the interrupted sleep aborts the loop.
				for (int i = 0; i < recordCount; i++) {

					LogRecord currentRecord = records.get(i);
					currentCount++;
					// get record type
					int currentRecordType = currentRecord.getRecordType();
					int currentRecordIndex = currentRecord.getRecordIndex();

					AppLogger.debug("CobraServerMainService", "Process record ("
							+ currentCount + "/" + recordCount + ") with id: "
							+ currentRecord.getId() + ", type:"
							+ currentRecordType + ", index:"
							+ currentRecordIndex);

					// Fields are filled before the switch so every handler below sees this
					// record's values, not the previous record's. With the 100 ms pause, 50
					// records take at least 5 s. A record that fails is logged and deleted.
					try {
					fillRecordFields(currentRecord);

					// delay processing by 100 milliseconds
					Thread.sleep(100);

					switch (currentRecordType) {

					// CPN alert
					case 5:
						// The counter is static and counts every type 5 record since service
						// start, including ignored ones. For example, the 11th and later alerts
						// are logged and deleted without crash handling.
						alertCount++;
						if (alertCount > 10) {
							AppLogger.debug("ServerMainService", "Ignoring CPN alert because processed count is "
									+ alertCount + " alerts");
						} else {
							AppLogger.debug("ServerMainservice", "Processing CPN alert n."
									+ alertCount);
							// Crash handling blocks for the dongle exchange and the wait until 35
							// s after the crash, so every later record in the batch waits too.
							handleCrashRecord(currentRecord);

						}

						break;

					case 3:
						AppLogger.debug("CobraOBD", "Ini event received");
						serverCommander
								.transmitEvent(0);
						break;

					// trip records
					case 0:
					case 1:
					case 2:
						// Types 0, 1 and 2 share one handler. The handler tells start, update and
						// end apart by the record type itself.
						processTripRecord(currentRecord);
						break;

					case 4:
						AppLogger.debug("CobraOBD", "Unpowered event received");
						serverCommander
								.transmitAlert(0);
						break;

					case 9:

						serverCommander.transmitEvent(7);
						break;

					default:
						AppLogger.error("CobraServerMainService", "Unknown record type:"
								+ currentRecordType);
						break;
					}
					} catch (InterruptedException e) {
						// InterruptedException is rethrown to the outer catch so the whole batch
						// stops. Other exceptions only skip the current record's handling.
						throw e;
					} catch (Exception e) {
						AppLogger.errorWithCause("CobraServerMainService", e, "Error processing record " + currentRecord.getId());
					}

					// delete current record
					currentRecord.delete();

				}

			}

		} catch (Exception e) {
			// An interrupted sleep ends the whole batch. The record and all later ones are not
			// deleted, so the next call loads them again.
			AppLogger.errorWithCause("CobraServerMainService", e, "Error processing records");
		}
		AppLogger.debug("CobraServerMainService", "----- ProcessRecordService ended -----");

	}

	/**
	 * 
	 * Queues the received broadcast for processing on the executor.
	 * 
	 * @param context
	 * @param intent
	 */
	public void queueBroadcastWork(Context context, Intent intent) {

		// The executor field is set only between `startServices` and `onDestroy`, so this must be
		// called while the service runs.
		ServerEventTask task = new ServerEventTask(	this, intent);
		executor.execute(task);

		// Instrumentation
		AppLogger.debug("CobraServerMainService", "Added work to executor, task done="
				+ executor.getCompletedTaskCount() + "/"
				+ executor.getTaskCount());

	}

	/**
	 * 
	 * Stores the polling result into the parameters
	 * 
	 * @param result
	 */
	public void storePollingResult(DeviceInfoReply result) {

		// The reply's values are copied into Params keys one by one. A single commit at the end
		// saves them together.
		Params.setInteger("AO", result.getWriteIndex());
		Params.setInteger("AP", result.getReadIndex());
		Params.setInteger("AQ", result.getTripId());
		Params.setInteger("AR", result.getWord11());
		Params.setInteger("AS", result.getWord13());
		Params.setInteger("AT", result.getByte15());
		Params.setInteger("AU", result.getOdometer());
		Params.setInteger("AV", result.getSpeed());
		// Integer division: a raw value of 259 is stored as 12.
		Params.setInteger("AW", result.getWord21() / 20);
		Params.putString("AX", result.getVin());
		Params.setInteger("Aa", result.getFlags());
		Params.setInteger("Ac", result.getDeviceStatus().getRpm());
		Params.setInteger("Ad", result.getDeviceStatus().getSpeedKmh());
		Params.setInteger("Ae", result.getDeviceStatus().getVoltageRaw());
		Params.setInteger("Af", result.getDeviceStatus().getCoolantRaw());
		Params.setInteger("Ag", result.getDeviceStatus().getIntakeRaw());
		Params.setInteger("Ah", result.getDeviceStatus().getThrottlePos());
		Params.setInteger("Ai", result.getDeviceStatus().getFuelLevel());
		Params.setInteger("Aj", result.getDeviceStatus().getFaultCount());

		// store the polling time
		Params.putString("AN", TimeUtils.formatUtcNow("ddMMyyHHmmss"));

		Params.commit();

		AppLogger.debug("CobraServerMainService", "Processed polling result");

	}

	public void broadcastCrashPicture(EventSnapshot pic) {

		// The picture object is carried as an extra. This action is also in the service's own
		// receiver filter.
		Intent intent = new Intent("com.tordefen.obdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
		intent.putExtra("EXTRA_CRASHPICTURE", pic);
		sendBroadcast(intent);

	}

	// -----------------------------------------------------------
	// Callback from EventManager
	// -----------------------------------------------------------
	@Override
	public void onEvent(EventMessage message) {

		// Only type 1 triggers work, passing the description to the protocol as an incoming SMS.
		// Every other known type is only logged.
		switch (message.getType()) {
		case 1:
			AppLogger.info("ServerMainService", "\ufffd SMSIN Event: " + message.getDescription());
			serverCommander.processIncomingSms(message
					.getDescription());
			break;
		case 2:
			AppLogger.info("ServerMainService", "\ufffd OBD_CONNECTED Event");
			break;
		case 4:
			AppLogger.info("ServerMainService", "\ufffd OBD_DISCONNECTED Event");
			break;
		case 32:
			AppLogger.info("ServerMainService", "\ufffd TEST Event");
			break;
		case 8:
			AppLogger.info("ServerMainService", "\ufffd FRESH_NAV Event: "
					+ message.getDescription());

			break;
		case 16:
			AppLogger.info("ServerMainService", "\ufffd PARAM_CHANGED Event");
			break;
		case 64:
			AppLogger.info("ServerMainService", "\ufffd SET_FROM_SERVER Event");
			break;
		case 256:
			AppLogger.info("ServerMainService", "\ufffd FIFO_PUSH Event");
			break;
		case 128:
			AppLogger.info("ServerMainService", "\ufffd CRASH_NOTIFIED Event");
			break;
		case 512:
			AppLogger.info("ServerMainService", "\ufffd KEY_ON Event");
			break;
		case 1024:
			AppLogger.info("ServerMainService", "\ufffd KEY_OFF Event");
		default:
			break;
		}

	}

	/**
	 * 
	 * Utility to fill record fields with data from record
	 * 
	 * @param currentRecord
	 * @throws ObdException
	 */
	public void fillRecordFields(LogRecord currentRecord) throws ObdException {
		// The record bytes are decoded and cast to `FullStatusReply`. A decode failure or a
		// different reply type throws, and `processRecords` logs it and skips the record.
		FullStatusReply snapshot = (FullStatusReply) Reply
				.fromBytes(currentRecord.getData());

		Params.setInteger("Am", snapshot.getRecordIndex());
		Params.setInteger("Al", snapshot.getLayout());

		// first clear any field that can remain from older events
		Params.putString("An", "");
		Params.putString("Ao", "");
		Params.putString("Ap", "");
		Params.putString("Aq", "");
		Params.putString("Ar", "");
		Params.putString("As", "");
		Params.putString("At", "");
		Params.putString("Au", "");
		Params.putString("Av", "");
		Params.putString("Aw", "");
		Params.putString("Ax", "");
		Params.putString("Ay", "");
		Params.putString("Az", "");
		Params.putString("A0", "");
		Params.putString("A1", "");
		Params.putString("A2", "");
		Params.putString("A3", "");
		Params.putString("A4", "");
		Params.putString("A5", "");
		Params.putString("A6", "");
		Params.putString("A7", "");
		Params.putString("A8", "");
		Params.putString("A9", "");
		Params.putString("A*", "");
		Params.putString("BA", "");
		Params.putString("A-", "");
		Params.putString("Ak", "");

		// then fill fields if the corresponding bit is set
		if (snapshot.hasBit1()) {
			// Each present field is written in the compact base used by `CompactNavFormat`. Most
			// use base 64; the trip id and index in trip use base 16.
			Params.putString("An", CompactNavFormat.formatInt(snapshot.getRecordType(), 64));
		}

		if (snapshot.hasBit2()) {
			Params.putString("Ao", CompactNavFormat.formatLong(snapshot.getTimestamp(), 64));
		}

		if (snapshot.hasBit4()) {
			Params.putString("Ap", CompactNavFormat.formatInt(snapshot.getObdStatus(), 64));
		}

		if (snapshot.hasBit8()) {
			Params.putString("Aq", CompactNavFormat.formatInt(snapshot.getByte9(), 64));
		}

		if (snapshot.hasBit16()) {
			Params.putString("Ar", CompactNavFormat.formatInt(snapshot.getInt24At10(), 64));
		}

		if (snapshot.hasBit32()) {
			Params.putString("As", CompactNavFormat.formatInt(snapshot.getTripId(), 16));
		}

		if (snapshot.hasBit64()) {
			Params.putString("At", CompactNavFormat.formatInt(snapshot.getIndexInTrip(), 16));
		}

		if (snapshot.hasBit128()) {
			// converted to miles
			Params.putString("Au", CompactNavFormat.formatInt(Math.round(snapshot.getMaxSpeed() / 1.61f), 64));
		}

		if (snapshot.hasBit256()) {
			Params.putString("Av", CompactNavFormat.formatInt(snapshot.getCrashIndex(), 64));
		}

		if (snapshot.hasBit512()) {
			// converted to miles
			Params.putString("Aw", CompactNavFormat.formatInt(Math.round(snapshot.getMaxSpeedDelta() / 1.61f), 64));
		}
		if (snapshot.hasBit1024()) {
			Params.putString("Ax", CompactNavFormat.formatInt(snapshot.getIdleTime(), 64));
		}

		if (snapshot.hasBit2048()) {
			Params.putString("Ay", CompactNavFormat.formatInt(snapshot.getAccTime(), 64));
		}
		if (snapshot.hasBit4096()) {
			Params.putString("Az", CompactNavFormat.formatInt(snapshot.getAccDistance(), 64));
		}

		if (snapshot.hasBit8192()) {
			Params.putString("A0", CompactNavFormat.encodeBytes(snapshot.getGpsData()));
		}

		if (snapshot.hasBit16384()) {
			int accuracy;

			// Only the low 16 bits are kept. A word read back as -1 is stored as 65535.
			accuracy = snapshot.getWord47() & 0x0000FFFF;
			Params.putString("A1", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord49() & 0x0000FFFF;
			Params.putString("A2", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord51() & 0x0000FFFF;
			Params.putString("A3", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord53() & 0x0000FFFF;
			Params.putString("A4", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord55() & 0x0000FFFF;
			Params.putString("A5", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord57() & 0x0000FFFF;
			Params.putString("A6", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord59() & 0x0000FFFF;
			Params.putString("A7", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord61() & 0x0000FFFF;
			Params.putString("A8", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord63() & 0x0000FFFF;
			Params.putString("A9", CompactNavFormat.formatInt(accuracy, 64));
			accuracy = snapshot.getWord65() & 0x0000FFFF;
			Params.putString("A*", CompactNavFormat.formatInt(accuracy, 64));

		}

		if (snapshot.hasBit32768()) {
			Params.putString("A-", CompactNavFormat.formatLong(snapshot.getUcTimestamp(), 64));
		}

		// stamp the record with the current time
		if (snapshot.hasBit2()) {
			Params.putString("Ak", TimeUtils.formatUtcNow("ddMMyyHHmmss"));
		}

		if (snapshot.hasBit65536()) {
			// disconnection counter
			Params.putString("BA", CompactNavFormat.formatInt(snapshot.getDisconnectCounter(), 64));
		}

		AppLogger.debug("ProcessRecordsService", "Record timestamp:"
				+ snapshot.getTimestamp()
				+ " -> "
				+ Params.getString("Ao")
				+ " -> "
				+ CompactNavFormat.parseCompactLongMasked(Params.getString("Ao")));

		// A computed parameter is resolved after all fields are written, so it sees this record's
		// values. The commit then saves the lot.
		Params.resolveComputed("BI");
		Params.commit();

	}

	public void handleServerCommand(ServerCommand serverCommand) {
		// Incoming server data is forwarded unchanged to the protocol object set in
		// `startServices`.
		serverCommander.processIncomingServerMessage(serverCommand.getData());

	}

	public void stopCommandTimer() {
		// Nothing happens when no timer is scheduled, so this can be called repeatedly. For
		// example, `onDestroy` and `stopServices` both call it.
		if (this.commandTimer != null) {
			this.commandTimer.cancel();
			this.commandTimer = null;
			try {
				// The shared timer task and its executor are cancelled as well, so a run already
				// handed off does not keep going. Any failure here is logged and does not stop the
				// cleanup.
				AsyncTimerTask.getInstance().cancel();
				AsyncTimerTask.getInstance().shutdownExecutor();
			} catch (Throwable th) {
				AppLogger.errorWithCause("ServerMainService", th, "ERROR CANCELING TIMER TASK");
			}
			AppLogger.debug("ServerMainService", "Server commands polling timer stopped");
		}
	}

	public void processTripRecord(LogRecord currentRecord) throws ObdException {
		// The record is decoded again here rather than reusing the result from `fillRecordFields`,
		// which only wrote Params.
		FullStatusReply snapshot = (FullStatusReply) Reply.fromBytes(currentRecord.getData());

		int snapshotType = currentRecord.getRecordType();
		AppLogger.debug("ProcessRecordService", "trip record data: max speed:"
				+ snapshot.getMaxSpeed());
		AppLogger.debug("ProcessRecordService", "trip record data:"
				+ TimeUtils.toHexString(snapshot.getRawPayload()));

		AppLogger.debug("ProcessRecordService", "Record timestamp:"
				+ snapshot.getTimestamp() + ", uc_timestamp:"
				+ snapshot.getUcTimestamp() + ", timestamp date="
				+ TimeUtils.ticksToDate(snapshot.getTimestamp())
				+ ", UC time date:"
				+ TimeUtils.ticksToDate(snapshot.getUcTimestamp()));

		GpsManager gpsMan = GpsManager.getInstance();

		AppComponent component = ((ComponentProvider) getApplication()).getComponent();

		// on a trip start record reset the trip fields and enable GPS updates
		if (snapshotType == 0) {

			Params.putString("At", CompactNavFormat.formatInt(snapshot.getIndexInTrip(), 16));
			Params.putString("Az", CompactNavFormat.formatInt(snapshot.getInt24At10(), 64));
			Params.putString("Ax", CompactNavFormat.formatInt(0, 64));
			Params.putString("Au", CompactNavFormat.formatInt(0, 64));
			Params.putString("Aw", CompactNavFormat.formatInt(0, 64));
			Params.setInteger("YE", 0);
			Params.setInteger("YD", 0);
			Params.putString("A*", CompactNavFormat.formatInt(0, 64));
			Params.putString("A9", CompactNavFormat.formatInt(0, 64));
			Params.putString("A8", CompactNavFormat.formatInt(0, 64));
			Params.putString("A7", CompactNavFormat.formatInt(0, 64));
			Params.putString("A6", CompactNavFormat.formatInt(0, 64));
			Params.putString("A5", CompactNavFormat.formatInt(0, 64));
			Params.putString("A4", CompactNavFormat.formatInt(0, 64));
			Params.putString("A3", CompactNavFormat.formatInt(0, 64));
			Params.putString("A2", CompactNavFormat.formatInt(0, 64));
			Params.putString("A1", CompactNavFormat.formatInt(0, 64));
			Params.commit();

			// Location updates are requested only if none are active, at a 1000 ms interval with a
			// 0 distance filter.
			if (gpsMan.isUpdatesRequested() == false) {
				// collect gps once per second
				gpsMan.startLocationUpdates(1000, 0.0f);
			}

		}

		// create trip event
		TripEvent tripEvent = new TripEvent();
		// The trip event takes its values from the snapshot. Its event type string (D, A or t)
		// drives the trip handling and the event code below.
		tripEvent.setFromSnapshot(snapshot);

		AppLogger.debug("ProcessRecordService", "trip event details=type "
				+ tripEvent.getEventType() + ", trip id: "
				+ tripEvent.getTripId() + ", record index "
				+ tripEvent.getRecordIndex() + ", accumulated distance: "
				+ tripEvent.getAccDistance() + ", accumulated time: "
				+ tripEvent.getAccTime());
		AppLogger.debug("ProcessRecordService", "trip event speed:"
				+ tripEvent.getMaxSpeed() + ", utc is valid:"
				+ snapshot.hasBit2());

		AppLogger.debug("ProcessRecordService",
				"disconnection counter:" + snapshot.getDisconnectCounter() + " "
						+ snapshot.hasBit65536());

		// gps data read from the record, used when no recorded position is
		// available
		GpsFix gps = new GpsFix(snapshot.getGpsData());

		AppLogger.debug("ProcessRecordService", "nav data returned:" + gps
				+ ", is nav data valid:" + snapshot.hasBit8192());

		// look for the Gps location recorded for the record time
		LocationRecord current = gpsMan
				.findLocationBefore(TimeUtils.ticksToDate(snapshot.getTimestamp() & 0xFFFFFFFFL)	.getTime());

		if (current != null) {

			// At a trip start the sample counts are reset before the fix is attached; at a trip
			// end (type 2) they are reset after it. An update (type 1) resets only the window
			// counts.
			if (snapshotType == 0) {
				gpsMan.resetSampleCounts();
			}

			AppLogger.debug("ProcessRecordService", "GPS timeDelta:"
					+ Math.abs(snapshot.getTimestamp()
							- TimeUtils.millisToTicks(current.location.getTime()))
					+ ", valid:"
					+ gpsMan.hasRecentFix()
					+ ", precision: "
					+ current.goodPercent
					+ ", numSat:"
					+ current.satellites);

			AppLogger.debug("ProcessRecordService", "APPEND GPS Value ("
					+ current.location.getAccuracy() + "):"
					+ current.location.getLatitude() + ", "
					+ current.location.getLongitude());

			tripEvent.setGpsLocation(current.location, current.satellites,
					gpsMan.getGoodFixPercent(),
					gpsMan.getWindowGoodPercent());
			
			if (snapshotType == 2) {
				gpsMan.resetSampleCounts();
			} else if (snapshotType == 1) {
				gpsMan.resetWindowCounts();
			}
			
		} else {
			// With no stored location, the event falls back to the GPS bytes carried in the
			// record.
			tripEvent.setGpsFix(gps);
			AppLogger.debug(
					"ProcessRecordService",
					"No valid GPS position found for record timestamp, filling with record gps data:"
							+ gps);
		}

		AppLogger.debug("ProcessRecordService", "trip event gps fix time:"
				+ tripEvent.getGpsFixTime() + ", "
				+ new Date(tripEvent.getGpsFixTime()));

		// Fill the Trip record associated with the Event
		if ("D".equals(tripEvent.getEventType())) {

			// create a trip record
			Trip record = new Trip();
			record.setTripId(tripEvent.getTripId());
			record.setStartLatitude(tripEvent.getGpsLatitude());
			record.setStartLongitude(tripEvent.getGpsLongitude());
			record.setStartTime(new Date(tripEvent.getTripTimestamp()));
			record.save();

			// set the current trip
			component.setCurrentTrip(record);

			AppLogger.debug("ProcessRecordService", "Created new Trip record");

		} else if ("A".equals(tripEvent.getEventType())) {

			Trip currentTrip = component.getCurrentTrip();
			Trip trip;

			// An A event uses the current trip when its id matches; otherwise it tries the
			// database. If neither has it, only an error is logged.
			if (currentTrip != null && currentTrip.getTripId() == tripEvent.getTripId()) {

				// the current trip ends here
				trip = currentTrip;

				AppLogger.debug("ProcessRecordService", "Current trip ended");
			} else {

				trip = component.loadTrip(tripEvent.getTripId(), 0L, false);

				AppLogger.debug("ProcessRecordService", "Trip record reloaded from db:"
						+ trip);
			}
			if (trip != null) {

				// fill Trip Data
				trip.setAvgSpeed(tripEvent.getAccTime() == 0 ? 0
						: (tripEvent.getAccDistance() * 360) / tripEvent.getAccTime());
				trip.setEndLatitude(tripEvent.getGpsLatitude());
				trip.setEndLongitude(tripEvent.getGpsLongitude());
				trip.setEndTime(new Date(tripEvent.getTripTimestamp()));
				trip.setMaxSpeed(tripEvent.getMaxSpeed());
				trip.setTotalDistance(tripEvent.getAccDistance());
				trip.setTotalTime(tripEvent.getAccTime());
				trip.save();
				
			} else {
				AppLogger.error("ProcessRecordService",
						"Trip record not found on arrival event with id:"
								+ tripEvent.getTripId() + ", start time:"
								+ tripEvent.getTripStartTime());
			}

		} else if ("t".equals(tripEvent.getEventType())) {

			// look for current trip, if not found reload it from the db or
			// construct a partial trip
			Trip trip = component.getCurrentTrip();

			// A t event with no matching current trip reloads it, or rebuilds a partial trip from
			// this event's position and timestamp, so later updates have a record to add to.
			if (trip == null || trip.getTripId() != tripEvent.getTripId()) {

				trip = component.loadTrip(
						tripEvent.getTripId(), 0L, false);

				AppLogger.debug("ProcessRecordService", "Trip record reloaded from db:"
						+ trip);

				if (trip != null) {
					component.setCurrentTrip(trip);
				} else {
					// create a trip record
					trip = new Trip();
					trip.setTripId(tripEvent.getTripId());
					trip.setStartLatitude(tripEvent.getGpsLatitude());
					trip.setStartLongitude(tripEvent.getGpsLongitude());
					trip.setStartTime(new Date(tripEvent.getTripTimestamp()));
					trip.save();

					// set the current trip
					component.setCurrentTrip(trip);

					AppLogger.debug("ProcessRecordService",	"Partial trip recreated");
				}

			}

			if (trip != null) {
				// fill Trip Data
				trip.setAvgSpeed(tripEvent.getAccTime() == 0 ? 0
						: (tripEvent.getAccDistance() * 360) / tripEvent.getAccTime());
				trip.setMaxSpeed(tripEvent.getMaxSpeed());
				trip.setTotalDistance(tripEvent.getAccDistance());
				trip.setTotalTime(tripEvent.getAccTime());
				trip.save();

				AppLogger.debug("ProcessRecordService",	"Updated Trip record with event data");

			}
		}
		AppLogger.debug("ProcessRecordService", "Trip event saved with result:"
				+ tripEvent.save());

		// attach the trip event to the current trip
		Trip trip = component.getCurrentTrip();
		if (trip != null) {
			trip.addEvent(tripEvent);
			AppLogger.debug("ProcessRecordService", "trip event added to trip record");
		}
		component.broadcastTripEvent(tripEvent);

		AppLogger.debug("CobraOBD", "TripEventReceived:" + tripEvent.getTripId()
				+ "-" + tripEvent.getEventType() + ", pos:"
				+ tripEvent.getGpsLatitude() + "," + tripEvent.getGpsLongitude()
				+ ", sat:" + tripEvent.getGpsSatCount() + ", acc:"
				+ tripEvent.getGpsAccuracy() + ", max speed:"
				+ tripEvent.getMaxSpeed() + ", gpsSpeed:"
				+ tripEvent.getGpsSpeed());

		// The event code is 1 for D, 2 for A and 3 for t. Any other type transmits 0.
		int eventCode = 0;
		if ("D".equals(tripEvent.getEventType())) {
			eventCode = 1;
		} else if ("t".equals(tripEvent.getEventType())) {
			eventCode = 3;
		} else if ("A".equals(tripEvent.getEventType())) {
			eventCode = 2;
		}

		// build the compact navigation text for the event
		String nowNav = "";
		ServerAppInterface application = (ServerAppInterface) getApplication();
		// The controller is refreshed before the sentence is built, and the trip totals are
		// written to Params first so the sentence and transmission use this event's values.
		application.getController().refresh();

		Params.putString("Az", CompactNavFormat.formatInt(tripEvent.getAccDistance(), 64));
		Params.putString("Ax", CompactNavFormat.formatInt(tripEvent.getIdleTime(), 64));
		// Max speed is expressed as miles
		Params.putString("Au", CompactNavFormat.formatInt(Math.round(tripEvent.getMaxSpeed() / 1.61f), 64));
		Params.putString("Aw", CompactNavFormat.formatInt(Math.round(tripEvent.getMaxSpeedDelta() / 1.61f), 64));

		Params.setInteger("YD", (int) tripEvent.getGpsTripAccuracy());
		Params.setInteger("YE", (int) tripEvent.getGpsTripAccuracyDelta());

		// The built sentence is stored and committed before transmission, so the transmitted event
		// can read it from Params.
		nowNav = application.getController().buildGpsSentence(tripEvent);
		Params.putString("BP", nowNav);
		Params.commit();

		AppLogger.debug("ServerMainService", "internalGPSNav calculated=" + nowNav);

		((ServerApplication) ServerApplication.getInstance()).getController().getCommandQueue().transmitEvent(eventCode);

	}

	/**
	 * The FIFO getters return null until `startServices` has created the FIFOs.
	 */
	public MessagesFifo getTripFifo() {
		return tripFifo;
	}

	/**
	 * 
	 * Handler for crash events received from dongle
	 * 
	 * @param currentRecord
	 * @throws ObdException
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void handleCrashRecord(LogRecord currentRecord)
			throws ObdException, IOException, InterruptedException {
		FullStatusReply snapshot = (FullStatusReply) Reply
				.fromBytes(currentRecord.getData());

		int snapshotType = currentRecord.getRecordType();

		GpsManager gpsMan = GpsManager.getInstance();

		AppComponent component = ((ComponentProvider) getApplication()).getComponent();
		Dongle dongle = component.getDongle();		
		
		final byte ENA = (byte) 0x01;
		// Crash handling runs only when bit 0 of the OBD status is set. Otherwise the record is
		// only logged and then deleted by the caller.
		if ((snapshot.getObdStatus() & ENA) > 0) {

			// The flag is set for the whole crash sequence, and the finally block clears it even
			// when the dongle exchange throws.
			ObdApplication.getInstance().getComponent().setCrashProcessing(true);
			try {

			AppLogger.debug("ProcessRecordsService", "Requesting ER record info");

			Params.setInteger("BS", 0);

			IndexRequest command = new IndexRequest(
					snapshot.getCrashIndex());

			AppLogger.debug(
							"ProcessRecordsService",
							"GetEventInfoCommand:\n" 
							+ TimeUtils.toHexString(command.buildRequest()));
			// The index request is sent with the arguments 2000 ms and 3. Its reply bytes feed the
			// crash info parse below.
			byte[] reply = dongle.sendCommand(
					command.buildRequest(),
					2000L,
					3);

			AppLogger.debug("ProcessRecordsService", "GetEventInforeply:\n"
					+ TimeUtils.toHexString(reply));

			AppLogger.debug("ProcessRecordsService", "ER record info received, fill crash info");

			CrashEventRecorder recorder = new CrashEventRecorder(snapshot);
			// The crash data key is reset to its defaults before the new crash info is stored.
			Params.reloadDefaults("BC", false, false, true);
			CrashEventInfo info = recorder.getCrashEventInfo(snapshot.getCrashIndex(), reply);

			// The angles are zero-padded to three digits and the status is written as two hex
			// digits. For example, 5, 120, 7 and status 10 give "005:120:007:0A:" followed by the
			// UTC time.
			Params.putString("BV",
					String.format("%03d:%03d:%03d:%02X:%s", info.phi, info.theta, info.psi, info.snapshotStatus, TimeUtils.formatUtcNow("ddMMyyHHmmss")));
			Params.putString("BC", CompactNavFormat.encodeBytes(info.snapshotData));
			Params.commit();

			// send intent to notify that a crash just happened
			sendCrashBroadcast();

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new CrashStartToast(this));

			long crashT0 = recorder.getCrashT0Time();
			int crashEventIndex = snapshot.getCrashIndex();
			
			AppLogger.debug("ProcessRecordsService", "Getting crash picture");
			
			EventSnapshot ecp = recorder.getCrashEventSnapshot(dongle, crashEventIndex);
			
			AppLogger.debug(
					"ProcessRecordsService",
					"Crash picture result:"
							+ ecp.status);
			AppLogger.debug(
					"ProcessRecordsService",
					"DownloadErrorCode:"
							+ ecp.failureCode);

			// The picture data is stored whatever the download status is. The computed value is
			// only logged when the status is 0.
			Params.putString("BB", CompactNavFormat.encodeBytes(ecp.snapshotData));
			Params.commit();

			if (ecp.status == 0) {
				AppLogger.debug(
						"ProcessRecordsService",
						"Computed crash picture:"
								+ Params.getString("BB"));
			}

			// wait until 35 seconds after the crash time before taking the
			// GPS picture, or 2 seconds if that time has already passed
			long finishTime = crashT0 + 35000;
			long serverTime = TimeUtils.getServerDate().getTime();
			long delay = 2000;
			// The delay is the time until 35 s after the crash, read again from the clock and
			// clamped at 0. For example, 10 s after the crash it is 25000 ms; if the mark has
			// already passed it stays 2000 ms.
			if (serverTime < finishTime) {
				delay = finishTime - TimeUtils.getServerDate().getTime();
				delay = delay < 0 ? 0 : delay;
			}

			AppLogger.debug("ProcessRecordsService", "crashT0:" + new Date(crashT0)
					+ ", current Time:" + new Date() + ", delay:" + delay);

			if (delay > 0) {
				AppLogger.debug("ProcessRecordsService", "Waiting " + delay
						+ "ms before taking GPS picture");
				// An interrupt here is only printed, so the GPS picture is still taken, just
				// earlier.
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

            AppLogger.debug("ProcessRecordsService", "Getting GPS crash picture");
			String gpsPicture = recorder.addGpsToPicture("");
			ecp.message = gpsPicture;
			AppLogger.debug("ProcessRecordsService", "Gps picture:"
					+ gpsPicture);
			// store the picture to the parameters package
			Params.putString("BR", gpsPicture);
			Params.commit();

			// The picture is broadcast after it has been stored in Params. The done toast follows
			// on the main looper.
			broadcastCrashPicture(ecp);

			handler.post(new CrashDoneToast(this));
			} finally {
			ObdApplication.getInstance().getComponent().setCrashProcessing(false);
			}

		} else {
			// A record without the enable bit is still consumed, since `processRecords` deletes it
			// after this returns.
			AppLogger.debug("ProcessRecordsService", "Crash event discarded because in first mode");
		}

	}

	public MessagesFifo getSmsFifo() {
		return smsFifo;
	}

	public MessagesFifo getSystemFifo() {
		return systemFifo;
	}

	public MessagesFifo getCrashFifo() {
		return crashFifo;
	}

	public void sendCrashBroadcast() {

		// Sends the crash action with no extras. The service's own receiver also matches it.
		Intent intent = new Intent("com.tordefen.obdlibrary.ACTION_CRASH_EVENT");
		sendBroadcast(intent);

	}


}
