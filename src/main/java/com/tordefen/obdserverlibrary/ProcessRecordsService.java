/*
 * Drains unsent LogRecord rows from the local database each time the service is started, turning
 * each device record into server parameters and outgoing events. onHandleIntent loads the rows
 * oldest first and calls fillServerRecord to copy the packet fields into the shared Params store.
 * It then dispatches by record type to processTripEvent, to processCrashRecord, or to a direct
 * transmit on the command queue. processTripEvent attaches a GPS position, creates or updates Trip
 * rows and overwrites some of the Params fields just filled, so fillServerRecord must run first.
 * processCrashRecord holds the crash-processing flag while it fetches crash data and a GPS
 * picture, and broadcasts the results to the GUI.
 */
package com.tordefen.obdserverlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ComponentProvider;
import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.command.FullStatusReply;
import com.tordefen.obdlibrary.command.IndexRequest;
import com.tordefen.obdlibrary.command.Reply;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.crashevent.CrashEventInfo;
import com.tordefen.obdlibrary.crashevent.CrashEventRecorder;
import com.tordefen.obdlibrary.crashevent.EventSnapshot;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.gps.GpsFix;
import com.tordefen.obdlibrary.gps.GpsManager;
import com.tordefen.obdlibrary.gps.LocationRecord;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.LogRecord;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.communication.server.ComProtocol;
import com.tordefen.obdserverlibrary.params.Params;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import static com.tordefen.obdlibrary.format.CompactNavFormat.formatInt;
import static com.tordefen.obdlibrary.format.CompactNavFormat.formatLong;
import static com.tordefen.obdlibrary.format.CompactNavFormat.parseCompactLongMasked;
import static com.tordefen.obdlibrary.format.TimeUtils.formatUtcNow;
import static com.tordefen.obdlibrary.format.TimeUtils.ticksToDate;

/**
 * 
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ProcessRecordsService extends IntentService {

    /**
     * Names the IntentService worker thread; intents are queued and handled one at a time on that
     * thread, so onHandleIntent calls are not concurrent with each other.
     */
    public ProcessRecordsService() {
        super("CobraProcessRecordsService");
    }

    /**
     * Broadcasts a crash notice with no extras; processCrashRecord calls it right after BV and BC
     * are filled and before the snapshot download starts.
     */
    public void sendCrashEvent() {
        Intent intent = new Intent("com.tordefen.obdlibrary.ACTION_CRASH_EVENT");
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the finished crash snapshot as an extra, which requires EventSnapshot to be
     * Parcelable or Serializable; by this point processCrashRecord has put the GPS picture into
     * result.message.
     */
    public void sendCrashPictureEvent(EventSnapshot result) {
        Intent intent = new Intent("com.tordefen.obdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
        intent.putExtra("EXTRA_CRASHPICTURE", result);
        sendBroadcast(intent);
    }

    /**
     * Parses the record bytes as a FullStatusReply and copies its fields into the shared Params
     * store. The cast throws ClassCastException if the bytes decode to another Reply type, and
     * that aborts the batch in onHandleIntent. Each optional field is guarded by one presence bit,
     * and only present fields are written.
     */
    public void fillServerRecord(LogRecord record) throws ObdException {
        byte[] data = record.getData();
        FullStatusReply packet = (FullStatusReply) Reply.fromBytes(data);
        Params.setInteger("Am", packet.getFlags());

        Params.setInteger("Al", packet.getLayout());
        // Every string field is blanked first so that a field missing from this packet does not
        // keep the value left by the previous record processed through the same Params store.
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

        // For example, a packet where only hasBit2 and hasBit32 are true fills Ao, As and Ak and
        // leaves every other field here empty.
        if (packet.hasBit1()) {
            Params.putString("An", formatInt(packet.getRecordType(), 64));

        }
        if (packet.hasBit2()) {
            Params.putString("Ao", formatLong(packet.getTimestamp(), 64));
        }
        if (packet.hasBit4()) {
            Params.putString("Ap", formatInt(packet.getObdStatus(), 64));
        }
        if (packet.hasBit8()) {
            Params.putString("Aq", formatInt(packet.getByte9(), 64));
        }
        if (packet.hasBit16()) {
            Params.putString("Ar", formatInt(packet.getInt24At10(), 64));
        }
        if (packet.hasBit32()) {
            Params.putString("As", formatInt(packet.getTripId(), 16));
        }
        if (packet.hasBit64()) {
            Params.putString("At", formatInt(packet.getIndexInTrip(), 16));
        }
        if (packet.hasBit128()) {
            // Max speed is divided by 1.61 and rounded to the nearest integer before formatting,
            // e.g. 100 gives 62.11 and is stored as 62; Aw below uses the same scaling.
            Params.putString("Au", formatInt(Math.round(packet.getMaxSpeed() / 1.61f), 64));
        }
        if (packet.hasBit256()) {
            Params.putString("Av", formatInt(packet.getCrashIndex(), 64));
        }
        if (packet.hasBit512()) {
            Params.putString("Aw", formatInt(Math.round(packet.getMaxSpeedDelta() / 1.61f), 64));
        }
        if (packet.hasBit1024()) {
            Params.putString("Ax", formatInt(packet.getIdleTime(), 64));
        }
        if (packet.hasBit2048()) {
            Params.putString("Ay", formatInt(packet.getAccTime(), 64));
        }
        if (packet.hasBit4096()) {
            Params.putString("Az", formatInt(packet.getAccDistance(), 64));
        }
        if (packet.hasBit8192()) {
            byte[] navData = packet.getGpsData();
            Params.putString("A0", CompactNavFormat.encodeBytes(navData));
        }
        if (packet.hasBit16384()) {
            // Each word is masked to its low 16 bits so that a value read back as negative is sent
            // unsigned, e.g. -1 becomes 65535.
            Params.putString("A1", formatInt(packet.getWord47() & 0xffff, 64));
            Params.putString("A2", formatInt(packet.getWord49() & 0xffff, 64));
            Params.putString("A3", formatInt(packet.getWord51() & 0xffff, 64));
            Params.putString("A4", formatInt(packet.getWord53() & 0xffff, 64));
            Params.putString("A5", formatInt(packet.getWord55() & 0xffff, 64));
            Params.putString("A6", formatInt(packet.getWord57() & 0xffff, 64));
            Params.putString("A7", formatInt(packet.getWord59() & 0xffff, 64));
            Params.putString("A8", formatInt(packet.getWord61() & 0xffff, 64));
            Params.putString("A9", formatInt(packet.getWord63() & 0xffff, 64));
            Params.putString("A*", formatInt(packet.getWord65() & 0xffff, 64));
        }
        if (packet.hasBit32768()) {
            Params.putString("A-", formatLong(packet.getUcTimestamp(), 64));
        }
        // Ak holds the phone's current UTC time, not a packet value, and is set only under the
        // same presence bit that guards the packet timestamp in Ao.
        if (packet.hasBit2()) {
            // UTC time is valid
            Params.putString("Ak", formatUtcNow("ddMMyyHHmmss"));
        }
        if (packet.hasBit65536()) {
            Params.putString("BA", formatInt(packet.getDisconnectCounter(), 64));
        }

        // Logs the raw timestamp, its encoded Ao form and the value parsed back from Ao, so the
        // encoding can be checked against the original.
        AppLogger.debug(
                RECORDS_TAG,
                "Record timestamp:" + packet.getTimestamp() + " -> " + Params.getString("Ao")
                        + " -> " + parseCompactLongMasked(Params.getString("Ao")));

        // BI is resolved only after all the fields above have been set for this record.
        Params.resolveComputed("BI");
    }

    /**
     * Turns a trip record into a TripEvent with a GPS position, keeps the Trip table in step with
     * it, then updates Params and sends the event to the server. Record type 0 also resets the
     * trip accumulators and makes sure GPS updates are running. The event letters D, A and t, read
     * from the TripEvent built from the packet, drive trip creation, closing and updating.
     */
    public void processTripEvent(LogRecord record) throws ObdException {
        byte[] data = record.getData();
        FullStatusReply packet = (FullStatusReply) Reply.fromBytes(data);
        int eventType = record.getRecordType();

        AppLogger.debug(TAG, "trip record data: max speed:" + packet.getMaxSpeed());
        AppLogger.debug(TAG, "trip record data:" + TimeUtils.toHexString(packet.getRawPayload()));

        AppLogger.debug(TAG,
                "Record timestamp:" + packet.getTimestamp() + ", uc_timestamp:" + packet.getUcTimestamp()
                        + ", timestamp date=" + ticksToDate(packet.getTimestamp()) + ", UC time date:"
                        + ticksToDate(packet.getUcTimestamp()));

        GpsManager gps = GpsManager.getInstance();

        ComponentProvider componentProvider = (ComponentProvider) getApplication();
        AppComponent controller = componentProvider.getComponent();

        // For record type 0 the accumulated params are zeroed so values from an earlier trip are
        // not sent with this one; Az is seeded from the same packet field that fillServerRecord
        // writes to Ar.
        if (eventType == 0) {
            // Ini trip, prepare the GPS settings for the trip
            packet.getTripId();
            packet.getInt24At10();
            packet.getTimestamp();

            Params.putString("At", formatInt(packet.getIndexInTrip(), 16));
            Params.putString("Az", formatInt(packet.getInt24At10(), 64));
            Params.putString("Ax", formatInt(0, 64));
            Params.putString("Au", formatInt(0, 64));
            Params.putString("Aw", formatInt(0, 64));
            Params.setInteger("YE", 0);
            Params.setInteger("YD", 0);
            Params.putString("A*", formatInt(0, 64));
            Params.putString("A9", formatInt(0, 64));
            Params.putString("A8", formatInt(0, 64));
            Params.putString("A7", formatInt(0, 64));
            Params.putString("A6", formatInt(0, 64));
            Params.putString("A5", formatInt(0, 64));
            Params.putString("A4", formatInt(0, 64));
            Params.putString("A3", formatInt(0, 64));
            Params.putString("A2", formatInt(0, 64));
            Params.putString("A1", formatInt(0, 64));

            // Force the start of the GPS service if not running
            if (!gps.isUpdatesRequested())
                gps.startLocationUpdates(1000, 0);
            // Sample counts are reset even when updates were already running, so counting restarts
            // with this record.
            gps.resetSampleCounts();
        }

        TripEvent event = new TripEvent();
        // The event is built from the same parsed packet, so its trip id, index, distance and time
        // match the Params written by fillServerRecord.
        event.setFromSnapshot(packet);

        AppLogger.debug(TAG, "trip event details=type " + event.getEventType() + ", trip id: " + event.getTripId()
                + ", record index " + event.getRecordIndex() + ", accumulated distance: " + event.getAccDistance()
                + ", accumulated time: " + event.getAccTime());

        // Handle GPS (if given)
        AppLogger.debug(TAG, "trip event speed:" + event.getMaxSpeed() + ", utc is valid:" + packet.hasBit2());
        AppLogger.debug(TAG, "disconnection counter:" + packet.getDisconnectCounter() + " " + packet.hasBit65536());

        // Create the record using data from the packet, just in case
        GpsFix recordGpsFix = new GpsFix(packet.getGpsData());
        AppLogger.debug(TAG, "nav data returned:" + recordGpsFix + ", is nav data valid:" + packet.hasBit8192());

        // Find a GPS position for the record timestamp
        LocationRecord locationRecord = gps.findLocationBefore(ticksToDate(packet.getTimestamp()).getTime());
        // A stored phone location found before the record timestamp is preferred, and the packet's
        // own GPS bytes are used only when none is found; the device timestamp is converted from
        // ticks to a Date so it can be compared with location times in milliseconds.
        if (locationRecord != null) {
            AppLogger.debug(TAG, "GPS timeDelta:"
                    + Math.abs(packet.getTimestamp() - TimeUtils.millisToTicks(locationRecord.location.getTime()))
                    + ", valid:" + gps.hasRecentFix() + ", precision: "
                    + locationRecord.goodPercent + ", numSat:" + locationRecord.satellites);

            AppLogger.debug(TAG, "APPEND GPS Value (" + locationRecord.location.getAccuracy() + "):"
                    + locationRecord.location.getLatitude() + ", " + locationRecord.location.getLongitude());

            // Besides the position, the satellite count and both good-fix percentages of the
            // stored sample travel with the event.
            event.setGpsLocation(locationRecord.location, locationRecord.satellites, locationRecord.goodPercent,
                    locationRecord.windowGoodPercent);
        } else {
            event.setGpsFix(recordGpsFix);
            AppLogger.debug(TAG, "No valid GPS position found for record timestamp, filling with record gps data:"
                    + recordGpsFix);
        }

        AppLogger.debug(TAG, "trip event gps fix time:" + event.getGpsFixTime() + ", " + new Date(event.getGpsFixTime()));

        // Updates or creates tripRecord if neccessary
        Trip tripRecord = null;
        // A D event always creates and saves a new Trip at the event's position and time and makes
        // it the controller's current trip, replacing any previous one.
        if ("D".equals(event.getEventType())) {
            // Creates the trip record
            tripRecord = new Trip();
            tripRecord.setTripId(event.getTripId());
            tripRecord.setStartLatitude(event.getGpsLatitude());
            tripRecord.setStartLongitude(event.getGpsLongitude());
            tripRecord.setStartTime(new Date(event.getTripTimestamp()));
            tripRecord.save();
            controller.setCurrentTrip(tripRecord);
            AppLogger.debug(TAG, "Created new Trip record");
        } else if ("A".equals(event.getEventType())) {
            // Updates the trip information if we have the trip object
            tripRecord = controller.getCurrentTrip();
            // An A event closes a trip: the current trip is used only if its id matches, otherwise
            // the trip is loaded from the database, and a loaded trip is not made current.
            if (tripRecord != null && tripRecord.getTripId() == event.getTripId()) {
                // the current trip ends here
                AppLogger.debug(TAG, "Current trip ended");
            } else {
                tripRecord = controller.loadTrip(event.getTripId(), 0L, false);
                AppLogger.debug(TAG, "Trip record reloaded from db:" + tripRecord);
            }
            if (tripRecord != null) {
                // Average speed is accumulated distance times 360 divided by accumulated time,
                // with zero time giving 0 instead of dividing by zero; e.g. distance 50 and time
                // 1800 give 50*360/1800 = 10.
                tripRecord.setAvgSpeed(event.getAccTime() == 0 ? 0 : event.getAccDistance() * 360 / event.getAccTime());
                tripRecord.setEndLatitude(event.getGpsLatitude());
                tripRecord.setEndLongitude(event.getGpsLongitude());
                tripRecord.setEndTime(new Date(event.getTripTimestamp()));
                tripRecord.setMaxSpeed(event.getMaxSpeed());
                tripRecord.setTotalDistance(event.getAccDistance());
                tripRecord.setTotalTime(event.getAccTime());
                tripRecord.save();
            } else {
                // A missing trip is only logged; the event is still saved, Params are still
                // updated and the event is still transmitted below.
                AppLogger.error(TAG,
                        "Trip record not found on arrival event with id:" + event.getTripId() + ", start time:"
                                + event.getTripStartTime());
            }
        } else if ("t".equals(event.getEventType())) {
            // Updates the trip information if we have the trip object
            tripRecord = controller.getCurrentTrip();
            // A t event updates a running trip; if neither the current trip nor the database has
            // it, a partial Trip is created from this event and made current so the update below
            // has a row to write to.
            if (tripRecord == null || tripRecord.getTripId() != event.getTripId()) {
                tripRecord = controller.loadTrip(event.getTripId(), 0L, false);
                AppLogger.debug(TAG, "Trip record reloaded from db:" + tripRecord);
                if (tripRecord != null) {
                    controller.setCurrentTrip(tripRecord);
                } else {
                    tripRecord = new Trip();
                    tripRecord.setTripId(event.getTripId());
                    tripRecord.setStartLatitude(event.getGpsLatitude());
                    tripRecord.setStartLongitude(event.getGpsLongitude());
                    tripRecord.setStartTime(new Date(event.getTripTimestamp()));
                    tripRecord.save();
                    controller.setCurrentTrip(tripRecord);
                    AppLogger.debug(TAG, "Partial trip recreated");
                }
            }
            if (tripRecord != null) {
                // Unlike the A branch, the end position and end time are left untouched here.
                tripRecord.setAvgSpeed(event.getAccTime() == 0 ? 0 : event.getAccDistance() * 360 / event.getAccTime());
                tripRecord.setMaxSpeed(event.getMaxSpeed());
                tripRecord.setTotalDistance(event.getAccDistance());
                tripRecord.setTotalTime(event.getAccTime());
                tripRecord.save();
                AppLogger.debug(TAG, "Updated Trip record with event data");
            }
        }

        // Save the event info
        AppLogger.debug(TAG, "Trip event saved with result:" + event.save());
        // The event is appended to whatever trip the controller holds as current after the
        // branches above; for an A event whose trip was loaded from the database, that is the
        // controller's existing current trip, not the loaded one.
        if ((tripRecord = controller.getCurrentTrip()) != null) {
            tripRecord.addEvent(event);
            AppLogger.debug(TAG, "trip event added to trip record");
        }

        AppLogger.debug(
                "CobraOBD",
                "TripEventReceived:" + event.getTripId() + "-" + event.getEventType() + ", pos:"
                        + event.getGpsLatitude() + "," + event.getGpsLongitude() + ", sat:" + event.getGpsSatCount()
                        + ", acc:" + event.getGpsAccuracy() + ", max speed:" + event.getMaxSpeed() + ", gpsSpeed:"
                        + event.getGpsSpeed());

        // Event letters map to transmit codes D=1, A=2 and t=3; any other letter sends 0.
        int eventToSend = 0;
        if ("D".equals(event.getEventType()))
            eventToSend = 1;
        else if ("A".equals(event.getEventType()))
            eventToSend = 2;
        else if ("t".equals(event.getEventType()))
            eventToSend = 3;

        ServerAppInterface application = (ServerAppInterface) getApplication();
        application.getController().refresh();

        // These overwrite the values that fillServerRecord and the type 0 reset wrote under the
        // same keys, so the transmitted event carries the TripEvent's figures; speeds use the same
        // divide-by-1.61 rounding as fillServerRecord.
        Params.putString("Az", formatInt(event.getAccDistance(), 64));
        Params.putString("Ax", formatInt(event.getIdleTime(), 64));
        Params.putString("Au", formatInt(Math.round(event.getMaxSpeed() / 1.61f), 64));
        Params.putString("Aw", formatInt(Math.round(event.getMaxSpeedDelta() / 1.61f), 64));
        Params.setInteger("YD", (int) event.getGpsTripAccuracy());
        Params.setInteger("YE", (int) event.getGpsTripAccuracyDelta());

        // The GPS sentence is stored in BP before transmitEvent runs, so every Params value for
        // this event is set before the event goes out.
        String gpsNav = application.getController().buildGpsSentence(event);
        Params.putString("BP", gpsNav);
        AppLogger.debug("ServerMainService", "internalGPSNav calculated=" + gpsNav);

        ((ServerApplication) ServerApplication.getInstance()).getController().getCommandQueue()
                .transmitEvent(eventToSend);
    }

    /**
     * Handles a crash record only when bit 0 of the packet's OBD status is set, and otherwise just
     * logs and returns. It asks the dongle for the crash info at the packet's crash index, fills
     * BV and BC and downloads the snapshot into BB. It then waits until about 35 seconds after the
     * crash time and stores a GPS picture in BR, broadcasting to the GUI after the info and again
     * after the picture.
     */
    public void processCrashRecord(LogRecord record) throws ObdException, IOException, InterruptedException {
        byte[] data = record.getData();
        FullStatusReply packet = (FullStatusReply) Reply.fromBytes(data);
        int eventType = record.getRecordType();
        // Prepare to retrieve data
        GpsManager gps = GpsManager.getInstance();

        Dongle dongle = ((ComponentProvider) getApplication()).getComponent().getDongle();
        if ((packet.getObdStatus() & 1) > 0) {
            // Disable other command processing
            ObdApplication.getInstance().getComponent().setCrashProcessing(true);
            try {

            // Save information of the urgent event
            AppLogger.debug(RECORDS_TAG, "Requesting ER record info");
            // Any exception from here on passes through the finally block, which clears the
            // crash-processing flag, and then aborts the batch in onHandleIntent.
            Params.setInteger("BS", 0);
            IndexRequest commandInfo = new IndexRequest(packet.getCrashIndex());
            AppLogger.debug(RECORDS_TAG, "GetEventInfoCommand:\n" + TimeUtils.toHexString(commandInfo.buildRequest()));
            byte[] commandInforeply = dongle.sendCommand(commandInfo.buildRequest(), 2000, 3);
            AppLogger.debug(RECORDS_TAG, "GetEventInforeply:\n" + TimeUtils.toHexString(commandInforeply));

            AppLogger.debug(RECORDS_TAG, "ER record info received, fill crash info");
            // Fill event information
            CrashEventRecorder recorder = new CrashEventRecorder(packet);

            Params.reloadDefaults("BC", false, false, true);

            CrashEventInfo crashInfo = recorder.getCrashEventInfo(packet.getCrashIndex(), commandInforeply);
            // BV packs the three angles as zero-padded three-digit decimals, the snapshot status
            // as two uppercase hex digits and the current UTC time; e.g. phi 5, theta 12, psi 270
            // and status 10 give 005:012:270:0A: followed by the time.
            Params.putString("BV", String.format("%03d:%03d:%03d:%02X:%s",
                    crashInfo.phi, crashInfo.theta, crashInfo.psi, crashInfo.snapshotStatus,
                    formatUtcNow("ddMMyyHHmmss")));
            Params.putString("BC",
                    CompactNavFormat.encodeBytes(crashInfo.snapshotData));

            // Send Intents to the GUI
            sendCrashEvent();

            // Notify the driver of the crash
            Handler h = new Handler(Looper.getMainLooper());
            // The start notice is posted through a main-looper Handler because this method runs on
            // the service's worker thread.
            h.post(new RecordsCrashStartToast(this));

            final long crashT0 = recorder.getCrashT0Time();
            int snapshotIndex = packet.getCrashIndex();

            // Retrieve crash picture
            AppLogger.debug(RECORDS_TAG, "Getting crash picture");
            EventSnapshot result = recorder.getCrashEventSnapshot(dongle, snapshotIndex);
            AppLogger.debug(RECORDS_TAG, "Crash picture result:" + result.status);
            AppLogger.debug(RECORDS_TAG, "DownloadErrorCode:" + result.failureCode);

            // BB is written whatever the download status; only status 0 is logged as a computed
            // picture.
            Params.putString("BB", CompactNavFormat.encodeBytes(result.snapshotData));

            if (result.status == 0) {
                AppLogger.debug(RECORDS_TAG, "Computed crash picture:" + Params.getString("BB"));
            }

            // Wait until 35 s after the crash before taking the GPS picture
            long delay = 2000;
            // The default delay is 2000 ms, used when the server clock is already 35 s or more
            // past crashT0; otherwise the delay is the remaining time, e.g. a crash ten seconds
            // ago gives 35000 - 10000 = 25000 ms. Because the clock is read a second time, the
            // difference can come out negative, hence the clamp to 0.
            if (TimeUtils.getServerDate().getTime() < crashT0 + 35000) {
                delay = crashT0 + 35000 - TimeUtils.getServerDate().getTime();
                if (delay < 0)
                    delay = 0;
            }
            AppLogger.debug(RECORDS_TAG, "crashT0:" + new Date(crashT0) + ", current Time:" + new Date() + ", delay:" + delay);
            if (delay > 0) {
                AppLogger.debug(RECORDS_TAG, "Waiting " + delay + "ms before taking GPS picture");
                try {
                    // An interrupted sleep is only printed, and the GPS picture is then taken
                    // early.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Prepare the GPS picture
            AppLogger.debug(RECORDS_TAG, "Getting GPS crash picture");
            // The GPS picture goes both into result.message, so it travels with the picture
            // broadcast, and into BR.
            String gpsPicture = recorder.addGpsToPicture("");
            result.message = gpsPicture;
            AppLogger.debug(RECORDS_TAG, "Gps picture:" + gpsPicture);
            Params.putString("BR", gpsPicture);
            // Send Intents to the GUI
            sendCrashPictureEvent(result);
            h.post(new RecordsCrashDoneToast(this));
            } finally {
            // The command lock set above stays held through the snapshot download and the wait. It
            // is released here, after the picture broadcast, or when either fails.
            ObdApplication.getInstance().getComponent().setCrashProcessing(false);
            }
        } else {
            AppLogger.debug(RECORDS_TAG, "Crash event discarded because in first mode");
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call stopSelf().
     * 
     * @param intent
     *            The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The command queue is fetched once and used for the record types that need no further
        // processing.
        ServerApplication application = (ServerApplication) ServerApplication.getInstance();
        ComProtocol communicationController = application.getController().getCommandQueue();

        // Read any pending information from the app database, then process them
        AppLogger.debug(TAG, "----- ProcessRecordService ----- started with recordId:"
                + intent.getLongExtra("EXTRA_RECORDID", -1));
        // The intent's EXTRA_RECORDID is only logged; every unsent record in the table is
        // processed regardless of it.
        try {
            // Unsent rows are read in ascending Id order, so device records are handled in the
            // order they were inserted.
            List<LogRecord> records = new Select().from(LogRecord.class)
                    .where("sent = ?", false)
                    .orderBy("Id ASC")
                    .execute();
            if (records == null || records.size() == 0) {
                AppLogger.debug(TAG, "Found 0 records to be sent");
            } else {
                AppLogger.debug(TAG, "Found " + records.size() + " records to be sent");
                // Loop the list of records, delete and continue if done
                for (LogRecord record : records) {
                    // Each record waits 100 ms before it is processed; an interrupt here throws
                    // into the outer catch and ends the batch.
                    Thread.sleep(100);
                    int eventType = record.getRecordType();
                    int recordIndex = record.getRecordIndex();
                    AppLogger.debug(TAG, "Process record " + record.getId() + ", type:" + eventType + ", index:"
                            + recordIndex);

                    // Prepare the record for sending
                    fillServerRecord(record);

                    // Sends the data to the object receiver, depending on the
                    // type
                    switch (eventType) {
                    // Types 0 to 2 get full trip handling, types 3, 4 and 9 only send a fixed
                    // event or alert code, and type 5 goes to crash handling; in every case
                    // fillServerRecord has already set the Params.
                    case 0:
                    case 1:
                    case 2:
                        processTripEvent(record);
                        break;
                    case 3:
                        AppLogger.debug("CobraOBD", "Ini event received");
                        communicationController.transmitEvent(0);
                        break;
                    case 4:
                        AppLogger.debug("CobraOBD", "Unpowered event received");
                        communicationController.transmitAlert(0);
                        break;
                    case 5:
                        processCrashRecord(record);
                        break;
                    case 9:
                        communicationController.transmitEvent(7);
                        break;
                    // Unknown types are logged but still marked sent and deleted below, so they
                    // are not retried.
                    default:
                        AppLogger.error(TAG, "Unknown record type:" + eventType);
                        break;
                    }

                    // Delete if good, otherwise it will retry on the next trip
                    // or elapsed time condition
                    record.setSent(true);
                    // These steps are reached only when processing did not throw; a failing record
                    // and every record after it keep sent=false and are read again the next time
                    // the service starts.
                    record.save();
                    record.delete();
                }

            }
        } catch (Exception e1) {
            // Any failure ends the whole batch, but records handled before it have already been
            // deleted.
            AppLogger.errorWithCause(TAG, e1, "Error processing records");
        }
        AppLogger.debug(TAG, "----- ProcessRecordService ended -----");
    }

    /**
     * The two tags differ: trip and dispatch logs appear under TAG, while record-field and crash
     * logs appear under RECORDS_TAG.
     */
    private static final String TAG = "ProcessRecordService";

    private static final String RECORDS_TAG = "ProcessRecordsService";
}
