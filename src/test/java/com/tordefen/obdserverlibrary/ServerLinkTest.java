package com.tordefen.obdserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.tordefen.obdlibrary.CobraMainService;
import com.activeandroid.query.Select;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdserverlibrary.communication.server.ComProtocol;
import com.tordefen.obdserverlibrary.communication.server.DoDiagIntentService;
import com.tordefen.obdserverlibrary.communication.server.ProtocolUtils;
import com.tordefen.obdserverlibrary.params.Params;
import com.tordefen.standin.ShadowStandInSmsManager;
import com.tordefen.standin.StandInDongle;
import com.tordefen.standin.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import java.util.function.BooleanSupplier;

/**
 * Runs the app's dongle and server services against a TrackingServer and a StandInDongle; what the
 * app sends is read from server.uplinks.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

    private final ServerApplication app = (ServerApplication) RuntimeEnvironment.getApplication();
    private TrackingServer server;
    private ServiceController<CobraMainService> dongleService;
    private ServiceController<CobraServerMainService> serverService;

    @Before
    public void startTheServerAndTheParams() throws Exception {
        // ProtocolUtils keeps its ConnectivityManager in a static field, cleared so one held from
        // an earlier test is not reused.
        ReflectionHelpers.setStaticField(ProtocolUtils.class, "connectivityManager", null);
        // The database handle is process-wide: this test's app gets its own, empty database.
        com.activeandroid.ActiveAndroid.dispose();
        com.activeandroid.ActiveAndroid.initialize(app);
        server = new TrackingServer(new File("stubs/host/java/com/tordefen/standin/tracking-server.json"), 80, 443, new File("target/standin.p12"), "standin");
        Params.putString("AF", "SN1070000001");
        Params.setInteger("YG", 0);
        Params.commit();
        // The GPS provider is enabled before the services start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void pairStandInDongle(StandInDongle dongle) {
        dongle.nearby();
        // The paired dongle is stored as name and address joined by a newline, and is polled every
        // 1 in the background.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("defaultDongle", dongle.name + "\n" + dongle.address).putString("pinCode", "1234")
                .putInt("polling_bg_interval", 1).commit();
        app.getComponent().setProtocolVersion(2);
    }

    /** The standard stand-in dongle, paired and polled once by the running services. */
    private StandInDongle connectStandInDongle() {
        StandInDongle dongle = StandInDongle.standard();
        pairStandInDongle(dongle);
        startServices();
        await("the first poll", () -> dongle.polls > 0);
        return dongle;
    }

    private void startServices() {
        // The server's receiver is registered on its own thread: it listens before the dongle's
        // first record is read.
        Intent started, dongleStart = null;
        // The dongle's intent is only kept here; the server service is built at once, because it
        // must be listening first.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(CobraMainService.class.getName())) {
                dongleStart = started;
            } else if (started.getComponent().getClassName().equals(CobraServerMainService.class.getName())) {
                serverService = Robolectric.buildService(CobraServerMainService.class, started).create().startCommand(0, 1);
            }
        }
        await("the server service", () -> ReflectionHelpers.getField(serverService.get(), "eventReceiver") != null);
        // If the app started no CobraMainService, dongleService stays null and stopEverything
        // skips it.
        if (dongleStart != null) dongleService = Robolectric.buildService(CobraMainService.class, dongleStart).create().startCommand(0, 1);
    }

    @After
    public void stopEverything() throws Exception {
        // Destroy the dongle service, close the dongle, then wait up to 10 s for the service's
        // main thread.
        if (dongleService != null) {
            dongleService.destroy();
            Dongle dongle = app.getComponent().getDongle();
            if (dongle != null) dongle.close();
            ((Thread) ReflectionHelpers.getField(dongleService.get(), "mainThread")).join(10000);
        }
        // Runs main-looper work still queued before the server service is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        if (serverService != null) stopServerService(serverService);
        // The heartbeat is turned off and 1.5 s pass before the server is stopped.
        ComProtocol.getInstance().scheduleHeartBeat(false);
        Thread.sleep(1500);
        server.stop();
    }

    /** Stops the server service and waits for its thread, which stops the shared dispatchers on its way out. */
    public static void stopServerService(ServiceController<CobraServerMainService> service) throws InterruptedException {
        service.destroy();
        // serverThread is static and may be null if the server service never started.
        Thread thread = ReflectionHelpers.getStaticField(CobraServerMainService.class, "serverThread");
        if (thread != null) thread.join(10000);
    }

    static void await(String what, BooleanSupplier condition) {
        // Waits up to 30 s, polling every 20 ms; the main looper is idled each round, so work
        // posted to it runs before the condition is checked.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    private String awaitPosted(String what, String start, String part) {
        // One-element array, to carry the match out of the lambda.
        String[] found = new String[1];
        await(what, () -> {
            // Returns the first matching message in the order it was posted.
            for (String message : server.uplinks) {
                if (message.startsWith(start) && message.contains(part)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A downlink frame as the server builds it: its MAC over the frame without the MAC. */
    private static String downlink(String code, String rest) {
        // The MAC covers the frame with an empty MAC field: downlink("s", "3,g5BA,ak1") MACs
        // "<s=,3,g5BA,ak1>" and returns "<s=" + that MAC + ",3,g5BA,ak1>".
        String mac = ComProtocol.getInstance().computeMac("<" + code + "=," + rest + ">");
        return "<" + code + "=" + mac + "," + rest + ">";
    }

    @Test
    public void tripRecordIsUplinkedThroughTheTripFifo() {
        pairStandInDongle(StandInDongle.standard().record(new StandInDongle.Record(0, 42, 1000, 0, 0, 0, 0))
                .record(new StandInDongle.Record(2, 42, 2000, 80, 1200, 95, 60)));
        startServices();

        String event = awaitPosted("the trip start event", "e=", ",tri,");
        assertTrue(event, event.contains(",D,"));
        // The trip message has left the trip fifo, not just been posted.
        await("the trip fifo emptied", () -> serverService.get().getTripFifo().getMessageCount() == 0);
        await("the trip ended", () -> app.getComponent().getCurrentTrip() != null && app.getComponent().getCurrentTrip().getEndTime() != null);
        List<Trip> trips = new Select().from(Trip.class).execute();
        assertEquals(1, trips.size());
        assertEquals(80, trips.get(0).getTotalDistance());
    }

    @Test
    public void setFrameIsAppliedOrRefusedByItsMac() {
        startServices();

        // A valid MAC: g5BA is applied, so g5 becomes 64 and the reply echoes g5BA.
        ComProtocol.getInstance().processIncomingServerMessage(downlink("s", "3,g5BA,ak1"));
        String reply = awaitPosted("the set reply", "r=", ",ak1,");
        assertTrue(reply, reply.contains(",g5BA"));
        assertEquals(64, Params.getInt("g5"));

        // A wrong MAC is refused with "mac" and g5 is unchanged.
        ComProtocol.getInstance().processIncomingServerMessage("<s=AAAA,4,g5CA,ak2>");
        awaitPosted("the refusal", "f=", ",mac,");
        assertEquals(64, Params.getInt("g5"));
        // The log must not hold the MAC the frame should have carried next to the refusal.
        String mac = ComProtocol.getInstance().computeMac("<s=,4,g5CA,ak2>");
        for (String line : log()) {
            assertFalse(line, line.contains("Invalid MAC") && line.contains(mac));
        }

        // A frame taken before is refused when it comes again after a later one.
        ComProtocol.getInstance().processIncomingServerMessage(downlink("s", "4,g5CA,ak3"));
        awaitPosted("the later set reply", "r=", ",ak3,");
        // The ak1 frame comes again after ak3; it is refused and g5 keeps ak3's 128.
        ComProtocol.getInstance().processIncomingServerMessage(downlink("s", "3,g5BA,ak1"));
        awaitPosted("the replay's refusal", "f=", ",msg");
        assertEquals(128, Params.getInt("g5"));
    }

    private List<String> log() {
        try {
            // ISO-8859-1 maps every byte to a character, so no byte in the log makes the read
            // fail.
            return Files.readAllLines(new File(app.getFilesDir(), "logs/obd.log").toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void wifiOnlyHoldsTripMessagesOffWifi() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.getController().setWifiOnly(true);
        Params.setInteger("Aa", 4);
        startServices();

        assertTrue(ComProtocol.getInstance().transmitEvent(3));
        await("the message in the trip fifo", () -> serverService.get().getTripFifo().getMessageCount() == 1);
        // Off Wi-Fi, 2 s later the message is still in the fifo and nothing has been posted.
        Thread.sleep(2000);
        assertEquals(1, serverService.get().getTripFifo().getMessageCount());
        assertTrue(server.uplinks.isEmpty());

        // Switching to Wi-Fi alone must release the held message.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        awaitPosted("the trip message on Wi-Fi", "e=", ",t,");
    }

    @Test
    public void serverServiceStartedAgainAtOnceStillSends() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Params.setInteger("Aa", 4);
        Params.commit();
        startServices();
        // The service is built again at once, with no intent and start id 2.
        serverService.destroy();
        serverService = Robolectric.buildService(CobraServerMainService.class).create().startCommand(0, 2);
        await("the server service", () -> ReflectionHelpers.getField(serverService.get(), "eventReceiver") != null);
        Thread.sleep(1500);

        assertTrue(ComProtocol.getInstance().transmitEvent(3));
        awaitPosted("the event", "e=", ",t,");
    }

    @Test
    public void crashAlertOnServiceGoesAsSms() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Params.setInteger("Aa", 4);
        // The number in gS is where SMS messages go.
        Params.putString("gS", "+15550100");
        startServices();

        assertTrue(ComProtocol.getInstance().transmitAlert(1));
        SmsManager sms = SmsManager.getDefault();
        await("the SMS", () -> shadowOf(sms).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = shadowOf(sms).getLastSentTextMessageParams();
        assertEquals("+15550100", sent.getDestinationAddress());
        assertTrue(sent.getText(), sent.getText().startsWith("a=") && sent.getText().contains(",cpn,"));
        await("the SMS fifo emptied", () -> serverService.get().getSmsFifo().getMessageCount() == 0);
    }

    @Test
    public void powerOnRecordAndHeartbeatTimerSendTheirEvents() {
        pairStandInDongle(StandInDongle.standard().record(new StandInDongle.Record(3, 0, 900, 0, 0, 0, 0)));
        startServices();

        awaitPosted("the ini event", "e=", ",ini,");
        // The heartbeat is turned on only after the ini event, so its event is the one the timer
        // sends.
        ComProtocol.getInstance().scheduleHeartBeat(true);
        awaitPosted("the heartbeat event", "e=", ",hbt,");
    }

    @Test
    public void erFirmwareIsUpdatedFromAServerCommand() {
        connectStandInDongle();

        ComProtocol.getInstance().processIncomingServerMessage(downlink("d", "O1,otap,C,a,,2.1.7,-,,http://gprs.example/fw/ER2.1.7.BIN,-,K,ok1,ko1"));
        awaitPosted("the update's reply", "r=", ",ok1,");
        // After the update's reply, BT is 0 and the new version is in AJ and on the dongle.
        assertEquals(0, Params.getInt("BT"));
        assertEquals("2.1.7", Params.getString("AJ"));
        assertEquals("2.1.7", app.getComponent().getDongle().getErVersion());
    }

    @Test
    public void modeCommandSwitchesServiceModeOnTheDongle() throws Exception {
        StandInDongle dongle = connectStandInDongle();

        ComProtocol.getInstance().processIncomingServerMessage(downlink("d", "O2,mode,B,B,A,ok2,ko2"));
        awaitPosted("the mode reply", "r=", ",ok2,");
        assertEquals(1, dongle.peek(0xF800032BL));

        // A delete mask out of range (31) is refused, and the mode stays.
        ComProtocol.getInstance().processIncomingServerMessage(downlink("d", "O4,mode,B,A,f,ok4,ko4"));
        awaitPosted("the refusal", "f=", ",for");
        // Waits 1.5 s, so a late write of the refused mode would show.
        Thread.sleep(1500);
        assertEquals(1, dongle.peek(0xF800032BL));
    }

    @Test
    public void setFrameSentBySmsIsCarriedOutAndAnswered() throws Exception {
        Params.putString("gS", "+15550100");
        startServices();

        // The frame arrives by SMS from the number in gS.
        ShadowStandInSmsManager.deliver("+15550100", downlink("s", "5,g5BA,ak5"));
        awaitPosted("the set reply", "r=", ",ak5,");
        assertEquals(64, Params.getInt("g5"));
    }

    @Test
    public void diagnosisCommandPassesAndIsAcknowledged() {
        connectStandInDongle();

        ComProtocol.getInstance().processIncomingServerMessage(downlink("d", "O3,diag,S,B,ok3,ko3"));
        Intent diag;
        // Takes started services off the queue until the diagnosis service.
        while (!(diag = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(DoDiagIntentService.class.getName())) { }
        // Robolectric only records started services, so the diagnosis service is built and run
        // here.
        Robolectric.buildService(DoDiagIntentService.class, diag).create().startCommand(0, 2);
        awaitPosted("the diagnosis reply", "r=", ",ok3,");
        assertEquals(0, Params.getInt("BN"));
    }

    @Test
    public void crashIsDownloadedFromTheRecorderAndItsAlertUplinked() {
        // The recorder's event: its 12-byte header (valid, a time past mid-2018, speed, period) and its samples.
        byte[] event = new byte[262];
        // The ticks are written low byte first: bytes 1 to 3 are 0 and byte 4 is 0xC0.
        int ticks = 0xC0000000;
        event[0] = 1;
        for (int i = 0; i < 4; i++) event[1 + i] = (byte) (ticks >> (8 * i));
        event[5] = 50;
        // Bytes 8 and 9 hold 0x03E8 = 1000, low byte first.
        event[8] = (byte) 0xE8;
        event[9] = 3;
        // Samples are the index cut to 8 bits, so byte 256 holds 0 again.
        for (int i = 12; i < event.length; i++) event[i] = (byte) i;
        setNetwork(ConnectivityManager.TYPE_WIFI);
        pairStandInDongle(StandInDongle.standard().event(2, event).angles(5, 12, 300).record(new StandInDongle.Record(5, 0, ticks, 0, 0, 0, 0)));
        startServices();

        awaitPosted("the crash alert", "a=", ",cpn,");
        await("the crash picture", () -> Params.getString("BB").length() > 0);
        // The angles 5, 12 and 300 appear zero-padded to three digits.
        assertTrue(Params.getString("BV"), Params.getString("BV").startsWith("005:012:300:"));
        awaitPosted("the crash data event", "e=", ",cpd,");
    }
}
