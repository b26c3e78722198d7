package com.tordefen.obdlibrary.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsManagerTest {

    private final GpsManager gps = new GpsManager(RuntimeEnvironment.getApplication());

    @After
    public void forgetTheServerTime() {
        // The server time offset is static, so it is cleared to keep it from leaking into other
        // tests.
        TimeUtils.setServerTimeOffset(0);
    }

    private static Location fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(6.1432);
        location.setAccuracy(10);
        location.setTime(time);
        return location;
    }

    @Test
    public void fixIsRecentForFiveSecondsAfterItCame() {
        TimeUtils.setServerTimeOffset(System.currentTimeMillis());
        // The fix is already 2 s old when it arrives. The window counts from arrival, so 6 s of
        // looper time must pass before it ends.
        gps.onLocationChanged(fix(46.2044, TimeUtils.getServerDate().getTime() - 2000));
        assertTrue(gps.hasRecentFix());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(gps.hasRecentFix());
    }

    @Test
    public void historyWithoutADeltaCountsNone() {
        // Truncated to whole seconds, e.g. 12345 becomes 12000, so both fix times land on second
        // boundaries.
        long now = System.currentTimeMillis() / 1000 * 1000;
        gps.onLocationChanged(fix(46.2044, now - 4000));
        gps.onLocationChanged(fix(46.5197, now));

        // Both fixes lie inside the 9-second range. Even so, with this third argument byte 20 of
        // the 21 decoded bytes must be 0.
        byte[] sent = CompactNavFormat.decodeCompactBytes(gps.encodeHistoryRange(now - 9000, now, ""));
        assertEquals(21, sent.length);
        assertEquals(0, sent[20]);
    }
}
