package com.tordefen.obd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.tordefen.standin.AppStart;
import com.tordefen.standin.TrackingServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What a person does on the screens under test: type, tap, read and answer the dialogs, with the
 * main thread and its clock running meanwhile.
 */
public final class Screen {

    /**
     * Static helpers only.
     */
    private Screen() {
    }

    /** The tracking server stand-in on its sample data, with the given text replaced in it. */
    public static TrackingServer server(String... replacements) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        String data = new String(Files.readAllBytes(new File("stubs/host/java/com/tordefen/standin/tracking-server.json").toPath()));
        // Arguments come in pairs of old and new text; String.replace changes every occurrence,
        // and an odd last argument is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        // Edits go to a temporary copy, so the sample file stays unchanged.
        File file = File.createTempFile("tracking-server", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes());
        return new TrackingServer(file, 80, 443, new File("target/standin.p12"), "standin");
    }

    static void await(String what, BooleanSupplier condition) {
        // The condition is checked first, so one that already holds returns without settling.
        // Otherwise the clock runs in 50 ms steps for up to 20 s of wall time, then the test
        // fails.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            AppStart.settle(50);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppStart.settle(200);
    }

    /** The message dialog on the screen, once one is there. */
    static Dialog dialog() {
        // Only a showing dialog with a message view counts, so list dialogs and the ones already
        // dismissed are not taken for it.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.txtMsg)).getText().toString();
    }

    /** Taps the dialog's OK or cancel button. */
    static void answer(boolean ok) {
        Dialog dialog = dialog();
        dialog.findViewById(ok ? R.id.btOk : R.id.btCancel).performClick();
        // Reset so the next dialog() does not find this same dialog again.
        ShadowDialog.reset();
        AppStart.settle(300);
    }

    /** The activity that the given one starts next. */
    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // Each call consumes one intent, so a second call returns the activity started after it.
        await("an activity started", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }
}
