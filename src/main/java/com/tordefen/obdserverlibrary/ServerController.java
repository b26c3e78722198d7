/*
 * Server-side AppComponent that owns a backend connection handler and a command queue, both
 * created lazily. It also holds a reference to CobraServerMainService, which the service sets
 * through setService; pausing and resuming command fetching goes through that reference. The main
 * service is started and stopped with explicit intents on the application instance. The command
 * polling interval is kept in the default shared preferences, and buildGpsSentence turns a trip
 * event into a comma-separated GPS line.
 */
package com.tordefen.obdserverlibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.communication.server.ComProtocol;
import com.tordefen.obdserverlibrary.communication.server.ServerCommHandler;
import com.tordefen.obdserverlibrary.params.Params;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ServerController extends AppComponent {

    private ServerCommHandler serverClient;
    private ComProtocol commandQueue;
    private CobraServerMainService service;
    private boolean wifiOnly = false;

    public CobraServerMainService getService() {
        return service;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    /**
     * The dongle is in service mode: bit 2 of the last dongle status (Aa).
     */
    public boolean isOnService() {
        // For example, Aa = 4 (binary 100) gives true and Aa = 3 (binary 011) gives false.
        return ((Params.getInt("Aa") >> 2) & 0x01) == 1;
    }

    /**
     * Stops fetching the server commands, for example while a dongle is paired.
     */
    public void pauseUpdates() {
        // Has no effect until the service has registered itself with setService.
        if (service != null) {
            service.stopCommandTimer();
        }
    }

    /**
     * Fetches the server commands again, at the saved polling interval.
     */
    public void resumeUpdates() {
        // Same null guard as pauseUpdates.
        if (service != null) {
            service.startCommandTimer();
        }
    }

    /**
     * Forgets the stored credentials and the session, and stops the services.
     */
    public void logout() {
        // Clearing these values and dropping the cached client means the next getServerClient call
        // builds a fresh handler; shutdown then stops the main service.
        Params.putString("gW", "");
        Params.putString("gX", "");
        Params.putString("ga", "");
        Params.commit();
        serverClient = null;
        shutdown();
    }

    /**
     * The command interval is read from the preferences on each use; the dongle service reads its
     * polling intervals again when it is started.
     */
    public void reloadPollingSettings() {
        start();
    }

    public String buildGpsSentence(TripEvent event) {
        // An event without GPS data is logged and gives an empty string, so callers must accept an
        // empty result.
        if (!event.hasGps()) {
            AppLogger.debug("OBDServerLibrary",
                    "event:" + event.getTripId() + ":" + event.getRecordIndex() + ":" + event.getEventType()
                            + " has not GPS Data");
            return "";
        }

        Calendar ca1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ca1.setTime(TimeUtils.getServerDate());

        long currentUtcTime = ca1.getTimeInMillis();

        Date gpsFixDate = new Date(event.getGpsFixTime());
        long msecs = gpsFixDate.getTime();

        // The twelve formatted digits split into ddMMyy for the date field and HHmmss for the time
        // field, both in UTC.
        SimpleDateFormat df = new SimpleDateFormat("ddMMyyHHmmss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String gpsdt = df.format(gpsFixDate);
        String dt = gpsdt.substring(0, 6);
        String tm = gpsdt.substring(6);

        // Fifteen comma-separated fields: fix time in ms, the letter A, date, time, latitude,
        // longitude, speed multiplied by 2.237, heading, altitude, the letter u, satellite count,
        // accuracy divided by 5, truncated and zero-padded to at least two digits (23.0 gives 04),
        // a 0, the fix time again and the trip timestamp.
        String gpsString = msecs + "," + "A" + "," + dt
                + "," + tm + "," + event.getGpsLatitude()
                + "," + event.getGpsLongitude() + ","
                + ((event.getGpsSpeed() * 2.237)) + "," + event.getGpsHeading()
                + "," + event.getGpsAltitude() + "," + "u"
                + "," + event.getGpsSatCount() + "," + String.format("%02d", (int) (event.getGpsAccuracy() / 5f))
                + "," + 0 + "," + gpsFixDate.getTime()
                + "," + event.getTripTimestamp();

        return gpsString;
    }

    public void setService(CobraServerMainService service) {
        this.service = service;
    }

    public boolean savePollingInterval(long frequency) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ObdApplication.instance);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("serverCommandsPollingInterval", frequency);
        // commit writes synchronously and returns false when the value could not be stored.
        boolean result = editor.commit();

        return result;
    }

    public void setWifiOnly(boolean value) {
        wifiOnly = value;
        AppLogger.debug("OBDServerLibrary", "WiFi-Only mode activation changed to: " + value);
    }

    @Override
    public void shutdown() {
        // The main service is stopped before the base shutdown runs.
        stopServerService();
        super.shutdown();
    }

    public ComProtocol getCommandQueue() {
        if (this.commandQueue == null) {
            // Caches the ComProtocol singleton after the first call.
            this.commandQueue = ComProtocol.getInstance();
        }
        return this.commandQueue;
    }

    public ServerCommHandler getServerClient() {
        if (this.serverClient == null) {
            // Created with the application context on first use; logout sets the field back to
            // null, so a new handler is built on the next call.
            this.serverClient = new ServerCommHandler(ObdApplication.instance);
        }
        return this.serverClient;
    }

    /**
     * Starts the main server service.
     */
    public void startServerService() {
        Intent intent = new Intent(ObdApplication.instance, CobraServerMainService.class);
        ObdApplication.instance.startService(intent);
    }

    public void stopServerService() {
        Intent intent = new Intent(ObdApplication.instance, CobraServerMainService.class);
        ObdApplication.instance.stopService(intent);
    }

    /**
     * Get the current polling interval, 10 when none was saved.
     *
     * @return
     */
    public long getPollingInterval() {
        long result = 10;
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ObdApplication.instance);
        // The default of 10 applies when no interval has been saved.
        result = sharedPreferences.getLong("serverCommandsPollingInterval", 10);

        return result;
    }

}
