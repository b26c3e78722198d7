package com.tordefen.obdserverlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashToastTest {

    @Test
    public void crashLogToastsShowTheirTextsThroughThePinnedIds() {
        // The service is built but never created, because the toasts only need it as a context for
        // their texts.
        CobraServerMainService service = Robolectric.buildService(CobraServerMainService.class).get();

        new CrashStartToast(service).run();
        assertEquals("Creating the crash log…", ShadowToast.getTextOfLatestToast());
        new CrashDoneToast(service).run();
        assertEquals("Crash log completed", ShadowToast.getTextOfLatestToast());
    }
}
