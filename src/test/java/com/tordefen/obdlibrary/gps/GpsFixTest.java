package com.tordefen.obdlibrary.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class GpsFixTest {

    /** Packs fields of the given bit widths, most significant first, into 19 bytes. */
    private static byte[] pack(long[] values, int[] widths) {
        BigInteger bits = BigInteger.ZERO;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            bits = bits.shiftLeft(widths[i]).or(BigInteger.valueOf(values[i]));
            count += widths[i];
        }
        // Left-aligns the fields in 152 bits, which is 19 bytes; the 151 bits of fix() leave one
        // zero bit at the end. Values must be non-negative and fit their width, because or()
        // doesn't mask them.
        bits = bits.shiftLeft(152 - count);
        byte[] raw = bits.toByteArray();
        byte[] data = new byte[19];
        // toByteArray adds a sign byte when the top bit is set (20 bytes) and drops leading zero
        // bytes. This copy right-aligns the result into exactly 19 bytes.
        System.arraycopy(raw, Math.max(0, raw.length - 19), data, Math.max(0, 19 - raw.length), Math.min(19, raw.length));
        return data;
    }

    /**
     * Offsets keep the signed fields positive. Latitude 51.5 is 5150000 + 9000000 = 14150000.
     * Longitude -0.12 is -12000 + 18000000 = 17988000. Altitude 35 is 35 + 1000. Year 26 decodes
     * as 2026.
     */
    private static byte[] fix(int fixValid) {
        // valid, day, month, year, hour, minute, second, lat, lon, speed, bearing, altitude, age,
        // data flag, satellites, differential, reserved, fix valid, fix quality
        return pack(new long[] {1, 12, 12, 26, 20, 54, 30, 5150000 + 9000000, -12000 + 18000000, 88, 270, 35 + 1000, 7, 1, 9, 1, 1, fixValid, 0},
                new int[] {1, 5, 4, 7, 5, 6, 6, 25, 26, 9, 9, 14, 24, 1, 5, 1, 1, 1, 1});
    }

    @Test
    public void decodesTheNineteenByteFix() {
        GpsFix gps = new GpsFix(fix(1));

        assertEquals(51.5, gps.getLatitude(), 1e-9);
        assertEquals(-0.12, gps.getLongitude(), 1e-9);
        assertEquals(88, gps.getSpeed());
        assertEquals(270, gps.getBearing());
        assertEquals(35, gps.getAltitude());
        assertEquals(9, gps.getSatelliteCount());
        assertTrue(gps.isFixValid());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(gps.getTimestamp());
        assertEquals(2026, utc.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, utc.get(Calendar.MONTH));
        assertEquals(12, utc.get(Calendar.DAY_OF_MONTH));
        assertEquals(20, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(54, utc.get(Calendar.MINUTE));
        assertEquals(30, utc.get(Calendar.SECOND));

        assertFalse(new GpsFix(fix(0)).isFixValid());
    }

    @Test
    public void locationWithoutItsRecordTimeKeepsItsFix() {
        // time, status, date, time of day, latitude, longitude, speed, bearing, altitude, mode,
        // satellites, good fixes, flag, fix time: the 14 fields, without the record's time
        String record = "1796935200000,A,121226,205430,51.5,-0.12,88,270.0,35.0,u,9,20,0,1796935200000";

        // The 1e-5 tolerance matches the steps in which the latitude is packed.
        assertEquals(51.5, new GpsFix(CompactNavFormat.toCompactNavBytes(record, true)).getLatitude(), 1e-5);
        assertNotEquals("AAAAAAAAAAAAAAAAAAAAAAAAA", CompactNavFormat.toCompactNav(record, true));
    }

    @Test
    public void tripWithoutItsEndsHasARouteThroughItsEvents() {
        Trip trip = new Trip();
        List<TripEvent> events = new ArrayList<>();
        // Two events without fixes give no route. A fix on just one of them is enough for one.
        for (int i = 0; i < 2; i++) {
            events.add(new TripEvent());
        }
        trip.setEvents(events);
        assertFalse(trip.hasRoute());

        events.get(1).setGpsFix(new GpsFix(fix(1)));
        assertTrue(trip.hasRoute());
    }
}
