/*
 * Static helpers for a server-synchronised clock, 125 ms tick conversion, UTC formatting and
 * parsing, hex dumps, string resource lookup and object serialization to files. The clock is
 * shared state: setServerTimeOffset stores an offset in AppComponent.serverTimeOffset.
 * getServerDate, getUtcMillis, formatUtcNow and getTicks all read the time through getServerDate,
 * so they follow the server once an offset is set. millisToTicks, getTicks and ticksToDate use the
 * same epoch and unit, so values convert back and forth, apart from the 125 ms truncation.
 */
package com.tordefen.obdlibrary.format;

import android.os.SystemClock;

import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ObdApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Upper-case digit table, indexed by a 4-bit value from 0 to 15.
     */
    protected static final char hexArray[] = "0123456789ABCDEF".toCharArray();
    /**
     * Shared parser used by parseIsoDate, which resets its time zone before every parse.
     */
    public static SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Reads exactly one serialized object from the file and closes the stream even when reading
     * throws; the caller must cast the result.
     */
    public static Object loadObject(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream ins = new ObjectInputStream(new FileInputStream(file));

        try {
            return ins.readObject();
        } finally {
            ins.close();
        }
    }

    public static String getStringResource(String s) {
        // Looks up a string resource by name in the application's package; getIdentifier returns 0
        // when no such resource exists, and then the name itself is returned unchanged.
        int id = ObdApplication.getInstance().getResources().getIdentifier(s, "string", ObdApplication.getInstance().getPackageName());
        String result = s;
        if (id != 0)
            result = ObdApplication.getInstance().getResources().getString(id);
        return result;
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return "";
        // Each byte takes three characters, two hex digits and a space, so {0x0A, 0xFF} gives "0A
        // FF " with a trailing space.
        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before the nibbles are
            // split.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static Date getServerDate() {
        Date date;
        // An offset of zero means no server time is known, so the device wall clock is used.
        if (AppComponent.serverTimeOffset == 0) {
            date = new Date();
        } else {
            // elapsedRealtime counts from boot and does not change when the wall clock is changed,
            // so adding the offset moves the server time forward by real elapsed time.
            date = new Date(SystemClock.elapsedRealtime() + AppComponent.serverTimeOffset);
        }
        return date;
    }

    public static void setServerTimeOffset(long serverTimestamp) {

        // A zero or negative timestamp clears the offset. Otherwise a server time of 1,000,000
        // taken when elapsedRealtime is 200 gives an offset of 999,800, and 50 ms later
        // getServerDate returns 1,000,050.
        if (serverTimestamp <= 0) {
            AppComponent.serverTimeOffset = 0;
        } else {
            AppComponent.serverTimeOffset = serverTimestamp - SystemClock.elapsedRealtime();
        }
    }

    public static void saveObject(File file, Object o) throws IOException {

        // Creates missing parent directories and removes any old file before writing one object;
        // the stream is closed even when writing fails.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        if (file.exists())
            file.delete();
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
        try {
            oos.writeObject(o);
            oos.flush();
        } finally {
            oos.close();
        }
    }

    public static long getUtcMillis() {
        // Setting a UTC calendar does not change the instant, so the result equals
        // getServerDate().getTime().
        Calendar ca1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ca1.setTime(TimeUtils.getServerDate());
        return ca1.getTimeInMillis();
    }


    public static long millisToTicks(long millis) {
        Calendar ca1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ca1.setTimeInMillis(millis);
        // Integer division truncates toward zero: 1,000 ms after the tick epoch gives 8 ticks, and
        // so does 1,100 ms. Times before the epoch give negative ticks.
        return (ca1.getTimeInMillis() - 1262304000000L) / 125L;
    }

    public static String formatUtcNow(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        // The caller's pattern is applied to the server clock and always rendered in UTC, never in
        // the device zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar ca1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ca1.setTime(TimeUtils.getServerDate());
        return df.format(ca1.getTime());
    }

    // ticks are 125 ms units counted from 2010-01-01T00:00:00 UTC
    public static long getTicks() {
        Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ca.setTime(TimeUtils.getServerDate());
        return (ca.getTimeInMillis() - 1262304000000L) / 125L;
    }

    public static Date ticksToDate(long ticks) {
        Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Inverse of getTicks and millisToTicks: 8 ticks gives the epoch plus 1,000 ms.
        ca.setTimeInMillis(1262304000000L + 125L * ticks);
        return ca.getTime();
    }

    public static Date parseIsoDate(String s) {
        // Null or empty input returns null, and "UNLIMITED" in any letter case is replaced by the
        // fixed far-future string below.
        if (s == null || s.isEmpty()) return null;

        if ("UNLIMITED".equalsIgnoreCase(s)) {
            s = "2100-01-01T00:00:00";
        }
        try {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so the string is
            // read as GMT. DateFormat.parse reads from the start and may leave trailing text
            // unused. Input that cannot be parsed prints the stack trace and returns null.
            ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("X"));
            return ISO_DATE_FORMAT.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int[] toDateFields(long timestamp) {
        // convert to Date
        Date date = new Date(timestamp);
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTime(date);

        // The fields are day of month, month counted from 1 (Calendar.MONTH counts from 0), year,
        // hour of day, minute and second, all in UTC.
        int[] fields = new int[6];
        fields[0] = c.get(Calendar.DAY_OF_MONTH);
        fields[1] = c.get(Calendar.MONTH) + 1;
        fields[2] = c.get(Calendar.YEAR);
        fields[3] = c.get(Calendar.HOUR_OF_DAY);
        fields[4] = c.get(Calendar.MINUTE);
        fields[5] = c.get(Calendar.SECOND);
        return fields;
    }
}
