package com.tordefen.obd;

import static com.tordefen.obd.Screen.answer;
import static com.tordefen.obd.Screen.await;
import static com.tordefen.obd.Screen.dialogMessage;
import static com.tordefen.obd.Screen.started;
import static com.tordefen.obd.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.obdlibrary.CobraMainService;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdserverlibrary.CobraServerMainService;
import com.tordefen.obdserverlibrary.params.Params;
import com.tordefen.obdserverlibrary.ServerCommHandlerTest;
import com.tordefen.obdserverlibrary.ServerLinkTest;
import com.tordefen.obdserverlibrary.communication.server.DoDiagIntentService;
import com.tordefen.standin.AppStart;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final CobraOBDServiceApplication app = (CobraOBDServiceApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private TrackingServer server;
    private ServiceController<CobraMainService> dongleService;
    private ServiceController<CobraServerMainService> serverService;
    private PairingActivity activity;

    @Before
    public void logInAndOpenThePairing() throws Exception {
        server = Screen.server();
        // GPS is on from the start so the guide does not stop at its location page;
        // bluetoothThenGpsArePromptedUntilOn turns it off itself.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit() writes at once, so the values are stored before the login starts the services.
        prefs.edit().putInt("polling_bg_interval", 1).putInt("bt_active_interval", 1).commit();
        Params.setInteger("YG", 0);
        Params.commit();
        // The login only queues the services; the loop below builds them from the started-service
        // queue.
        app.getController().getServerClient().login("driver", "drive2024");
        Intent started;
        // Each service class is built once; further intents for the same class are drained and
        // ignored. If the login starts neither, the fields stay null and stopEverything fails on
        // them.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(CobraMainService.class.getName()) && dongleService == null) {
                dongleService = Robolectric.buildService(CobraMainService.class, started).create().startCommand(0, 1);
            } else if (started.getComponent().getClassName().equals(CobraServerMainService.class.getName()) && serverService == null) {
                serverService = Robolectric.buildService(CobraServerMainService.class, started).create().startCommand(0, 1);
            }
        }
        // setup() runs the activity through create, start and resume; the settle lets its first
        // page render.
        activity = Robolectric.buildActivity(PairingActivity.class).setup().get();
        AppStart.settle(300);
    }

    @After
    public void stopEverything() throws Exception {
        // The order matters: the service is destroyed and the dongle closed first, so its main
        // thread can end before it is joined.
        try {
            dongleService.destroy();
            Dongle connected = app.getComponent().getDongle();
            if (connected != null) connected.close();
            ((Thread) ReflectionHelpers.getField(dongleService.get(), "mainThread")).join(10000);
            // Runs what the destroy posted to the main looper before the receiver is removed.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            app.unregisterReceiver((android.content.BroadcastReceiver) ReflectionHelpers.getField(serverService.get(), "eventReceiver"));
            ServerLinkTest.stopServerService(serverService);
        } finally {
            server.stop();
            TimeUtils.setServerTimeOffset(0);
        }
    }

    /**
     * The guide page shown: 0 the intro, 1 the first guide page, 2 the search, 3 success, 4 error,
     * 5 Bluetooth and 6 GPS.
     */
    private int step() {
        return ((ViewFlipper) activity.findViewById(R.id.guideContainer)).getDisplayedChild();
    }

    /** From the intro through the six guide pages to the search for the dongle. */
    private void throughTheGuide() {
        tap(activity, R.id.btProceed1);
        assertEquals(1, step());
        // Where the guide lands after these taps depends on Bluetooth, GPS and the dongle in
        // range.
        for (int page = 0; page < 6; page++) {
            tap(activity, R.id.btProceed1b);
        }
    }

    @Test
    public void newStandInDongleIsBondedAndPairedToSuccess() {
        // Put in range before the guide, so the search finds it; not bonded, so the pairing has to
        // bond it.
        StandInDongle dongle = StandInDongle.standard().bonded(false).nearby();
        throughTheGuide();

        await("the success step", () -> step() == 3);
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().stream().anyMatch(device -> device.getAddress().equals(dongle.address)));
        // The chosen dongle is stored as its name, a newline, then its address.
        assertEquals(dongle.name + "\n" + dongle.address, prefs.getString("defaultDongle", null));
        assertEquals("1234", prefs.getString(dongle.address + "_pinCode", null));
        assertEquals(1800, app.getController().getPollingInterval());
        tap(activity, R.id.btProceed3);
        // Longer settle, as the success step starts the main screen.
        AppStart.settle(800);
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void dongleThatNeverActivatesEndsInTheErrorStepWithCallAndRetry() throws Exception {
        // Already bonded, so the flow goes straight to the activation poll.
        StandInDongle.standard().poll(123456, 0, 0, 0).bonded(true).nearby();
        throughTheGuide();
        await("the activation poll", () -> ((ProgressBar) activity.findViewById(R.id.diagnosisProgress)).getProgress() == 50);

        // The server answers a dongle that is not activated with a one-minute diagnosis of the GPS
        // fix, which reaches the app after its push.
        server.queueCommand("D-1001", "<d=,5,diag,E,B,ok,ko>");
        ServerCommHandlerTest.runThePush();
        // A one-element array lets the lambda keep the intent. Each call consumes one queued
        // service, so other services started meanwhile are skipped.
        Intent[] diag = new Intent[1];
        await("the diagnosis started", () -> (diag[0] = shadowOf(app).getNextStartedService()) != null
                && diag[0].getComponent().getClassName().equals(DoDiagIntentService.class.getName()));
        // Robolectric does not run started services; the diagnosis is built by hand with start id
        // 2.
        Robolectric.buildService(DoDiagIntentService.class, diag[0]).create().startCommand(0, 2);
        await("the diagnosis", () -> ((ProgressBar) activity.findViewById(R.id.diagnosisProgress)).getProgress() == 60);
        // A minute passes on the server clock without a fix.
        TimeUtils.setServerTimeOffset(TimeUtils.getServerDate().getTime() + 60000);

        await("the error step", () -> step() == 4);
        // The error page shows error code 4 for this case.
        assertEquals(app.getString(R.string.pairing_error3, "4"), ((TextView) activity.findViewById(R.id.txtErrorCode)).getText().toString());
        tap(activity, R.id.btCallCustomerNumber2b);
        assertEquals("tel:+33140000000", started(activity).getDataString());
        tap(activity, R.id.btTryAgain);
        // Trying again goes back to the intro page.
        assertEquals(0, step());
    }

    @Test
    public void contractWithoutASerialPairsTheDongleInRange() throws Exception {
        // The default server is stopped first so the replacement can take its ports. The
        // replacement drops the serialNumber entry from the contract, and the new login reads it.
        server.stop();
        server = Screen.server("\"serialNumber\": \"SN1070000001\",", "");
        app.getController().getServerClient().login("driver", "drive2024");
        StandInDongle.standard().bonded(false).nearby();
        throughTheGuide();

        await("the success step", () -> step() == 3);
    }

    @Test
    public void bluetoothThenGpsArePromptedUntilOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Opened while Bluetooth is off, the pairing shows its enable page at once.
        PairingActivity opened = Robolectric.buildActivity(PairingActivity.class).setup().get();
        assertEquals(5, ((ViewFlipper) opened.findViewById(R.id.guideContainer)).getDisplayedChild());
        // Only this extra activity is finished; the rest of the test uses the one from setup,
        // opened with Bluetooth on.
        opened.finish();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        throughTheGuide();
        // With Bluetooth off the guide ends on its enable page; after that comes the GPS page,
        // since GPS is off too.
        assertEquals(5, step());

        tap(activity, R.id.btProceed5);
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is on before the result arrives, as it would be after the real prompt.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        assertEquals(6, step());

        tap(activity, R.id.btProceed6);
        prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is CANCELED, yet the guide goes back to page 0: the page follows the provider
        // state, not the result code.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(0, step());
    }

    @Test
    public void abortIsConfirmed() {
        StandInDongle.standard().bonded(false).nearby();
        throughTheGuide();
        // Abort is tapped on the search page.
        await("the search", () -> step() == 2);

        tap(activity, R.id.btAbortPairing);
        assertEquals("Do you want to abort the pairing procedure?", dialogMessage());
        answer(true);
        // Confirming ends in the error page with nothing paired.
        assertEquals(4, step());
        assertTrue(!app.getComponent().isPaired());
    }
}
