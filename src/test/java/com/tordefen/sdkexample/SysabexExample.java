/*
 * An example of the embedded SDK (com.sysabex) in use, playing the app that embeds it: with
 * Robolectric as its host and the hub stand-in installed, it initializes the SDK in its application
 * and sends a crash, takes a screenshot on the hub's request, posts an issue, sends a log line and
 * shows and hides the hub's menu; then, in an app without the hub, it shows the lock screen. It
 * prints each step and what the hub received. Run it with the README's example command.
 */
package com.tordefen.sdkexample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.sysabex.common.utils.TransactCode;
import com.sysabex.sdk.Sysabex;
import com.tordefen.standin.AppStart;
import com.tordefen.standin.StandInHub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * A plain Application, so the SDK is set up only by start(). NATIVE graphics makes screenshots
 * draw real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysabexExample {

    /**
     * Runs the test without a JUnit runner: it prints the failures and exits 0 only when
     * everything passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SysabexExample.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * What the embedding app does: it holds the SDK's permissions, shows its activity on top, and
     * initializes the SDK, with the hub installed or not. The hub, or null.
     */
    public static StandInHub start(Activity activity, boolean withHub) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SYSTEM_ALERT_WINDOW);
        // The SDK sees this activity's class as the base activity of the top task.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.baseActivity = new ComponentName(app, activity.getClass());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // The SDK starts once a process.
        ReflectionHelpers.setStaticField(Sysabex.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Sysabex.class, "mIsStarted", false);
        // With the hub's package removed, the SDK finds no hub.
        if (!withHub) shadowOf(app.getPackageManager()).removePackage(StandInHub.PACKAGE);
        StandInHub hub = withHub ? StandInHub.install(app) : null;
        Sysabex.initialize(app);
        // Runs what initialize posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    private static void print(String step, StandInHub hub, TransactCode code) {
        // Waits 500 ms before reading, so "no" means nothing arrived within that time.
        AppStart.settle(500);
        StandInHub.Transaction last = hub.last(code);
        System.out.println(step + ": the hub received " + code + (last == null ? " no" : "") + " transaction");
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInHub hub = start(activity, true);
        print("started", hub, TransactCode.PACKAGE_INFO);

        Sysabex.sendCrash("example crash");
        print("crash sent", hub, TransactCode.CRASH);
        Sysabex.takeScreenshot();
        // The screenshot gets 1500 ms more before its SCREENSHOT_SAVED is read.
        AppStart.settle(1500);
        print("screenshot taken", hub, TransactCode.SCREENSHOT_SAVED);
        System.out.println("  saved at " + hub.last(TransactCode.SCREENSHOT_SAVED).payload().readString());
        hub.send("issue");
        print("issue posted", hub, TransactCode.ISSUE);
        Sysabex.logger().info("a log line");
        print("log line sent", hub, TransactCode.LOGS);
        Sysabex.showMenu();
        System.out.println("menu shown: " + hub.menuShown);
        Sysabex.hideMenu();
        System.out.println("menu hidden: " + !hub.menuShown);

        // A second start in the same test, without the hub; the static reset in start allows it.
        start(activity, false);
        AppStart.settle(500);
        Object lock = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Sysabex.class, "mInstance"), "mLockScreen");
        System.out.println("without the hub, the lock screen is shown: " + (lock != null));
    }
}
