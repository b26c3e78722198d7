package com.tordefen.obd;

import static com.tordefen.obd.Screen.answer;
import static com.tordefen.obd.Screen.await;
import static com.tordefen.obd.Screen.dialogMessage;
import static com.tordefen.obd.Screen.started;
import static com.tordefen.obd.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordefen.obdlibrary.CobraMainService;
import com.tordefen.obdlibrary.Record;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.CobraServerMainService;
import com.tordefen.obdserverlibrary.ServerLinkTest;
import com.tordefen.obdserverlibrary.params.Params;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final CobraOBDServiceApplication app = (CobraOBDServiceApplication) RuntimeEnvironment.getApplication();
    private TrackingServer server;
    private StandInDongle dongle;
    private ServiceController<CobraMainService> dongleService;
    private ServiceController<CobraServerMainService> serverService;

    @Before
    public void pairAndLogIn() throws Exception {
        dongle = StandInDongle.standard().nearby();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("defaultDongle", dongle.name + "\n" + dongle.address).putString("pinCode", "1234")
                .putString("deviceId", "D-1001").putInt("polling_bg_interval", 1).putInt("polling_active_interval", 1).commit();
        app.getComponent().setProtocolVersion(2);
        Params.putString("gW", "driver");
        Params.putString("gX", "drive2024");
        Params.commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Stops the dongle service first, then closes the connection so its main thread can end,
     * waiting at most 10 seconds. The finally block stops the server and resets the static time
     * offset even when teardown throws, so the next test does not inherit them.
     */
    @After
    public void stopEverything() throws Exception {
        try {
            if (dongleService != null) {
                dongleService.destroy();
                Dongle connected = app.getComponent().getDongle();
                if (connected != null) connected.close();
                ((Thread) ReflectionHelpers.getField(dongleService.get(), "mainThread")).join(10000);
            }
            if (serverService != null) {
                // Pending main-looper work runs before the receiver is removed.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // The receiver is on the application context, so it has to be removed by hand or
                // later tests would get its broadcasts.
                app.unregisterReceiver((android.content.BroadcastReceiver) ReflectionHelpers.getField(serverService.get(), "eventReceiver"));
                ServerLinkTest.stopServerService(serverService);
            }
        } finally {
            if (server != null) server.stop();
            TimeUtils.setServerTimeOffset(0);
        }
    }

    /** Runs the services that the app started, as the phone would. */
    private void runStartedServices() {
        // Robolectric only queues started services, so this drains the queue. The first
        // CobraMainService intent creates the service, and later ones reach the same instance with
        // startId 2. A second server intent is dropped.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(CobraMainService.class.getName()) && dongleService == null) {
                dongleService = Robolectric.buildService(CobraMainService.class, started).create().startCommand(0, 1);
            } else if (name.equals(CobraMainService.class.getName())) {
                dongleService.withIntent(started).startCommand(0, 2);
            } else if (name.equals(CobraServerMainService.class.getName()) && serverService == null) {
                serverService = Robolectric.buildService(CobraServerMainService.class, started).create().startCommand(0, 1);
            }
        }
    }

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's start-up work queue its services before they are run.
        AppStart.settle(300);
        runStartedServices();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void driveMonitorShowsThePollsAndTheTrip() throws Exception {
        server = Screen.server();
        // A trip on the dongle's clock past mid-2018, when its ticks passed 2^31.
        int end = 0xC0000000;
        // 123456 comes back as "12345.6 Km", read as tenths. Both records belong to trip 42 and
        // lie 400 ticks apart.
        dongle.poll(123456, 88, 42, 0x06).record(new StandInDongle.Record(0, 42, end - 400, 0, 0, 0, 0))
                .record(new StandInDongle.Record(1, 42, end, 125, 600, 92, 30));
        MainActivity activity = open();

        await("the speed", () -> text(activity, R.id.txtSpeed).equals("88 Km/h"));
        assertTrue(activity.findViewById(R.id.ivConnstate).isEnabled());
        assertTrue(activity.findViewById(R.id.ivEngineState).isEnabled());
        assertEquals("12345.6 Km", text(activity, R.id.txtMileage));
        assertEquals(88, (int) (Integer) ReflectionHelpers.getField(activity.findViewById(R.id.speedView), "currentValue"));
        await("the trip distance", () -> text(activity, R.id.txtCurrentTripDistance).equals("13 Km"));
        assertEquals("00:10", text(activity, R.id.txtCurrentTripDuration).substring(0, 5));
        // The mask reads the ticks as unsigned. Without it the negative int would give a date
        // before the epoch.
        long start = TimeUtils.ticksToDate((end - 400) & 0xFFFFFFFFL).getTime();
        await("the trip events", () -> app.getComponent().getTripEvents(0, 10).size() == 2);
        // Compared as sets, because the order of the events is not fixed.
        java.util.Set<Long> times = new java.util.HashSet<>();
        for (TripEvent event : app.getComponent().getTripEvents(0, 10)) times.add(event.getTripTimestamp());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(start, TimeUtils.ticksToDate(end & 0xFFFFFFFFL).getTime())), times);
        assertEquals(start, app.getComponent().loadTrip(42, 0, false).getStartTime().getTime());
    }

    @Test
    public void bluetoothPromptAndTheCrashFirmwareAndSosPanels() {
        // A disabled adapter makes the screen ask for Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = open();

        assertEquals("Please enable Bluetooth device to use this app", dialogMessage());
        answer(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started(activity).getAction());

        // The action strings must match the ones the library broadcasts.
        activity.sendBroadcast(new Intent("com.tordefen.obdlibrary.ACTION_CRASH_EVENT"));
        AppStart.settle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crashPanel).getVisibility());

        Record stage = new Record(1, "OBD", "OBD_FW_1.00.316");
        stage.setStage(2);
        stage.setProgress(40);
        activity.sendBroadcast(new Intent("com.tordefen.obdlibrary.FIRMWARE_UPGRADE_EVENT").putExtra("EXTRA_FW_UPGRADE_EVENT", stage));
        AppStart.settle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firmwareUpgradePanel).getVisibility());
        assertTrue(((android.widget.ProgressBar) activity.findViewById(R.id.firmwareProgressBar)).getProgress() > 0);

        View sos = activity.findViewById(R.id.btSOS);
        // The same touch-down sent twice opens the SOS panel and then closes it again.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        sos.dispatchTouchEvent(down);
        AppStart.settle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelSOS).getVisibility());
        sos.dispatchTouchEvent(down);
        AppStart.settle(1000);
        assertFalse(activity.findViewById(R.id.panelSOS).getVisibility() == View.VISIBLE);
    }

    /**
     * Tab 1 holds the trip list.
     */
    private ListView tripList(MainActivity activity) {
        activity.getActionBar().setSelectedNavigationItem(1);
        AppStart.settle(300);
        return (ListView) activity.findViewById(R.id.tripList);
    }

    @Test
    public void tripsAreListedPagedAndOpenedOnTheirMap() throws Exception {
        server = Screen.server();
        MainActivity activity = open();
        ListView list = tripList(activity);

        await("the trips", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        View first = list.getAdapter().getView(0, null, list);
        // Only the first four characters are compared, so the unit that follows does not matter.
        assertEquals("62.4", ((TextView) first.findViewById(R.id.txtDist)).getText().toString().substring(0, 4));
        // Trip 12 ends in Lausanne; trip 11 starts there and ends 17 km from any listed place.
        await("the addresses", () -> "Lausanne".equals(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtLocD)).getText().toString()));
        assertEquals("Lausanne", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtLoc)).getText().toString());
        assertEquals("Unknown position", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtLoc)).getText().toString());
        assertTrue(text(activity, R.id.lbLastUpdate).length() > 0);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppStart.settle(300);
        list.getAdapter().getView(0, null, list);
        // The map is loaded from the static-map service and the trip from the device's trip path,
        // both answered with 200.
        await("the map", () -> server.log.stream().anyMatch(line -> line.startsWith("GET /maps/api/staticmap -> 200")));
        assertTrue(server.log.stream().anyMatch(line -> line.contains("device/D-1001/trip/12 -> 200")));

        ((TripFragment) ((MainPagerAdapter) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(1)).onRefresh();
        // A refresh asks for the trip summary a second time.
        await("the reload", () -> server.log.stream().filter(line -> line.contains("trips/summary")).count() >= 2);
        first.findViewById(R.id.btShareTrip).performClick();
        assertEquals("Tap a trip to see its map. Share it with the button on its right.", dialogMessage());
    }

    @Test
    public void noTripsAndAFailedLoadAreAnsweredWithTheirMessages() throws Exception {
        // No tracking server runs yet, so the trip load fails.
        MainActivity activity = open();
        tripList(activity);
        await("the failure", () -> activity.findViewById(R.id.msgPanel).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.txtMsg).length() > 0);

        // The device key in the server's data is renamed, so the device has no trips.
        server = Screen.server("\"D-1001\": [", "\"D-9999\": [");
        tap(activity, R.id.btReloadTrips);
        await("the message", () -> "No trips found.".equals(text(activity, R.id.txtMsg)));
    }

    @Test
    public void liveTripEventsAreListedAndReloaded() {
        TripEvent event = new TripEvent();
        event.setTripId(42);
        event.setEventType("D");
        event.setAccTime(80);
        event.setIdleTime(16);
        event.save();
        TripEventsDetailsActivity activity = Robolectric.buildActivity(TripEventsDetailsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewDetails);
        assertEquals(1, list.getAdapter().getCount());
        // the times are kept in eighths of a second
        View row = list.getAdapter().getView(0, null, list);
        // 80 eighths of a second make 10 sec, and 16 make 2 sec.
        assertEquals("10 sec", ((TextView) row.findViewById(R.id.txtEvtTime)).getText().toString());
        assertEquals("2 sec", ((TextView) row.findViewById(R.id.txtEvtIdleTime)).getText().toString());

        TripEvent next = new TripEvent();
        next.setTripId(42);
        next.setEventType("t");
        next.save();
        // The reload reads the stored events again, so the second one saved above appears.
        tap(activity, R.id.btReloadEvents);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listViewDetails)).getAdapter().getCount());
        assertEquals("Events updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the layout as a phone measures it
    public void behaviourShowsTheScoreAndTheKpis() throws Exception {
        server = Screen.server();
        MainActivity activity = open();
        activity.getActionBar().setSelectedNavigationItem(2);

        await("the score", () -> text(activity, R.id.txtScoreValue).equals("780/1000"));
        assertEquals("70/100", text(activity, R.id.txtKpi1));
        assertEquals("Braking", text(activity, R.id.lbKpi2));
        assertThreeArcsWithReadableLabels((PolarView) activity.findViewById(R.id.polarView));
        tap(activity, R.id.btInfoScore);
        assertEquals("Your score sums up your driving behaviour: speed, braking and acceleration.", dialogMessage());
    }

    @Test
    public void behaviourWithTwoKpisShowsTheThirdEmpty() throws Exception {
        // Removes the Acceleration KPI from the server's data, leaving two.
        server = Screen.server(",\n         {\n          \"name\": \"Acceleration\",\n          \"score\": 75,\n          \"maxScore\": 100\n         }", "");
        MainActivity activity = open();
        activity.getActionBar().setSelectedNavigationItem(2);

        await("the score", () -> text(activity, R.id.txtScoreValue).equals("780/1000"));
        assertEquals("Braking", text(activity, R.id.lbKpi2));
        // A KPI with no data shows as "0/0".
        assertEquals("0/0", text(activity, R.id.txtKpi3));
    }

    /** Each arc lies inside the view as a ring with its hole, and each label stands on a block of another colour inside it. */
    private static void assertThreeArcsWithReadableLabels(PolarView polar) {
        List<RectF> arcs = new ArrayList<>();
        List<RectF> blocks = new ArrayList<>();
        List<Integer> blockColours = new ArrayList<>();
        List<Paint> labels = new ArrayList<>();
        List<float[]> labelPoints = new ArrayList<>();
        // The canvas only records the calls. Arcs, rects and labels are paired by the order in
        // which they are drawn.
        polar.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                // A stroke narrower than the oval leaves a hole in the ring.
                assertTrue("a ring of radius " + oval.width() / 2, oval.width() > paint.getStrokeWidth());
                RectF drawn = new RectF(oval);
                // Grows the oval by half the stroke on each side, to the painted edge. A 100-wide
                // oval with a stroke of 20 covers 120.
                drawn.inset(-paint.getStrokeWidth() / 2, -paint.getStrokeWidth() / 2);
                arcs.add(drawn);
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                blocks.add(new RectF(left, top, right, bottom));
                blockColours.add(paint.getColor());
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(paint);
                labelPoints.add(new float[] {x, y});
            }
        });
        RectF view = new RectF(0, 0, polar.getWidth(), polar.getHeight());
        assertEquals(3, arcs.size());
        assertEquals(3, labels.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(arcs.get(i).toString(), view.contains(arcs.get(i)));
            assertTrue(blocks.get(i).toString(), view.contains(blocks.get(i)) && blocks.get(i).contains(labelPoints.get(i)[0], labelPoints.get(i)[1]));
            // A label the same colour as its block could not be read.
            assertTrue(blockColours.get(i) != labels.get(i).getColor());
        }
    }

    @Test
    public void contractIsShownAndLogOutClearsTheAccount() throws Exception {
        server = Screen.server();
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.string.contract);
        AppStart.settle(300);

        await("the contract", () -> text(activity, R.id.txtContractNumber).equals("UBI-2026-1001"));
        assertEquals("Golf", text(activity, R.id.txtModel));
        assertTrue(text(activity, R.id.txtActivationDate).matches("\\d\\d/01/2026"));
        assertTrue(text(activity, R.id.txtExpirationDate).matches("\\d\\d/01/2027"));
        View contract = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertTrue(contract.getBackground() != null && contract.isClickable());
        // The dongle service ends first, so that no poll of the dongle is on its way while the
        // account is cleared.
        dongleService.destroy();
        ((Thread) ReflectionHelpers.getField(dongleService.get(), "mainThread")).join(10000);
        // Set to null so the teardown does not destroy the service a second time.
        dongleService = null;
        AppStart.settle(300);
        tap(activity, R.id.btLogout);
        assertEquals("Do you want to log out?", dialogMessage());
        answer(true);
        AppStart.settle(1500);
        // Logging out returns to the start screen, empties gX and unpairs the dongle.
        assertEquals(StartupActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("", Params.getString("gX"));
        assertFalse(app.getComponent().isPaired());
    }
}
