package com.tordefen.obdserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.tordefen.obdserverlibrary.ServerLinkTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.tordefen.obd.Screen;
import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.communication.server.ServerCommHandler;
import com.tordefen.obdserverlibrary.params.Params;
import com.tordefen.standin.TrackingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Each test gets a fresh TrackingServer from the JSON data and talks to it through the app's own
 * ServerCommHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommHandlerTest {

    private final ServerApplication app = (ServerApplication) RuntimeEnvironment.getApplication();
    private TrackingServer server;
    private ServerCommHandler client;

    @Before
    public void startTheServer() throws Exception {
        // A new server per test, so its recorded specialModes, pushTokens, uplinks and logUploads
        // start empty.
        server = new TrackingServer(new File("stubs/host/java/com/tordefen/standin/tracking-server.json"), 80, 443, new File("target/standin.p12"), "standin");
        client = app.getController().getServerClient();
    }

    @After
    public void stopTheServer() {
        server.stop();
        // Login changes the process-wide server time offset, so it is reset here before later
        // tests read the clock.
        TimeUtils.setServerTimeOffset(0);
    }

    @Test
    public void loginSyncsSessionContractsCustomerAndTime() throws Exception {
        assertTrue(client.login("driver", "drive2024"));

        // A successful login must also take the server's time, which leaves a nonzero offset.
        assertNotEquals(0, AppComponent.serverTimeOffset);
        assertEquals("D-1001", client.contracts.getJSONObject(0).getString("deviceId"));
        assertEquals("D-1001", PreferenceManager.getDefaultSharedPreferences(app).getString("deviceId", null));
        assertEquals("ACME", client.customerInfo.getJSONObject("vehicles").getJSONArray("vehicle").getJSONObject(0).getString("serviceProvider"));
        // Login keeps the user name and password in Params under gW and gX.
        assertEquals("driver", Params.getString("gW"));
        assertEquals("drive2024", Params.getString("gX"));
        client.checkSession();
    }

    @Test
    public void userWithoutAContractLogsIn() throws Exception {
        server.stop();
        // This server's data has no contracts: login must still succeed, with an empty contracts
        // array.
        server = Screen.server("\"contracts\": [", "\"contracts\": [], \"formerContracts\": [");

        assertTrue(client.login("driver", "drive2024"));
        assertEquals(0, client.contracts.length());
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            client.login("driver", "not-the-password");
            fail("logged in with a wrong password");
        } catch (ObdException e) {
            // A refused login throws ObdException with code -3000 instead of returning false.
            assertEquals(-3000, e.getErrorCode());
        }
    }

    @Test
    public void forgottenPasswordIsRequested() throws Exception {
        JSONObject reply = client.requestPasswordReset("driver");
        assertTrue(reply.getJSONObject("customer").getString("message").contains("driver@example.com"));
        // An unknown user is not an exception: the reply carries an errorList.
        assertTrue(client.requestPasswordReset("nobody").has("errorList"));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        client.login("driver", "drive2024");
        client.changePassword("newSecret9");

        // New handlers hold no session from the first login, so the server must check the new
        // password itself.
        ServerCommHandler next = new ServerCommHandler(app);
        assertTrue(next.login("driver", "newSecret9"));
        try {
            new ServerCommHandler(app).login("driver", "drive2024");
            fail("the old password still logs in");
        } catch (ObdException expected) {
        }
    }

    @Test
    public void tripsSummaryAndTripLocations() throws Exception {
        client.login("driver", "drive2024");

        JSONObject summary = client.getTripsSummary("D-1001", null, true);
        // Trips come newest first: 12, then 11.
        assertEquals(12, summary.getJSONArray("trip").getJSONObject(0).getInt("tripId"));
        assertEquals(11, summary.getJSONArray("trip").getJSONObject(1).getInt("tripId"));
        assertEquals(0, client.getTripsSummary("D-1001", 11, true).getJSONArray("trip").length());

        List<TripEvent> locations = client.getTripLocations("D-1001", 12);
        assertEquals(3, locations.size());
        assertEquals(46.5197, locations.get(0).getGpsLatitude(), 1e-9);
        assertEquals("D", locations.get(2).getEventType());
        assertEquals("t", locations.get(1).getEventType());
        assertEquals("A", locations.get(0).getEventType());
    }

    @Test
    public void garageModeIsSent() throws Exception {
        client.login("driver", "drive2024");

        client.sendSpecialMode(true);
        // true sends garage duration 0 with the other two at -1; false turns garage back to -1.
        assertEquals("GARAGE_DURATION=0 TRANSPORT_DURATION=-1 FORCED_UNSET_DURATION=-1", server.specialModes.get("D-1001"));
        client.sendSpecialMode(false);
        assertTrue(server.specialModes.get("D-1001").startsWith("GARAGE_DURATION=-1 "));
    }

    @Test
    public void pushedCommandIsFetchedAndApplied() throws Exception {
        // A fixed key, the same every run: byte i is (i * 7 + 3) cut to 8 bits, so byte 0 is 3 and
        // byte 40 is 283 - 256 = 27.
        byte[] key = new byte[256];
        for (int i = 0; i < 256; i++) key[i] = (byte) (i * 7 + 3);
        Params.setPrivateKey(key);
        Params.putString("AF", "SN1070000001");
        Params.setInteger("YG", 0);
        Params.commit();
        client.login("driver", "drive2024");
        // Login must register the push token kept in BU with the server.
        assertEquals(Params.getString("BU"), server.pushTokens.get("D-1001"));
        Intent started;
        ServiceController<CobraServerMainService> service = null;
        // Drains every started-service intent; only the CobraServerMainService one is built, the
        // rest are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(CobraServerMainService.class.getName())) {
                service = Robolectric.buildService(CobraServerMainService.class, started).create().startCommand(0, 1);
            }
        }
        CobraServerMainService running = service.get();
        // The push must not be handled before the service's receiver is listening.
        await("the server service", () -> ReflectionHelpers.getField(running, "eventReceiver") != null);

        // The data's command and this one are fetched after the push, in their order.
        server.queueCommand("D-1001", "<s=,C,g5CA,ak2>");
        runThePush();
        // The queued ak2 command comes after the data's ak1, so once ak2 is answered ak1 must
        // already be.
        await("the SET replies", () -> server.uplinks.stream().anyMatch(m -> m.startsWith("r=") && m.contains(",ak2,")));
        assertTrue(server.uplinks.stream().anyMatch(m -> m.startsWith("r=") && m.contains(",ak1,")));
        // 128 is the value of the later g5CA command, so the commands were applied in order.
        assertEquals(128, Params.getInt("g5"));
        // Both commands were taken from the server's queue.
        assertNull(client.getAvailableCommand("D-1001"));
        ServerLinkTest.stopServerService(service);
    }

    /** Runs the push service that the app's GCM receiver started, as the phone does. */
    public static void runThePush() {
        // One-element array, because the lambda cannot assign a local variable.
        Intent[] push = new Intent[1];
        await("the push", () -> {
            // Drains the started services and keeps the last GcmIntentService intent; others taken
            // from the queue here are lost to later readers.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(GcmIntentService.class.getName())) push[0] = started;
            }
            return push[0] != null;
        });
        // handleIntent runs the intent service on this thread, so the push is handled before this
        // returns.
        Robolectric.buildIntentService(GcmIntentService.class, push[0]).handleIntent();
    }

    @Test
    public void logIsUploaded() throws Exception {
        // Logs go to files/logs with a 512 * 1024 = 524288-byte size limit.
        AppLogger.init(app, app.getServerUrl(), true, new File(app.getFilesDir(), "logs").getAbsolutePath(), "obd", ".log", 512 * 1024);
        AppLogger.putParam("serialnumber", "SN1070000001");
        AppLogger.debug("Test", "a line to upload");

        AppLogger.sendLog();

        // One sendLog gives exactly one upload.
        assertEquals(1, server.logUploads.size());
        assertTrue(server.logUploads.get(0).contains("serialnumber=SN1070000001"));
        assertTrue(server.logUploads.get(0).contains("a line to upload"));
    }
}
