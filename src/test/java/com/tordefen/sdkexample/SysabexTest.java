package com.tordefen.sdkexample;

import static com.tordefen.standin.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sysabex.common.models.DeviceEnvironment;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.automation.Script;
import com.sysabex.sdk.automation.ScriptExecutor;
import com.sysabex.sdk.automation.TestAction;
import com.tordefen.standin.StandInHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every test begins with the hub installed and the SDK started on a ButtonActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysabexTest {

    /** An app's screen with one button, which counts its taps. */
    public static class ButtonActivity extends Activity {
        int taps = 0;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            Button button = new Button(this);
            button.setText("Tap");
            button.setOnClickListener(v -> taps++);
            setContentView(button);
        }
    }

    /**
     * Taken before any start: initializing the SDK replaces the default handler, so it is restored
     * after each test.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private ButtonActivity activity;
    private StandInHub hub;

    @Before
    public void startTheSdk() {
        activity = Robolectric.buildActivity(ButtonActivity.class).setup().get();
        hub = SysabexExample.start(activity, true);
    }

    @After
    public void restoreTheCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void startSendsThePackageInfo() {
        assertNotNull(hub.last(TransactCode.PACKAGE_INFO));
    }

    @Test
    public void crashIsSent() {
        Sysabex.sendCrash("it broke");
        Throwable crash = (Throwable) hub.last(TransactCode.CRASH).payload().readValue(getClass().getClassLoader());
        assertEquals("it broke", crash.getMessage());
    }

    @Test
    public void crashInTheSdkGoesToThePreviousHandlerOnly() {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before the second start, so the SDK's handler hands on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        hub = SysabexExample.start(activity, true);
        RuntimeException crash = new RuntimeException("sdk broke");
        // The top frame is in Sysabex, so the crash counts as the SDK's own: it goes only to the
        // previous handler and no CRASH is sent.
        crash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.sysabex.sdk.Sysabex", "saveScreenshot", "Sysabex.java", 1)});

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), handedOn);
        assertNull(hub.last(TransactCode.CRASH));
    }

    @Test
    public void deviceStateWithoutABatteryLevelIsSentWithout() throws Exception {
        assertEquals("85%", DeviceEnvironment.desiarialize(new JSONObject().put("battery_level", "85%")).serialize().getString("battery_level"));
        // A missing battery level stays missing after a round trip, instead of becoming an empty
        // value.
        assertFalse(DeviceEnvironment.desiarialize(new JSONObject()).serialize().has("battery_level"));
    }

    @Test
    public void screenshotIsTakenOnTheHubsRequestAndSaved() {
        Sysabex.takeScreenshot();
        // Polls up to 50 × 100 ms = 5 s for the saved screenshot.
        for (int i = 0; i < 50 && hub.last(TransactCode.SCREENSHOT_SAVED) == null; i++) settle(100);
        String path = hub.last(TransactCode.SCREENSHOT_SAVED).payload().readString();
        assertTrue(path, new File(path).length() > 0);
    }

    @Test
    public void issueIsPostedWhenTheHubAsks() {
        hub.send("issue");
        settle(200);
        assertNotNull(hub.last(TransactCode.ISSUE));
    }

    @Test
    public void logLineIsSent() {
        Sysabex.logger().info("a log line");
        assertTrue(hub.last(TransactCode.LOGS).payload().readString().contains("a log line"));
    }

    @Test
    public void menuIsShownAndHidden() {
        Sysabex.showMenu();
        assertTrue(hub.menuShown);
        Sysabex.hideMenu();
        assertFalse(hub.menuShown);
    }

    @Test
    public void lockScreenIsShownWithoutTheHub() {
        SysabexExample.start(activity, false);
        settle(200);
        View lock = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Sysabex.class, "mInstance"), "mLockScreen");
        // The lock screen must be attached to a window, not just created.
        assertTrue(lock.isAttachedToWindow());
    }

    @Test
    public void scriptReplaysATapOnAButtonAndTheTapIsRecorded() {
        // A screen shown once the SDK runs: its window reports the user's actions.
        ButtonActivity shown = Robolectric.buildActivity(ButtonActivity.class).setup().get();
        // The button is the whole content view, so the touch lands on it.
        new ScriptExecutor().execute(new Script(Collections.singletonList(new TestAction(TestAction.TOUCH_EVENT, 100, 300, 0)), shown));
        settle(2000);
        assertEquals(1, shown.taps);
        // The replayed action must also reach the hub as LOGS.
        assertNotNull(hub.last(TransactCode.LOGS));
    }
}
