package com.tordefen.obdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateGPSActivityTest {

    /**
     * Depth-first search for the first Button whose text equals the given text exactly. Returns
     * null when none matches, so a renamed button makes the click below throw a
     * NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void itsButtonOpensTheLocationSettings() {
        ActivateGPSActivity activity = Robolectric.setupActivity(ActivateGPSActivity.class);

        button(activity.getWindow().getDecorView(), "Turn on GPS").performClick();

        // The click has to do both things: start the location settings screen and finish the
        // prompt.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
