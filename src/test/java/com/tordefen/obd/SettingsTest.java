package com.tordefen.obd;

import static com.tordefen.obd.Screen.answer;
import static com.tordefen.obd.Screen.await;
import static com.tordefen.obd.Screen.dialogMessage;
import static com.tordefen.obd.Screen.started;
import static com.tordefen.obd.Screen.tap;
import static com.tordefen.obd.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tordefen.obdlibrary.CobraMainService;
import com.tordefen.obdlibrary.Counters;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.trip.TripEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final CobraOBDServiceApplication app = (CobraOBDServiceApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private TrackingServer server;
    private MainActivity activity;

    @Before
    public void openTheSettings() throws Exception {
        server = Screen.server();
        // These are the serial and firmware values that
        // obdSettingsShowTheDongleAndANewDongleStartsOver reads back on the screen.
        Params.putString("AF", "SN1070000001");
        Params.putString("AH", "OBD_FW_1.00.315");
        Params.commit();
        app.getController().getServerClient().login("driver", "drive2024");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.string.settings);
        AppStart.settle(300);
    }

    @After
    public void stopTheServer() {
        server.stop();
        // Some tests shift the server clock; the reset keeps it from carrying into the next test.
        TimeUtils.setServerTimeOffset(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks an item, by index, in the list dialog that the last tap opened.
     */
    private void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        AppStart.settle(300);
    }

    @Test
    public void wifiOnlyIsSwitchedAndKeptAtTheNextStart() {
        ((Switch) activity.findViewById(R.id.swWiFi)).setChecked(true);
        assertTrue(app.getController().isWifiOnly());

        // The next start: a new controller, given the stored value.
        ReflectionHelpers.setField(app, "controller", null);
        app.onCreate();
        assertTrue(app.getController().isWifiOnly());
    }

    private static boolean noDialogShown() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    @Test
    public void pollingSettingsAreReadEditedAndSaved() {
        tap(activity, R.id.btConfigPolling);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText background = (EditText) dialog.findViewById(R.id.txtBGPollingInterval);
        // The dialog opens with the stored background interval.
        assertEquals("10", background.getText().toString());
        background.setText("5");
        ((EditText) dialog.findViewById(R.id.txtCommandCheckInterval)).setText("3");
        ((Spinner) dialog.findViewById(R.id.spProtocolVersion)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(300);

        Counters saved = app.getComponent().getPollingIntervals();
        assertEquals(5, saved.getPollingBackgroundInterval());
        assertEquals(2, app.getComponent().getProtocolVersion());
        // A command check interval of 3 gives a polling interval of 180.
        assertEquals(180, app.getController().getPollingInterval());

        // A field left empty saves nothing.
        tap(activity, R.id.btConfigPolling);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtBGPollingInterval)).setText("");
        ((EditText) dialog.findViewById(R.id.txtCommandCheckInterval)).setText("9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(300);
        // Both values stay unchanged: the empty field makes the whole dialog save nothing, the 9
        // included.
        assertEquals(5, app.getComponent().getPollingIntervals().getPollingBackgroundInterval());
        assertEquals(180, app.getController().getPollingInterval());
    }

    @Test
    public void unitsAndFormatsAreChosen() {
        tap(activity, R.id.txtUnits);
        tap(activity, R.id.txtDistance);
        choose(1);
        tap(activity, R.id.txtDateFormat);
        choose(1);
        tap(activity, R.id.txtTimeFormat);
        choose(1);
        // Back on the settings page, the units line joins the three choices with " - ".
        tap(activity, R.id.btBack);

        assertEquals(prefs.getString("distance_units", "") + " - " + prefs.getString("date_format", "") + " - " + prefs.getString("time_format", ""), text(R.id.txtUnits));
        // Item 1 of the distance list stores a unit that begins with "m".
        assertTrue(prefs.getString("distance_units", "km/h").startsWith("m"));
    }

    @Test
    public void languageIsSavedAndAppliedAtTheNextStart() {
        tap(activity, R.id.txtLanguage);
        choose(1);
        assertEquals("Restart the application to apply the change.", dialogMessage());
        // Item 1 of the language list is Slovak.
        assertEquals("sk", prefs.getString("language", null));
        // Called by hand, as the next start would.
        app.applyLanguage();
        assertEquals("sk", app.getResources().getConfiguration().locale.getLanguage());

        // A new activity loads its labels in the new locale.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.string.settings);
        AppStart.settle(300);
        assertEquals("Iba Wi-Fi", text(R.id.swWiFi));
        assertEquals("Vymazať jazdy", text(R.id.btDeleteTrips));
        // Labels from the settings, contract and passcode pages are collected as newline-separated
        // text and checked together below.
        String labels = AppStart.texts(activity.findViewById(R.id.container));
        shadowOf(activity).clickMenuItem(R.string.contract);
        AppStart.settle(300);
        labels += AppStart.texts(activity.findViewById(R.id.container));
        shadowOf(activity).clickMenuItem(R.string.settings);
        AppStart.settle(300);
        tap(activity, R.id.txtUsePasscode);
        labels += AppStart.texts(activity.findViewById(R.id.container));
        List<String> shown = Arrays.asList(labels.split("\n"));
        assertTrue(shown.containsAll(Arrays.asList("Garážový režim", "Zmluva", "Priezvisko", "Zmazať")));
        // On failure the message lists every label that was shown.
        assertTrue(shown.toString(), Collections.disjoint(shown, Arrays.asList("Garage mode", "GPS alarm", "Passcode", "Notification",
                "Contract", "Type", "Last name", "First name", "Activation", "Expiration", "Maker", "Plate", "Colour", "Del")));
    }

    @Test
    public void passcodeIsTurnedOnChangedAndOff() {
        tap(activity, R.id.txtUsePasscode);
        // split("") gives the eight single digits: the passcode, then its confirmation. Each key
        // is found by its digit tag.
        for (String digit : "13571357".split("")) {
            activity.findViewById(R.id.container).findViewWithTag(digit).performClick();
        }
        AppStart.settle(300);
        assertEquals("1", prefs.getString("passcode_mode", null));
        assertEquals("1357", prefs.getString("passcode", null));

        tap(activity, R.id.btChangePasscode);
        for (String digit : "24682468".split("")) {
            activity.findViewById(R.id.container).findViewWithTag(digit).performClick();
        }
        AppStart.settle(300);
        assertEquals("2468", prefs.getString("passcode", null));

        tap(activity, R.id.txtUsePasscode);
        // Turning the passcode off stores an empty mode, not a missing one.
        assertEquals("", prefs.getString("passcode_mode", null));
        assertEquals("Disabled", text(R.id.txtUsePasscode));
    }

    @Test
    public void passwordChangeAnswersMismatchAndWrongOldPassword() {
        tap(activity, R.id.btChangePassword);
        type(activity, R.id.txtOldPwd, "drive2024");
        type(activity, R.id.txtNewPwd, "newSecret9");
        type(activity, R.id.txtConfPwd, "other");
        tap(activity, R.id.btChangePwd);
        assertEquals("The new passwords do not match.", dialogMessage());
        // The fields keep their text after the dialog, so only the changed field is typed again.
        answer(true);

        type(activity, R.id.txtOldPwd, "wrong");
        type(activity, R.id.txtConfPwd, "newSecret9");
        tap(activity, R.id.btChangePwd);
        assertTrue(dialogMessage().contains("The current password is wrong"));
        answer(true);

        // New and confirmed passwords match now, so only the old one decides.
        type(activity, R.id.txtOldPwd, "drive2024");
        tap(activity, R.id.btChangePwd);
        // Log lines read "path -> status body".
        await("the change", () -> server.log.stream().anyMatch(line -> line.contains("password/update -> 200 {}")));
    }

    @Test
    public void securityCodeIsChanged() {
        tap(activity, R.id.btChangeSecCode);
        type(activity, R.id.txtOldPwd, "drive2024");
        type(activity, R.id.txtNewPwd, "code2025");
        type(activity, R.id.txtConfPwd, "code2025");
        tap(activity, R.id.btChangePwd);

        await("the change", () -> server.log.stream().anyMatch(line -> line.contains("updatePassword -> 200")));
        assertTrue(server.log.stream().anyMatch(line -> line.contains("\"passwordUpdated\":\"true\"")));
    }

    @Test
    public void garageModeIsSentToTheServer() {
        tap(activity, R.id.txtGarageMode);
        await("the garage mode", () -> "Enabled".equals(text(R.id.txtGarageMode)));
        assertEquals("GARAGE_DURATION=0 TRANSPORT_DURATION=-1 FORCED_UNSET_DURATION=-1", server.specialModes.get("D-1001"));
        assertTrue(prefs.getBoolean("garage_mode", false));
    }

    @Test
    public void gpsAlarmAndForegroundNotificationAreToggled() {
        tap(activity, R.id.txtGpsAlarm);
        // The default is true, so false shows the toggle wrote the value.
        assertFalse(prefs.getBoolean("gps_alarm", true));

        // Only turning the notification off asks for confirmation; turning it back on must show no
        // dialog.
        tap(activity, R.id.txtUseForeground);
        assertEquals("Without the notification, the service may be stopped by the phone. Disable it?", dialogMessage());
        answer(true);
        await("the notification off", () -> "Disabled".equals(text(R.id.txtUseForeground)));
        assertFalse(app.getComponent().isForegroundEnabled());
        AppStart.settle(300);
        assertTrue(noDialogShown());
        tap(activity, R.id.txtUseForeground);
        await("the notification on", () -> "Enabled".equals(text(R.id.txtUseForeground)));
        assertTrue(app.getComponent().isForegroundEnabled());
        AppStart.settle(300);
        assertTrue(noDialogShown());
    }

    @Test
    public void allTripsAreDeletedAndThePairingKept() {
        // Pairing values are stored first, to check that deleting trips keeps them.
        prefs.edit().putString("defaultDongle", "1070_STANDIN\n00:80:25:10:70:01").putString("pinCode", "1234").commit();
        TripEvent stored = new TripEvent();
        stored.setTripId(5);
        stored.save();
        tap(activity, R.id.btDeleteTrips);
        assertEquals("Delete all the trips stored on this phone?", dialogMessage());
        answer(true);
        AppStart.settle(800);
        assertEquals(0, app.getComponent().getTripEvents(0, 10).size());
        assertTrue(app.getComponent().isPaired());
        assertEquals("1234", prefs.getString("pinCode", null));
    }

    @Test
    public void logIsSentAndTheTripReportOpened() {
        com.tordefen.obdlibrary.log.AppLogger.putParam("serialnumber", "SN1070000001");
        tap(activity, R.id.btSendLog);
        assertEquals("Send the log?", dialogMessage());
        // Nothing is uploaded before the confirmation.
        assertEquals(0, server.logUploads.size());
        answer(true);
        await("the log upload", () -> server.logUploads.size() == 1);

        tap(activity, R.id.btTripReport);
        assertEquals(TripEventsDetailsActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void obdSettingsShowTheDongleAndANewDongleStartsOver() {
        prefs.edit().putString("defaultDongle", "1070_STANDIN\n00:80:25:10:70:01").commit();
        // A dongle is set so its address can be shown.
        app.getComponent().setDongle(app.getComponent().createDongle(app, "00:80:25:10:70:01", "1070_STANDIN"));
        tap(activity, R.id.txtSN);
        assertEquals("SN1070000001", text(R.id.txtSN));
        assertEquals("OBD_FW_1.00.315", text(R.id.txtVersion));
        assertEquals("00:80:25:10:70:01", text(R.id.txtMacAddress));

        tap(activity, R.id.btDiscovery);
        // Confirming forgets the pairing and starts over at the startup screen.
        answer(true);
        assertEquals(StartupActivity.class.getName(), started(activity).getComponent().getClassName());
        assertFalse(app.getComponent().isPaired());
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void phoneSlotsAreListedAddedRemovedAndCleared() throws Exception {
        // Slots 0 and 1 are filled, so panels 1 and 2 show and panel 3 is hidden.
        StandInDongle dongle = StandInDongle.standard().text(0xF8000000L, 16, "OBD_FW_1.00.325")
                .phone(0, "PHONE-A", "Pixel 7").phone(1, "PHONE-B", "Galaxy S9").nearby();
        prefs.edit().putString("defaultDongle", dongle.name + "\n" + dongle.address).putString("pinCode", "1234").commit();
        app.getComponent().setProtocolVersion(2);
        // This test does not pass through the pairing, so it starts the dongle service itself.
        ServiceController<CobraMainService> service = Robolectric.buildService(CobraMainService.class).create().startCommand(0, 1);
        try {
            // The dongle has been polled, so the service has reached it.
            await("the dongle", () -> dongle.polls > 0);
            tap(activity, R.id.txtSN);
            await("the phone slots", () -> shown(R.id.phonePanel2) && !shown(R.id.phonePanel3));
            assertEquals("PHONE-A\nPixel 7", text(R.id.txtPhoneName1));

            tap(activity, R.id.btAddNewPhone);
            answer(true);
            await("this phone added", () -> dongle.peek(0xF8000400L + 2 * 29 + 28) == 1);
            tap(activity, R.id.btEditPhone1);
            answer(true);
            await("the first phone removed", () -> !shown(R.id.phonePanel1) && shown(R.id.phonePanel3));
            // After the first phone is removed, panel 3 shows this phone.
            assertEquals("020000A1B2C3\n" + android.os.Build.MODEL, text(R.id.txtPhoneName3));

            tap(activity, R.id.btClearBondingTable);
            answer(true);
            await("the other phones cleared", () -> !shown(R.id.phonePanel2) && shown(R.id.phonePanel3));
        } finally {
            service.destroy();
            app.getComponent().getDongle().close();
            ((Thread) ReflectionHelpers.getField(service.get(), "mainThread")).join(10000);
        }
    }
}
