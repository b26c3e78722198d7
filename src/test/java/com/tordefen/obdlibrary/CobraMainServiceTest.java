package com.tordefen.obdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.gps.GpsFix;
import com.tordefen.obdlibrary.trip.LogRecord;
import com.tordefen.standin.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(application = ObdApplication.class)
public class CobraMainServiceTest {

    private final ObdApplication app = (ObdApplication) RuntimeEnvironment.getApplication();
    /**
     * Broadcasts keep arriving while await loops over this list. A copy-on-write list lets that
     * loop run over a snapshot without ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private StandInDongle dongle;
    private ServiceController<CobraMainService> controller;

    @Before
    public void pairTheStandIn() {
        dongle = StandInDongle.standard().nearby();
        // The default dongle is stored as name, newline, address. These preferences and the
        // protocol version must be in place before startService, because the service reads them
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("defaultDongle", dongle.name + "\n" + dongle.address)
                .putString("pinCode", "1234")
                .putInt("polling_bg_interval", 1).putInt("bt_active_interval", 1).commit();
        app.getComponent().setProtocolVersion(2);
        // GPS is on for every test unless a test turns it off again before starting the service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The receiver is registered before any test starts the service, so even the first state
        // change is recorded, in order of arrival.
        IntentFilter filter = new IntentFilter("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED");
        filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED");
        filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_GETRECORD_EVENT");
        filter.addAction("com.tordefen.obdlibrary.FIRMWARE_UPGRADE_EVENT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The application has already asked for the service. Its intent is replayed through a
     * ServiceController, which runs onCreate and then onStartCommand with startId 1.
     */
    private void startService() {
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(CobraMainService.class, started).create().startCommand(0, 1);
    }

    /**
     * Order matters: destroy the service, close the dongle it holds, then wait up to 10 s for its
     * thread. This keeps a worker from running on into the next test. Tests that never started the
     * service skip all of it.
     */
    @After
    public void stopService() throws InterruptedException {
        if (controller == null) return;
        CobraMainService service = controller.get();
        controller.destroy();
        Dongle connected = app.getComponent().getDongle();
        if (connected != null) connected.close();
        if (service.mainThread != null) service.mainThread.join(10000);
    }

    /**
     * Checks every 20 ms for up to 20 s. The main looper is idled each round so posted broadcasts
     * and callbacks are delivered before the check. On timeout the test fails with the given name.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Returns the earliest received broadcast with this action that also matches. The one-element
     * array lets the lambda pass it out.
     */
    private Intent awaitBroadcast(String action, Predicate<Intent> match) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(action, () -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction()) && match.test(intent)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static boolean isState(Intent intent, int state) {
        // The default of -1 means an intent without the extra never matches any state.
        return intent.getIntExtra("EXTRA_STATE", -1) == state;
    }

    @Test
    public void connectsAuthenticatesAndReadsTheIdentity() throws Exception {
        startService();

        Intent ready = awaitBroadcast("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED", i -> isState(i, 32));
        assertNotNull(ready.getByteArrayExtra("EXTRA_PRIVATEKEY"));
        assertTrue(ready.getStringExtra("EXTRA_CURRENTSNAPSHOT").startsWith("120:1250:300:00:07:"));
        Dongle connected = app.getComponent().getDongle();
        assertEquals(32, connected.getState());
        assertEquals("SN1070000001", connected.getSerialNumber());
        assertEquals("OBD_FW_1.00.315", connected.getFirmwareVersion());
        assertEquals("3M1070ADA2", connected.getHardwareVersion());
        assertEquals("2.1.5", connected.getErVersion());
        assertEquals("BTBL_1.10", connected.getBtBootloaderVersion());
        assertTrue(dongle.isAuthenticated());
    }

    @Test
    public void repliesWhoseEndMarkerComesLaterAreTaken() throws Exception {
        // The poll broadcast can only come after the split replies were joined and authentication
        // succeeded.
        dongle.splitReplies();
        startService();

        awaitBroadcast("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED", i -> true);
        assertTrue(dongle.isAuthenticated());
    }

    @Test
    public void pollCarriesOdometerAndSpeed() throws Exception {
        dongle.poll(987654, 88, 42, 0x06);
        startService();

        Intent poll = awaitBroadcast("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED", i -> true);
        // All five fields must come back unchanged from the values handed to poll() above.
        DeviceInfoReply reply = (DeviceInfoReply) poll.getSerializableExtra("EXTRA_POLL");
        assertEquals(987654, reply.getOdometer());
        assertEquals(88, reply.getSpeed());
        assertEquals(42, reply.getTripId());
        assertTrue(reply.isEngineOn());
        assertTrue(reply.isServiceActive());
    }

    @Test
    public void recordsAreStoredDeletedAndBroadcastByType() throws Exception {
        dongle.record(new StandInDongle.Record(0, 42, 1000, 0, 0, 0, 0))
                .record(new StandInDongle.Record(1, 42, 1400, 35, 600, 72, 30))
                .record(new StandInDongle.Record(2, 42, 2000, 80, 1200, 95, 60));
        startService();

        // Each type has its own predicate, so the three broadcasts need not arrive in type order.
        for (int type = 0; type < 3; type++) {
            int expected = type;
            Intent got = awaitBroadcast("com.tordefen.obdlibrary.ACTION_DONGLE_GETRECORD_EVENT",
                    i -> ((LogRecord) i.getSerializableExtra("EXTRA_RECORD")).getRecordType() == expected);
            assertTrue(got.getLongExtra("EXTRA_RECORDID", -1) > 0);
            assertEquals(app.getPackageName(), got.getPackage());
        }
        // Deleting on the dongle may lag behind the broadcasts, so wait for it before reading the
        // table. The third stored row must be type 2 at index 2.
        await("the records deleted on the dongle", () -> dongle.recordsLeft() == 0);
        List<LogRecord> stored = new Select().from(LogRecord.class).orderBy("Id ASC").execute();
        assertEquals(3, stored.size());
        assertEquals(2, stored.get(2).getRecordType());
        assertEquals(2, stored.get(2).getRecordIndex());
    }

    @Test
    public void phoneLocationReachesTheDongleInThePoll() throws Exception {
        startService();
        // The location is simulated only after polling has begun. The wait below then skips polls
        // whose navigation bytes start with 0.
        await("the first poll", () -> dongle.polls > 0);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        await("a poll with the location", () -> dongle.lastPollNav != null && dongle.lastPollNav[0] != 0);
        GpsFix fix = new GpsFix(dongle.lastPollNav);
        // The tolerance allows for the rounding of the packed fix.
        assertEquals(51.5, fix.getLatitude(), 0.0001);
        assertEquals(-0.12, fix.getLongitude(), 0.0001);
    }

    @Test
    public void gpsOffIsNotifiedAndTheNotificationOpensTheGpsPrompt() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        dongle.poll(987654, 88, 42, 0x06).record(new StandInDongle.Record(0, 42, 1000, 0, 0, 0, 0));
        startService();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the GPS notification", () -> shadowOf(notifications).getNotification(4102) != null);
        // Sending the notification's content intent must open ActivateGPSActivity.
        shadowOf(notifications).getNotification(4102).contentIntent.send();
        assertEquals(ActivateGPSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the alarm plays, and the polling goes on through it
        await("the alarm", () -> {
            // The private field is read by its name, so renaming alarmPlayer breaks this test.
            MediaPlayer alarm = ReflectionHelpers.getField(controller.get(), "alarmPlayer");
            return alarm != null && alarm.isPlaying();
        });
        await("the trip's record read", () -> dongle.recordsLeft() == 0);
        // Polls are counted only after the record is read. A later poll then proves polling goes
        // on while the alarm plays.
        int polls = dongle.polls;
        await("polling on", () -> dongle.polls > polls);
    }

    @Test
    public void dongleIsConfirmedOnItsPairingRequestOnlyWhileTheUserPairs() throws Exception {
        startService();
        BluetoothDevice device = StandInDongle.standard().device();
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device);

        // Without pairing mode the request must leave the pairing confirmation unset. Idling the
        // looper runs the receiver before each check.
        app.sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(device).getPairingConfirmation());

        app.getComponent().setPairingMode(true);
        app.sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, shadowOf(device).getPairingConfirmation());
        // Pairing mode is switched back off so it doesn't outlast this test.
        app.getComponent().setPairingMode(false);
    }

    @Test
    public void wrongPinLeavesTheServiceRetrying() throws Exception {
        // This overrides the PIN written in setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pinCode", "9999").commit();
        startService();

        awaitBroadcast("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED", i -> isState(i, 0));
        // The number of state-16 broadcasts so far is taken as the baseline. Any later one proves
        // a retry. No state 32 and no poll may happen with the wrong PIN.
        int attempts = countState(16);
        await("a second attempt", () -> countState(16) > attempts);
        assertEquals(0, countState(32));
        assertFalse(dongle.isAuthenticated());
        assertEquals(0, dongle.polls);
    }

    private int countState(int state) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if (isState(intent, state)) count++;
        }
        return count;
    }

    /**
     * Waits for the firmware event at stage 6 and returns its Record. Its result is 0 after a good
     * flash and 1 after a failed verification.
     */
    private Record awaitFirmwareResult() throws InterruptedException {
        return (Record) awaitBroadcast("com.tordefen.obdlibrary.FIRMWARE_UPGRADE_EVENT",
                i -> ((Record) i.getSerializableExtra("EXTRA_FW_UPGRADE_EVENT")).getStage() == 6).getSerializableExtra("EXTRA_FW_UPGRADE_EVENT");
    }

    @Test
    public void bundledObdFirmwareIsFlashedAndItsVersionReadBack() throws Exception {
        dongle.poke(0xF800032BL, 1);
        startService();

        Record done = awaitFirmwareResult();
        assertEquals(1, done.getCode());
        assertEquals(0, done.getResult());
        assertEquals("OBD_FW_1.00.316", app.getComponent().getDongle().getFirmwareVersion());
        // Checks that the image was actually written on the dongle, not only that a new version
        // was reported.
        assertEquals('P', dongle.peek(0xF9000000L));
        int polls = dongle.polls;
        // Polling has to resume after the upgrade.
        await("polling again", () -> dongle.polls > polls);
    }

    @Test
    public void failedVerificationIsReportedAsFailed() throws Exception {
        dongle.poke(0xF800032BL, 1).badCell(0xF9000100L);
        startService();

        assertEquals(1, awaitFirmwareResult().getResult());
        // After the failed verification the version stays at the one read when connecting.
        assertEquals("OBD_FW_1.00.315", app.getComponent().getDongle().getFirmwareVersion());
    }
}
