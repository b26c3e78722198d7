/*
 * Gathers static helpers shared across the app: pixel conversion, formatting and parsing of
 * durations and dates, encoding a LatLng list into a compact polyline string, and storing
 * Java-serialized objects in files. Each storage method calls initStorage first, which chooses
 * external or internal directories once and caches them in static fields. The date and density
 * helpers also cache state in static fields on first use. So displayMetrics must be set before
 * dpToPx first runs, and the user date formats are built from preferences only once.
 */
package com.tordefen.obd.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;

public class AppUtils {

	public static boolean verbose=false;
	/**
	 * A single shared formatter; parseIsoDate sets its time zone before every parse.
	 */
	public static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static SimpleDateFormat userDateFormat=null;
    public static SimpleDateFormat userTimeFormat=null;

    public static DisplayMetrics displayMetrics;
    /**
     * Null means the storage state has not been checked yet.
     */
    private static Boolean storageMounted=null;
	public static String filesDir=null;
	public static String cacheDir=null;

	public static HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier();

    /**
     * Stays negative until the first dpToPx call copies displayMetrics.density into it.
     */
    public static float densityScale = -1.0F;
    public static int dpToPx(int dp) {
        if (densityScale<=0) densityScale=AppUtils.displayMetrics.density;
        // Adding 0.5 before truncating rounds to the nearest pixel: with density 2.625, 10 dp
        // gives 26.25 + 0.5 = 26.75, so 26 px; with density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
        return (int) (dp * densityScale + 0.5f);
    }

    /**
     * Treats duration as seconds and drops the leftover seconds: 3725 gives 1 hour with 125 left,
     * then 2 minutes, so "01:02". Hours above 99 print with more digits.
     */
    public static String formatDuration(long duration) {
        long hours;
        long minutes;
        hours = duration / 3600;
        duration = duration - hours * 3600;
        minutes = duration / 60;
        return String.format("%02d:%02d", hours, minutes);
    }

    public static String formatDateTime(Context context, Date date, boolean showHours) {
        // Both formats are built on the first call from the date_format and time_format
        // preferences and then cached, so a later preference change applies only after
        // userDateFormat is reset to null.
        if (userDateFormat==null) {
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
            String dateFormat=preferences.getString("date_format","dd/MM/yyyy");
            String timeFormat=preferences.getString("time_format","24h");
            userDateFormat=new SimpleDateFormat(dateFormat);
            if ("24h".equals(timeFormat)) {
                userTimeFormat=new SimpleDateFormat("HH:mm:ss");
            } else {
                userTimeFormat=new SimpleDateFormat("h:mm:ss a");
            }
        }
        if (showHours) {
            return userDateFormat.format(date)+" "+userTimeFormat.format(date);
        } else {
            return userDateFormat.format(date);
        }
    }

    /**
     * Turns each point into a delta from the previous one in units of 1e-5 degree, so the first
     * point is a delta from 0,0. It appends latitude, then longitude, as variable-length
     * characters; an empty list yields an empty string.
     */
    public static String encodePolyline(java.util.List liste)
    {
        StringBuffer str = new StringBuffer();
        long lastLat = 0;
        long lastLng = 0;
        for (Iterator iter = liste.iterator(); iter.hasNext();) {
            LatLng point = (LatLng) iter.next();

            long lat = Math.round(point.latitude * 1E5);
            long lng = Math.round(point.longitude * 1E5);

            long diffLat = lat - lastLat;
            long diffLng = lng - lastLng;

            appendEncodedValue(diffLat, str);
            appendEncodedValue(diffLng, str);
            lastLat = lat;
            lastLng = lng;
        }
        return str.toString();
    }

    /**
     * Null or empty input and any parse failure all give null; a failure is only printed.
     */
    public static Date parseIsoDate(String isoDate) {
        Date result=null;
        if (isoDate!=null && !isoDate.isEmpty()) {
            // UNLIMITED, in any letter case, maps to the fixed date 2100-01-01, so callers get a
            // real far-future Date instead of null.
            if ("UNLIMITED".equalsIgnoreCase(isoDate)) isoDate="2100-01-01T00:00:00";
            try {
                isoFormat.setTimeZone(TimeZone.getTimeZone("X"));
                result=isoFormat.parse(isoDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Parses timeMillis as text with the given SimpleDateFormat pattern, building a new formatter
     * on each call; a null argument, empty text or a parse error gives null.
     */
    public static Date parseDate(String timeMillis,String format) {
        SimpleDateFormat dateFormat;
        Date result = null;
        if (timeMillis!=null && format!=null && timeMillis.length()!=0) {
            dateFormat = new SimpleDateFormat(format);
            try {
                result=dateFormat.parse(timeMillis);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Zigzag-maps the signed value so small magnitudes stay small (50 becomes 100; -1 becomes
     * ~(-2) = 1). It then emits 5-bit groups, lowest first, each plus 63, with 0x20 set on every
     * group but the last. For 50: 100 is 3*32+4, so the characters are (0x20|4)+63 = 'c' and 3+63
     * = 'B', giving "cB".
     */
    private static void appendEncodedValue(long val, StringBuffer output) {
        long value = val;
        if (val < 0) value = ~(value << 1);
        else value <<= 1;
        while (value >= 0x20) {
            output.append(Character.toChars((int) ((0x20 | (value & 0x1f)) + 63)));
            value >>= 5;
        }
        output.append(Character.toChars((int) (value + 63)));
    }

	/**
	 * Writes object with Java serialization to fileName under the cache or files directory, so the
	 * whole object graph must be Serializable. The stream is closed even when writing throws.
	 */
	public static void saveObject(Context context, String fileName, boolean cache, Object object) throws IOException {
		AppUtils.initStorage(context);
		String full = (cache?AppUtils.cacheDir:AppUtils.filesDir) +fileName;
		File file = new File(full);
		if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
		if (file.exists()) file.delete();
		final ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
		try {
			outputStream.writeObject(object);
			outputStream.flush();
		} finally {
			outputStream.close();
		}
	}

	public static boolean initStorage(Context context) {
        // Directories are worked out only while either value is still unset; after that the cached
        // flag is returned without checking the storage state again.
        if (storageMounted==null || filesDir==null) {
            storageMounted=Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			try {
                if (storageMounted) {
					File extdir = context.getExternalFilesDir(null);
					File cdir = context.getExternalCacheDir();
					filesDir = extdir.getAbsolutePath()+File.separator;
					cacheDir = cdir.getAbsolutePath()+File.separator;
                } else {
                    // Fall back to internal storage
                    filesDir = context.getFilesDir().getAbsolutePath()+File.separator;
                    cacheDir = context.getCacheDir().getAbsolutePath()+File.separator;
                }
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
		return storageMounted;
	}

	public static boolean fileExists(Context context, String fileName, boolean cache) {
		AppUtils.initStorage(context);
		String path=(cache?AppUtils.cacheDir:AppUtils.filesDir)+fileName;
		File fileToQueue = new File(path);
		return fileToQueue.exists();
	}

	/**
	 * Reads back one object written by saveObject. A missing file surfaces as an IOException from
	 * FileInputStream, so callers can check fileExists first; casting the result is left to the
	 * caller.
	 */
	public static Object loadObject(Context context, String fileName, boolean cache) throws IOException, ClassNotFoundException {
		AppUtils.initStorage(context);

		String fullName = (cache?AppUtils.cacheDir:AppUtils.filesDir) +fileName;
		File from = new File(fullName);
		final ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(from));
		try {
			return inputStream.readObject();
		} finally {
			inputStream.close();
		}
	}
}
