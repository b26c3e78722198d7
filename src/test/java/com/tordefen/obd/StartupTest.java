package com.tordefen.obd;

import static com.tordefen.obd.Screen.answer;
import static com.tordefen.obd.Screen.await;
import static com.tordefen.obd.Screen.dialogMessage;
import static com.tordefen.obd.Screen.started;
import static com.tordefen.obd.Screen.tap;
import static com.tordefen.obd.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.params.Params;
import com.tordefen.standin.AppStart;
import com.tordefen.standin.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final CobraOBDServiceApplication app = (CobraOBDServiceApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private TrackingServer server;

    @Before
    public void forgetTheAccount() {
        // Cleared before each test, so only tests that call storeCredentials start with stored
        // values.
        Params.putString("gW", "");
        Params.putString("gX", "");
        Params.commit();
    }

    @After
    public void stopTheServer() {
        // Some tests start no server, so it can be null here.
        if (server != null) server.stop();
        TimeUtils.setServerTimeOffset(0);
    }

    private StartupActivity start() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The settle lets the startup run its automatic steps, such as logging in with stored
        // values.
        AppStart.settle(500);
        return activity;
    }

    private boolean shown(StartupActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void storeCredentials() {
        Params.putString("gW", "driver");
        Params.putString("gX", "drive2024");
        Params.commit();
    }

    @Test
    public void storedCredentialsLogInAndAnOutdatedAppIsTold() throws Exception {
        // A minimal version of 9.0.0 makes the app count as outdated.
        server = Screen.server("\"minimalVersion\": \"1.0.0\"", "\"minimalVersion\": \"9.0.0\"");
        storeCredentials();

        start();
        assertEquals("A new version of the application is available.", dialogMessage());
        // Declining the update continues; with no dongle stored, that leads to the pairing.
        answer(false);
        // No activity reference is kept here, so null is passed.
        assertEquals(PairingActivity.class.getName(), started(null).getComponent().getClassName());
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("POST /rest-services/session -> 200")));
    }

    @Test
    public void typedCredentialsLogInAndTheTermsAreShown() throws Exception {
        server = Screen.server();
        StartupActivity activity = start();

        type(activity, R.id.txtUsername, "driver");
        type(activity, R.id.txtPassword, "drive2024");
        tap(activity, R.id.chkShowPassword);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((TextView) activity.findViewById(R.id.txtPassword)).getInputType());
        tap(activity, R.id.btLogin);

        await("the terms", () -> shown(activity, R.id.frameTerms));
        assertEquals("driver", Params.getString("gW"));
    }

    @Test
    public void emptyFieldsAreAnsweredWithTheirMessages() {
        StartupActivity activity = start();

        tap(activity, R.id.btLogin);
        assertEquals("Please enter your user name and password.", dialogMessage());
        answer(true);
        tap(activity, R.id.btForgotPassword);
        assertEquals("Please enter your user name.", dialogMessage());
    }

    @Test
    public void wrongPasswordShowsTheFailureAndItsChoices() throws Exception {
        server = Screen.server();
        TripEvent stored = new TripEvent();
        stored.setTripId(3);
        stored.save();
        StartupActivity activity = start();

        type(activity, R.id.txtUsername, "driver");
        type(activity, R.id.txtPassword, "wrong");
        tap(activity, R.id.btLogin);

        assertEquals("Wrong user name or password", dialogMessage());
        // dialog() finds the same dialog again, as it is still showing.
        TextView retry = (TextView) Screen.dialog().findViewById(R.id.btOk);
        TextView offline = (TextView) Screen.dialog().findViewById(R.id.btCancel);
        assertEquals("Retry", retry.getText().toString());
        assertEquals("Continue without login", offline.getText().toString());
        // Continuing without login still opens the pairing.
        answer(false);
        assertEquals(PairingActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void unreachableServerIsToldInASentence() {
        // No server is started, so the login cannot reach one.
        StartupActivity activity = start();

        type(activity, R.id.txtUsername, "driver");
        type(activity, R.id.txtPassword, "drive2024");
        tap(activity, R.id.btLogin);
        assertEquals("An unexpected error occurred. Please try again.", dialogMessage());
    }

    @Test
    public void forgottenPasswordIsRecovered() throws Exception {
        server = Screen.server();
        StartupActivity activity = start();

        type(activity, R.id.txtUsername, "driver");
        tap(activity, R.id.btForgotPassword);
        assertEquals("A new password was requested.", dialogMessage());
        answer(true);
        // The second message only comes after the first is acknowledged.
        assertEquals("A new password was sent to driver@example.com", dialogMessage());
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("PUT /smi-225/forgottenPassword -> 200")));
    }

    @Test
    public void acceptedTermsOfferThePasscodeAndDeclinedTermsLogOut() throws Exception {
        server = Screen.server();
        storeCredentials();
        StartupActivity activity = start();
        await("the terms", () -> shown(activity, R.id.frameTerms));

        tap(activity, R.id.btAcceptTerms);
        assertTrue(prefs.getBoolean("terms_accepted2", false));
        assertTrue(shown(activity, R.id.askPasscodePanel));

        // The flag is reset so the terms show again at the next start.
        prefs.edit().putBoolean("terms_accepted2", false).commit();
        StartupActivity again = start();
        await("the terms", () -> shown(again, R.id.frameTerms));
        tap(again, R.id.btDecline);
        // Declining finishes the activity and empties the value that storeCredentials filled.
        await("the log out", again::isFinishing);
        assertEquals("", Params.getString("gX"));
    }

    @Test
    public void passcodeIsSetThenAskedAtTheNextStart() throws Exception {
        server = Screen.server();
        storeCredentials();
        prefs.edit().putBoolean("terms_accepted2", true).commit();
        StartupActivity activity = start();
        await("the passcode offer", () -> shown(activity, R.id.askPasscodePanel));

        tap(activity, R.id.btSetPasscode);
        // Eight digits: the passcode, then its confirmation.
        for (String digit : "25802580".split("")) {
            activity.findViewById(R.id.startup_fragment).findViewWithTag(digit).performClick();
        }
        AppStart.settle(500);
        assertEquals("1", prefs.getString("passcode_mode", null));
        assertEquals("2580", prefs.getString("passcode", null));

        StartupActivity next = start();
        await("the passcode screen", () -> next.findViewById(R.id.txtPasscode) != null);
        // Three wrong four-digit passcodes reset the account.
        for (int attempt = 0; attempt < 3; attempt++) {
            for (String digit : "1111".split("")) {
                next.findViewById(R.id.startup_fragment).findViewWithTag(digit).performClick();
            }
        }
        assertEquals("Too many wrong passcodes: your account was reset. Please log in again.", dialogMessage());
        answer(true);
        assertEquals("", Params.getString("gW"));
        assertEquals(StartupActivity.class.getName(), started(next).getComponent().getClassName());
    }

    @Test
    public void loginRoutesToPairingOrToTheMainScreen() throws Exception {
        server = Screen.server();
        storeCredentials();
        // With the passcode off, the start goes straight on: to the pairing without a stored
        // dongle, to the main screen with one.
        prefs.edit().putBoolean("terms_accepted2", true).putString("passcode_mode", "").commit();

        start();
        assertEquals(PairingActivity.class.getName(), started(null).getComponent().getClassName());

        prefs.edit().putString("defaultDongle", "1070_STANDIN\n00:80:25:10:70:01").commit();
        start();
        assertEquals(MainActivity.class.getName(), started(null).getComponent().getClassName());
    }
}
