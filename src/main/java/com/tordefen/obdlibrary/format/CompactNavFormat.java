/*
 * Packs GPS position records and trip summaries into fixed bit layouts and renders them as text, 6
 * bits per character, using a 64-character digit alphabet; small string, parsing and bit helpers
 * sit alongside. toCompactNav splits a comma-separated record with splitString and reads its
 * fields through parseIntRadix and the float and long parsers. It then packs 150 bits into 19
 * bytes and prints them through encodeTriplet as 25 characters. toCompactNavBytes stops at the
 * bytes, which encodeCompactBytes prints in that same form, while encodeTripData packs 15 bytes
 * from a trip and prints them with encodeBytes. All methods are static and share only the constant
 * alphabet, so no call order is required.
 */
package com.tordefen.obdlibrary.format;

import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class CompactNavFormat {

    /**
     * Each character's index is its 6-bit digit value, so 'A' is 0 and '-' is 63; every encoder
     * and decoder here indexes this string, and reordering it would change every encoded value and
     * break round trips between them.
     */
    private static final String RADIX64_CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-";

    /**
     * Radix 64 goes through toCompactString, so a negative int prints as "A" there; any other
     * radix is handed to Integer.toString.
     */
    public static String formatInt(final int i, final int radix) {
        if (radix == 64)
            return toCompactString(i);
        else
            return Integer.toString(i, radix);
    }

    /**
     * Emits the value most significant digit first, 6 bits per character, with no padding.
     * Example: 65 has low six bits 1, giving 'B', then 65 >> 6 = 1 gives another 'B', so the
     * result is "BB", which parseCompactLong turns back into 65.
     */
    public static String toCompactString(final long x) {
        long v = x;
        String s = "";
        // The loop only runs for positive values, so zero and every negative input reach the "A"
        // below.
        while (v > 0) {
            final char c = RADIX64_CHARSET.charAt((int) (v & 0x3F));
            s = c + s;
            v = v >> 6;
        }
        if (s.equals("")) {
            s = "A";
        }
        return s;
    }

    /**
     * Same split as formatInt for long values: radix 64 uses toCompactString, any other radix
     * Long.toString.
     */
    public static String formatLong(final long l, final int radix) {
        if (radix == 64)
            return toCompactString(l);
        else
            return Long.toString(l, radix);
    }

    /**
     * Packs a trip summary into 15 bytes and encodes them with encodeBytes; 15 bytes are 120 bits,
     * exactly 20 characters, so no padding digit is cut off.
     */
    public static String encodeTripData(Trip trip) {
        if (trip == null) {
            return "";
        } else {
            final byte[] bytes = new byte[15];
            TripEvent t = null;
            // Only the last event of the list feeds bytes 6 to 14; a trip without events yields an
            // empty string, the same as a null trip.
            if (trip.getEvents() != null && !trip.getEvents().isEmpty()) {
                t = (TripEvent) trip.getEvents().get(trip.getEvents().size()-1);
            }
            if (t==null) {
                return "";
            }
            // Bytes 0 to 8 hold three 24-bit big-endian values: total distance, total time and the
            // last event's accumulated distance. Anything above the low 24 bits is dropped, and
            // byte 9 stays zero.
            bytes[0] = (byte) ((trip.getTotalDistance() >>16)& 0xFF);
            bytes[1] = (byte) ((trip.getTotalDistance() >>8)& 0xFF);
            bytes[2] = (byte) ((trip.getTotalDistance())& 0xFF);
            bytes[3] = (byte) ((trip.getTotalTime() >>16)& 0xFF);
            bytes[4] = (byte) ((trip.getTotalTime() >>8)& 0xFF);
            bytes[5] = (byte) ((trip.getTotalTime())& 0xFF);

            bytes[6] = (byte) (t.getAccDistance() >> 16 & 0xFF);
            bytes[7] = (byte) (t.getAccDistance() >> 8& 0xFF);
            bytes[8] = (byte) (t.getAccDistance() & 0xFF);
            bytes[9] = (byte) (0 & 0xFF);
            //divide by 1.61 to convert from km/h to mph
            int maxSpeed = Math.round(t.getMaxSpeed()/1.61f);
            // Example: a maximum speed of 100 km/h becomes 100 / 1.61 = 62.1, rounded to 62.
            int maxSpeedDelta = Math.round(t.getMaxSpeedDelta()/1.61f);

            AppLogger.debug("Format", "TripdataSet, maxSpeed=" + maxSpeed + ", maxSpeedDelta=" + maxSpeedDelta);

            // Bytes 10 to 14 hold four 8-bit values back to back after two zero bits: max speed,
            // max speed delta, GPS accuracy and accuracy delta. Each value is split into bits 2-7,
            // which end one byte, and bits 0-1, which start the next. With maxSpeed 62, byte 10
            // gets 62 >> 2 = 15 and byte 11 starts with binary 10. Only the low 8 bits of each
            // value survive.
            bytes[10] = (byte) (maxSpeed >> 2 & 0x3F);
            bytes[11] = (byte) ((((maxSpeed & 0x03) << 6 & 0xC0) + (maxSpeedDelta >> 2 & 0x3F)) & 0xFF);
            bytes[12] = (byte) ((((maxSpeedDelta & 0x03) << 6 & 0xC0) + ((int) t.getGpsTripAccuracy() >> 2 & 0x3F)) & 0xFF);
            bytes[13] = (byte) (((((int) t.getGpsTripAccuracy() & 0x03) << 6 & 0xC0) + ((int) t.getGpsTripAccuracyDelta() >> 2 & 0x3F)) & 0xFF);
            // Only the accuracy delta's two low bits land here; the remaining six bits of byte 14
            // stay zero.
            bytes[14] = (byte) (((((int) t.getGpsTripAccuracyDelta() & 0x03) << 6 & 0xC0)) & 0xFF);

            final String encoded = encodeBytes(bytes);
            return encoded;
        }
    }
    /**
     * Every failure returns 0, including a null string (trim throws inside the try), an empty
     * string or digits invalid for the radix, so a parsed 0 cannot be told apart from an error and
     * parseIntRadix never throws either.
     */
    public static final long parseLong(final String s, final int radix)  {
        long res = 0L;
        try {
            String s2 = s.trim();
            // Remove the leading "+".
            if (s2.startsWith("+")) {
                s2 = s2.substring(1);
            }
            if (radix == 64)
                res = parseCompactLong(s2);
            else
                res = Long.parseLong(s2, radix);
        } catch (final Exception e) {
            AppLogger.errorWithCause("Format", e, "E271 String=" + s + " radix=" + radix);
            res = 0L;
        }
        return res;
    }
    /*
     * Parses a radix-64 string, 6 bits per character, using the characters of
     * RADIX64_CHARSET as digits.
     */
    public static final long parseCompactLong(final String s) {
        // Each character adds six bits below the previous ones, so more than ten characters push
        // the leading bits out of the 64-bit result. Example: "BB" gives (1 << 6) | 1 = 65.
        long ni = 0L;
        for (int i=0; i<s.length(); i++) {
            ni = (ni << 6) | RADIX64_CHARSET.indexOf(s.charAt(i));
        }
        return ni;
    }
    public static final long parseCompactLongMasked(final String s) {
        long ni = 0L;
        for (int i=0; i<s.length(); i++) {
            // Masking with 0x3F keeps each digit within 6 bits, so a character outside the
            // alphabet, where indexOf returns -1, counts as 63, the value of '-'. For alphabet
            // characters this matches parseCompactLong.
            ni = (ni << 6) + (RADIX64_CHARSET.indexOf(s.charAt(i)) & 0x3F);
        }
        return ni;
    }
    /*
     * Returns the simple (as opposed to fully qualified) class name for the
     * given object.
     *
     * @param inst The object to read the class name from.
     * @return The un-qualified class name, or "?" if it could not be read.
     */
    public static String getSimpleClassName(final Object inst) {
        // A null argument throws inside the try and is logged, leaving "?". Example: a
        // java.util.Vector yields "Vector", while a nested class keeps its '$' part, since only
        // the text after the last '.' is taken.
        String className = "?";
        try {
            className = inst.getClass().getName();
            // Cut off any package information
            final int pos = className.lastIndexOf('.');
            if (pos != -1) {
                className = className.substring(pos + 1, className.length());
            }
        } catch (final Exception e) {
            AppLogger.errorWithCause("Format", e, "E16");
        }
        return className;
    }


    /**
     * Escape any special separators inside message text with '&'.
     */
    public static String escapeSeparators(final String s) {
        // Example: "a,b&c" becomes "a&,b&&c", and unescapeSeparators turns it back. A null string
        // throws NullPointerException, as there is no guard.
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '&') {
                sb.append("&&");
            } else if (c == ',') {
                sb.append("&,");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
     * Left-pads a string with the specified pad characters to the specified
     * total length. Longer strings are cut down to their last characters.
     *
     * @param s The original string to left-pad
     * @return The padded string.
     */
    public static String padLeft(String s, char padchar, int length) {
        // Example: padLeft("7", '0', 3) gives "007", and padLeft("12345", '0', 3) keeps the last
        // three characters, "345". A length of 0 returns an empty string for any input.
        if (s.length() < length) {
            StringBuffer sb = new StringBuffer();
            while (sb.length() + s.length() < length) {
                sb.append(padchar);
            }
            s = sb.append(s).toString();
        } else if (s.length() > length) {
            s = s.substring(s.length() - length);
        }
        return s;
    }

    /**
     * Turns one comma-separated GPS record into the 25-character compact string. Every failure
     * returns 25 'A' characters, the encoding of all-zero bits: blank input, fewer than 14 fields,
     * an empty first field, or any exception while parsing, including the NullPointerException a
     * null record raises on replace.
     */
    public static String toCompactNav(final String lastRecord, final boolean isMoving) {
        String resultStr = "AAAAAAAAAAAAAAAAAAAAAAAAA";
        final Vector v = splitString(lastRecord, ',');
        try {
            // Replacing commas with spaces before trim rejects a record made only of commas and
            // blanks.
            if (!lastRecord.replace(',', ' ').trim().equals("") && v != null && v.size() >= 14) {
                if (!((String) v.elementAt(0)).equals(""))
                {
                    final byte[] ret = new byte[19];
                    int deltaSeconds = 0;
                    int offsetValid = 0;
                    final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.setTime(TimeUtils.getServerDate());
                    final long currentTime = cal.getTimeInMillis();
                    // With exactly 14 fields, elementAt(14) throws ArrayIndexOutOfBoundsException;
                    // the catch below turns that into delta 0 and offsetValid 0 instead of
                    // dropping the whole record.
                    try {
                        final long gpsFixDelta = Long.parseLong((String) v.elementAt(13));  // v.elementAt(13) is the gps fix timestamp. in long
                        final long gpsRcdDelta = Long.parseLong((String) v.elementAt(14));  // v.elementAt(14) is the record timestamp. in long
                        //store difference in seconds
                        deltaSeconds = (int) ((gpsRcdDelta - gpsFixDelta) / 1000);
                        // Example for the division above: field 13 at 1,000,000 ms and field 14 at
                        // 1,125,500 ms give 125 s, as integer division truncates. A record older
                        // than field 13 is clamped to 0, and the 24-bit mask caps stored values at
                        // 16,777,215 s.
                        AppLogger.debug("Format", "currentTime="+currentTime+", record timestamp:"+gpsRcdDelta+", gpxFixtime="+gpsFixDelta+", delta:"+deltaSeconds
                                +", gpsFixDate:"+new Date(gpsFixDelta)+", record date: "+new Date(gpsRcdDelta));
                        //delta can be negative, while we have 24 bits to store it, so if negative store the delta as zero
                        deltaSeconds = Math.max(deltaSeconds, 0);

                        //store 24 bits
                        deltaSeconds = deltaSeconds & 0xFFFFFF;
                        // offsetValid stays 1 only when both timestamps parsed and neither is
                        // zero; it ends up in bit 3 of byte 18.
                        offsetValid = 1;
                        if (gpsFixDelta == 0 || gpsRcdDelta == 0) {
                            offsetValid = 0;
                            AppLogger.debug("Format", "offsetValid 0");
                        }
                    } catch (final NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                        AppLogger.errorWithCause("Format", nfe, "E415");
                        deltaSeconds = 0;
                        offsetValid = 0;
                    }

                    // Field 2 is read as six digits, two each for day, month and year, and field 3
                    // the same way for hour, minute and second. Non-digits give 0 through
                    // parseIntRadix, but a field shorter than six characters makes substring
                    // throw, which the outer catch turns into the dummy record. The masks give
                    // widths of 5, 4, 7, 5, 6 and 6 bits.
                    final int gpsDay = parseIntRadix(((String) v.elementAt(2)).substring(0, 2), 10) & 0x1f;
                    final int gpsMonth = parseIntRadix(((String) v.elementAt(2)).substring(2, 4), 10) & 0xf;
                    final int gpsYear = parseIntRadix(((String) v.elementAt(2)).substring(4, 6), 10) & 0x7f;
                    final int gpsHour = parseIntRadix(((String) v.elementAt(3)).substring(0, 2), 10) & 0x1f;
                    final int gpsMinute = parseIntRadix(((String) v.elementAt(3)).substring(2, 4), 10) & 0x3f;
                    final int gpsSecond = parseIntRadix(((String) v.elementAt(3)).substring(4, 6), 10) & 0x3f;
                    // Coordinates become integers in units of 0.00001 degree, offset to be
                    // non-negative. Latitude + 90 degrees spans 0 to 18,000,000, inside 25 bits,
                    // and longitude + 180 degrees spans 0 to 36,000,000, inside 26 bits. Example:
                    // latitude 51.5 becomes 5,150,000 + 9,000,000 = 14,150,000. The int cast
                    // truncates toward zero.
                    final int gpsLatitude = ((int) (Float.parseFloat((String) v.elementAt(4)) * 100000) + 90 * 100000) & 0x1ffffff;
                    final int gpsLongitude = ((int) (Float.parseFloat((String) v.elementAt(5)) * 100000) + 180 * 100000) & 0x3ffffff;
                    // Speed and heading are truncated and kept to 9 bits (0 to 511), so a speed of
                    // 520 wraps to 8. Altitude is raised by 1000 and kept to 14 bits, covering
                    // -1000 to 15,383, and the satellite count keeps 5 bits (0 to 31).
                    final int gpsSpeed = ((int) Float.parseFloat((String) v.elementAt(6))) & 0x1ff;
                    final int gpsHeading = ((int) Float.parseFloat((String) v.elementAt(7))) & 0x1ff;
                    final int gpsAltitude = ((int) (Float.parseFloat((String) v.elementAt(8)) + 1000)) & 0x3fff;
                    final int gpsStatus = ((String) v.elementAt(9)).equalsIgnoreCase("g") ? 0 : 1; // 0 for "g", otherwise 1
                    final int gpsSatInUse = Integer.parseInt((String) v.elementAt(10)) & 0x1f;
                    final int deviceStatus = isMoving ? 1 : 0; // 1 device is moving

                    // Fields are packed back to back: header bit, date, time, latitude, longitude,
                    // speed, heading, altitude, delta seconds, status, satellites, flags
                    ret[0] = (byte) ((0x8 << 4) | (0 << 3) | (gpsDay << 2) | gpsMonth >> 2 & 0xFF);
                    // Byte 0 carries the header bit 0x80, the day in bits 2-6 and the month's top
                    // two bits; the month's low two bits open this byte. Each field is split this
                    // way, with its high bits ending one byte after a right shift and its low bits
                    // starting the next after a left shift whose overflow the byte cast drops. The
                    // header bit makes the first character's index at least 32, so it is never
                    // 'A'.
                    ret[1] = (byte) ((gpsMonth << 6) | gpsYear >> 1 & 0xFF);
                    ret[2] = (byte) (gpsYear << 7 & 0xFF | gpsHour << 2 & 0xFF | gpsMinute >> 4 & 0xFF);
                    ret[3] = (byte) (gpsMinute << 4 & 0xFF | gpsSecond >> 2 & 0xFF);
                    // Latitude's 25 bits span bytes 4 to 7: the top 6 bits here, then bits 11-18,
                    // then bits 3-10, and the low 3 bits at the top of byte 7 next to longitude's
                    // top 5 bits.
                    ret[4] = (byte) (gpsSecond << 6 & 0xFF | gpsLatitude >> 19 & 0xFF);
                    ret[5] = (byte) (gpsLatitude >> 11 & 0xFF);
                    ret[6] = (byte) (gpsLatitude >> 3 & 0xFF);
                    ret[7] = (byte) (gpsLatitude << 5 & 0xFF | gpsLongitude >> 21 & 0xFF);
                    ret[8] = (byte) (gpsLongitude >> 13 & 0xFF);
                    ret[9] = (byte) (gpsLongitude >> 5 & 0xFF);
                    // Longitude's low 5 bits fill the top of byte 10. Speed's 9 bits split 3 here
                    // and 6 in byte 11, heading's split 2 in byte 11 and 7 in byte 12, and
                    // altitude's 14 bits run from bit 0 of byte 12 to the top 5 bits of byte 14.
                    ret[10] = (byte) (gpsLongitude << 3 & 0xFF | gpsSpeed >> 6 & 0xFF);
                    ret[11] = (byte) (gpsSpeed << 2 & 0xFF | gpsHeading >> 7 & 0xFF);
                    ret[12] = (byte) (gpsHeading << 1 & 0xFF | gpsAltitude >> 13 & 0xFF);
                    ret[13] = (byte) (gpsAltitude >> 5 & 0xFF);
                    // deltaSeconds' 24 bits run from the low 3 bits of byte 14 through bytes 15
                    // and 16 to the top 5 bits of byte 17, followed by the status bit and the
                    // satellite count's top 2 bits.
                    ret[14] = (byte) (gpsAltitude << 3 & 0xFF | deltaSeconds >> 21 & 0xFF);
                    ret[15] = (byte) (deltaSeconds >> 13 & 0xFF);
                    ret[16] = (byte) (deltaSeconds >> 5 & 0xFF);
                    ret[17] = (byte) (gpsStatus << 2 & 0xFF | deltaSeconds << 3 & 0xFF | gpsSatInUse >> 3 & 0xFF);
                    // Byte 18 holds the satellite count's low 3 bits, the moving flag in bit 4,
                    // offsetValid in bit 3 and a constant 1 in bit 2. Bits 0 and 1 stay zero and
                    // are not encoded, since all fields total 150 bits, exactly 25 digits of 6
                    // bits.
                    ret[18] = (byte) (deviceStatus << 4 & 0xFF | gpsSatInUse << 5 & 0xFF | offsetValid << 3 & 0xFF | 4 & 0xFF);

                    //Encode the first 18 bytes as groups of 3 bytes, 4 chars each
                    resultStr = "";
                    // i takes the values 0, 3, 6, 9, 12 and 15: six triplets covering bytes 0 to
                    // 17.
                    for (int i = 0; i < ret.length-1; i = i+3) {
                        resultStr = resultStr + encodeTriplet(ret[i], ret[i+1], ret[i+2]);
                    }
                    //The last byte contributes one char from its upper 6 bits
                    final int k = (ret[ret.length - 1] >> 2) & 0x3F;
                    resultStr = resultStr + RADIX64_CHARSET.substring(k , k+1);

                } else {
                    resultStr = "AAAAAAAAAAAAAAAAAAAAAAAAA"; //dummy empty record
                }
            } else {
                resultStr = "AAAAAAAAAAAAAAAAAAAAAAAAA"; //dummy empty record
                AppLogger.debug("Format", "iNavToCompactNav() abort invalid format  v.size()=" + v.size());
            }
        } catch (final Exception e) {
            AppLogger.error("Format", "E535", e);
            return "AAAAAAAAAAAAAAAAAAAAAAAAA";
        }

        return resultStr;
    }

    /**
     * Splits 24 bits into four 6-bit digits, most significant first. Because bytes are signed,
     * right shifts copy the sign bit, and each mask keeps only bits from the original byte.
     * Example: 0x80, 0x00, 0x00 give digits 32, 0, 0, 0, which is "gAAA".
     */
    public static String encodeTriplet (byte byte1, byte byte2, byte byte3)  {

        int i0 = byte1 >> 2 & 0x3F;
        int i1 = ((byte1 << 4 & 0x30) | (byte2 >> 4 & 0x0F));
        int i2 = byte2 << 2 & 0x3C | byte3 >> 6 & 0x03;
        int i3 = byte3 & 0x3F;
        String s = RADIX64_CHARSET.substring(i0, i0+1) +
                RADIX64_CHARSET.substring(i1, i1+1) +
                RADIX64_CHARSET.substring(i2 , i2+1) +
                RADIX64_CHARSET.substring(i3 , i3+1);
        return s;
    }

    /**
     * Prints a 19-byte layout such as toCompactNavBytes returns, in the same 25-character form
     * toCompactNav produces. The array needs at least 19 bytes, or indexing throws
     * ArrayIndexOutOfBoundsException, and bytes after index 18 are ignored. Nineteen zero bytes
     * give 25 'A' characters.
     */
    public static String encodeCompactBytes (byte[] bytes)  {
        String resultStr = "";
        //Encode the first 18 bytes as groups of 3 bytes, 4 chars each
        for (int i = 0; i < 18; i = i+3) {
            resultStr = resultStr + encodeTriplet(bytes[i], bytes[i+1], bytes[i+2]);
        }
        //The byte at index 18 contributes one char from its upper 6 bits
        final int k = (bytes[18] >> 2) & 0x3F;
        resultStr = resultStr + RADIX64_CHARSET.substring(k , k+1);
        return resultStr;
    }

    /**
     * Encodes a byte array to radix-64 chars, 6 bits per char. Returns an
     * empty string for a null or empty array.
     */
    public static String encodeBytes (byte[] bytes)  {
        // charCount is the number of 6-bit digits needed, bits / 6 rounded up. The zero padding
        // only completes the last triplet, and the final substring drops the extra digits.
        // Example: 4 bytes are 32 bits, so charCount is 6; the array is padded to 6 bytes, encoded
        // to 8 characters and cut to 6.
        if (bytes != null && bytes.length != 0) {
            final int bitCount = bytes.length * 8;
            final int charCount = bitCount % 6 == 0 ? bitCount / 6 : bitCount / 6 + 1;
            // pad with zero bytes to a multiple of 3 bytes
            int paddedLength = bytes.length;
            while (paddedLength % 3 != 0) {
                paddedLength++;
            }
            final byte[] padded = new byte[paddedLength];
            for (int i = 0; i < bytes.length; i++) {
                padded[i] = bytes[i];
            }
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < padded.length; i = i+3) {
                sb.append(encodeTriplet(padded[i], padded[i+1], padded[i+2]));
            }
            return sb.toString().substring(0, charCount);
        }
        return "";
    }

    //Converts bytes to printable ASCII, stopping at the first zero byte;
    //non-printable bytes become '?'
    public static String toAsciiString(final byte[] byteArray, final int start, final int length)  {
        // start + length must stay inside the array, or indexing throws. Bytes are read unsigned,
        // so 0x80 and above become '?'. Example: 'O', 'K', 0x07, 0, 'X' gives "OK?".
        final StringBuilder stringBuild = new StringBuilder();
        int bit;
        for (int i=0; i < length; i++) {
            bit = byteArray[start + i] & 0xFF;
            if (bit == 0) {
                break;
            } else if (bit < 0x20 || bit > 0x7E) {
                stringBuild.append('?');
            } else {
                stringBuild.append((char) byteArray[start + i]);
            }
        }
        return stringBuild.toString();
    }
    public static String asciiOf(final byte[] b) {
        // The zero-byte stop still applies, so text after an embedded zero is lost; a null array
        // throws on b.length.
        return toAsciiString(b,0, b.length);
    }




    /**
     * Returns a Vector of strings that were formed by splitting the passed
     * string every time the passed character occurred. Empty strings will be
     * returned in the Vector for any double characters found.
     *
     * Must not throw an exception.
     *
     * @param s Input string to split.
     * @param sep Character to split the string on.
     * @return a Vector of split strings. If a null string was parsed in, the
     *         resulting Vector will be empty.
     */
    public static Vector splitString(final String s, final char sep) {
        // Example: "a,,b," gives "a", "", "b", ""; "," gives two empty strings; "abc" gives one
        // element; an empty string gives an empty Vector. pos keeps the last separator index,
        // which is how a trailing separator is detected after the loop.
        final Vector v = new Vector();
        if (s != null) { // Guard against null strings.
            int pos = 0;
            int start = 0;
            try {
                while (start < s.length()) {
                    pos = s.indexOf(sep, start);
                    if (pos > -1) {
                        // Found it.
                        v.addElement(s.substring(start, pos));
                    } else {
                        // Not found - exit.
                        break;
                    }
                    start = pos + 1;
                }
                // If we have been through the string, then pick up trailing
                // string.
                if (start < s.length()) {
                    v.addElement(s.substring(start));
                }
                // If the separator was the last character in the string, add
                // one more string.
                if (pos == s.length() - 1) {
                    v.addElement("");
                }
            } catch (final IndexOutOfBoundsException iobe) {
                AppLogger.error("Format", "E131 s=" + s + " sep=" + sep, iobe);
            }
        }
        return v;
    }

    /**
     * Concatenates two byte arrays; the bytes of appendBytes come first.
     * Returns null if both are null or empty.
     */
    public static byte[] concatBytes(final byte[] initBytes, final byte[] appendBytes) {
        // b1Len belongs to appendBytes, copied to offset 0, and initBytes follows at offset b1Len.
        // Example: initBytes {1, 2} and appendBytes {3} give {3, 1, 2}. A non-null result is a
        // newly allocated array.
        final int b1Len = appendBytes != null ? appendBytes.length : 0;
        final int b2Len = initBytes != null ? initBytes.length : 0;
        final int resultLen = b1Len + b2Len;
        byte[] result;
        if (resultLen == 0) {
            result = null;
        } else {
            result = new byte[resultLen];
            if (b1Len > 0) {
                System.arraycopy(appendBytes, 0, result, 0, b1Len);
            }
            if (b2Len > 0) {
                System.arraycopy(initBytes, 0, result, b1Len, b2Len);
            }
        }
        return result;
    }


    /*
       * Like parseLong(,radix) but for integer.
       *
       * @param s The String to parse.
       * @param radix The radix.
       * @return the parsed value, or 0 if it could not be parsed
       */
    public static final int parseIntRadix(final String s, final int radix) {
        // The long is cast to int, so values beyond the int range keep only their low 32 bits.
        // Example: parseIntRadix("07", 10) is 7, and radix 64 goes through parseCompactLong.
        return (int) parseLong(s, radix);
    }

    /**
     * Formats a value as upper case hex, left-padded with '0' to the given length.
     */
    public static String toPaddedHex(final int b, final int length) {
        // Integer.toHexString writes negative values as eight two's-complement digits, and padLeft
        // keeps only the last length characters. Example: toPaddedHex(10, 2) gives "0A" and
        // toPaddedHex(-1, 2) gives "FF".
        return padLeft(Integer.toHexString(b).toUpperCase(), '0', length);
    }

    /**
     * Reverses escapeSeparators.
     */
    public static String unescapeSeparators(final String s)  {
        // prev records whether the previous character opened an escape. After "&&" it is reset to
        // a blank so the second '&' cannot pair with the next one; "&&&&" gives "&&". A lone '&'
        // is dropped, and "a&,b&&c" gives "a,b&c".
        final StringBuffer sb = new StringBuffer();
        char prev = ' ';
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == ',' && prev == '&') {
                sb.append(",");
                prev = c;
            } else if (c == '&' && prev == '&') {
                sb.append("&");
                prev = ' ';
            } else {
                if (c != '&') {
                    sb.append(c);
                }
                prev = c;
            }
        }
        return sb.toString();
    }

    /**
     * Decodes a radix-64 encoded string to an array of bytes
     *
     * @param toDecode The radix-64 string to decode.
     * @return the decoded bytes
     */
    public static final byte[] decodeCompactBytes(final String toDecode) {
        // Each character becomes its 6-bit index in binary, left-padded with zeros by the %6s
        // format and the replace; index 5 becomes "000101". The joined bits are then cut into
        // 8-bit groups.
        int toDecodeLen = toDecode.length(), ii, jj;
        final StringBuilder bitZipper = new StringBuilder();
        for (ii=0;ii<toDecodeLen;ii++) {
            bitZipper.append(String.format("%6s",Integer.toBinaryString(RADIX64_CHARSET.indexOf(toDecode.charAt(ii))&0xFF)).replace(' ', '0'));
        }
        // The output holds floor(6 * length / 8) bytes, and leftover bits are dropped. A
        // 25-character toCompactNav string (150 bits) decodes to 18 bytes, losing the 6 bits taken
        // from byte 18. Example: "gAAA" decodes to 0x80, 0x00, 0x00.
        final byte[] decoded = new byte[(int)Math.floor((toDecode.length()/8d)*6d)];
        String is;
        final String bz = bitZipper.toString();
        final int l = bz.length();
        for (ii=0,jj=0;jj<bz.length() && ii < decoded.length ;ii++,jj+=8) {
            is = bz.substring(jj,Math.min(l,jj+8));
            decoded[ii]= (byte)(Integer.parseInt(is,2) & 0xFF);
        }
        return decoded;
    }

    public static boolean testBit(long n, int offset) {
        // Example: testBit(5, 2) is true, since 5 is binary 101. Java uses only the low 6 bits of
        // a long shift count, so offset 64 tests bit 0.
        return ((n >> offset) & 1L) == 1L;
    }

    public static long selectBits(long number, long mask, long patch)
    {
        // Bits set in mask come from patch, the rest from number. Example: number 0xFF, mask 0x0F
        // and patch 0x05 give 0xF5.
        return (number & ~mask) | (patch & mask);
    }
    public static int withBit(int data, int b, boolean enabled) {
        // Example: withBit(0, 3, true) is 8 and withBit(15, 0, false) is 14. Java int shifts use b
        // modulo 32.
        if (enabled)
            data = data | 1 << b;
        else
            data = data & ~(1 << b);
        return data;
    }


    /**
     * Builds the 19-byte layout of toCompactNav without the text step, so encodeCompactBytes can
     * print it later. Every failure returns 19 zero bytes, which encodeCompactBytes prints as
     * toCompactNav's dummy string.
     */
    public static byte[] toCompactNavBytes(final String lastRecord, final boolean isMoving) {
        byte[] ret;
        final Vector v = splitString(lastRecord, ',');
        try {
            if (!lastRecord.replace(',', ' ').trim().equals("") && v != null && v.size() >= 14) {
                if (!((String) v.elementAt(0)).equals("")) {
                    ret = new byte[19];
                    final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.setTime(TimeUtils.getServerDate());
                    final long currentTime = cal.getTimeInMillis();
                    int deltaSeconds = 0;
                    int offsetValid = 0;
                    try {
                        // As in toCompactNav, a record with exactly 14 fields fails on
                        // elementAt(14) and falls to this catch, leaving delta 0 and offsetValid
                        // 0.
                        long gpsFixDelta = Long.parseLong((String) v.elementAt(13));
                        long gpsRcdDelta = Long.parseLong((String) v.elementAt(14));
                        //store difference in seconds
                        deltaSeconds = (int) ((gpsRcdDelta - gpsFixDelta) / 1000);
                        AppLogger.debug("Format", "currentTime="+currentTime+", record timestamp:"+gpsRcdDelta+", gpxFixtime="+gpsFixDelta+", delta:"+deltaSeconds);
                        AppLogger.debug("Format", "gpsFixDate:"+new Date(gpsFixDelta)+", record date: "+new Date(gpsRcdDelta));
                        //delta can be negative, while we have 24 bits to store it, so if negative store the delta as zero
                        deltaSeconds = Math.max(deltaSeconds, 0);

                        //store 24 bits
                        deltaSeconds = deltaSeconds & 0xFFFFFF;
                        offsetValid = 1;
                        if (gpsFixDelta == 0 || gpsRcdDelta == 0) {
                            offsetValid = 0;
                            AppLogger.debug("Format", "OffsetValid 0");
                        }
                    } catch (final NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                        AppLogger.errorWithCause("Format", nfe, "E415");
                        deltaSeconds = 0;
                        offsetValid = 0;
                    }

                    final int gpsDay = parseIntRadix(((String) v.elementAt(2)).substring(0, 2), 10) & 0x1f;
                    final int gpsMonth = parseIntRadix(((String) v.elementAt(2)).substring(2, 4), 10) & 0xf;
                    final int gpsYear = parseIntRadix(((String) v.elementAt(2)).substring(4, 6), 10) & 0x7f;
                    final int gpsHour = parseIntRadix(((String) v.elementAt(3)).substring(0, 2), 10) & 0x1f;
                    final int gpsMinute = parseIntRadix(((String) v.elementAt(3)).substring(2, 4), 10) & 0x3f;
                    final int gpsSecond = parseIntRadix(((String) v.elementAt(3)).substring(4, 6), 10) & 0x3f;
                    final int gpsLatitude = ((int) (Float.parseFloat((String) v.elementAt(4)) * 100000) + 90 * 100000) & 0x1ffffff;
                    final int gpsLongitude = ((int) (Float.parseFloat((String) v.elementAt(5)) * 100000) + 180 * 100000) & 0x3ffffff;
                    // Unlike toCompactNav, speed is rounded rather than truncated, so 59.7 is
                    // stored as 60 instead of 59; the 0x1ff mask still wraps speeds above 511.
                    final int gpsSpeed = Math.round(Float.parseFloat((String) v.elementAt(6))) & 0x1ff;
                    final int gpsHeading = ((int) Float.parseFloat((String) v.elementAt(7))) & 0x1ff;
                    final int gpsAltitude = ((int) (Float.parseFloat((String) v.elementAt(8)) + 1000)) & 0x3fff;
                    final int gpsStatus = ((String) v.elementAt(9)).equalsIgnoreCase("g") ? 0 : 1; // 0 for "g", otherwise 1
                    final int gpsSatInUse = Integer.parseInt((String) v.elementAt(10)) & 0x1f;
                    final int deviceStatus = isMoving ? 1 : 0; // 1 device is moving

                    // Same bit layout as toCompactNav
                    ret[0] = (byte) ((0x8 << 4 & 0xFF) | (0 << 3 & 0xFF) | (gpsDay << 2 & 0xFF) | gpsMonth >> 2 & 0xFF);
                    ret[1] = (byte) ((gpsMonth << 6 & 0xFF) | gpsYear >> 1 & 0xFF);
                    ret[2] = (byte) (gpsYear << 7 & 0xFF | gpsHour << 2 & 0xFF | gpsMinute >> 4 & 0xFF);
                    ret[3] = (byte) (gpsMinute << 4 & 0xFF | gpsSecond >> 2 & 0xFF);
                    ret[4] = (byte) (gpsSecond << 6 & 0xFF | gpsLatitude >> 19 & 0xFF);
                    ret[5] = (byte) (gpsLatitude >> 11 & 0xFF);
                    ret[6] = (byte) (gpsLatitude >> 3 & 0xFF);
                    ret[7] = (byte) (gpsLatitude << 5 & 0xFF | gpsLongitude >> 21 & 0xFF);
                    ret[8] = (byte) (gpsLongitude >> 13 & 0xFF);
                    ret[9] = (byte) (gpsLongitude >> 5 & 0xFF);
                    ret[10] = (byte) (gpsLongitude << 3 & 0xFF | gpsSpeed >> 6 & 0xFF);
                    ret[11] = (byte) (gpsSpeed << 2 & 0xFF | gpsHeading >> 7 & 0xFF);
                    ret[12] = (byte) (gpsHeading << 1 & 0xFF | gpsAltitude >> 13 & 0xFF);
                    ret[13] = (byte) (gpsAltitude >> 5 & 0xFF);
                    ret[14] = (byte) (gpsAltitude << 3 & 0xFF | deltaSeconds >> 21 & 0xFF);
                    ret[15] = (byte) (deltaSeconds >> 13 & 0xFF);
                    ret[16] = (byte) (deltaSeconds >> 5 & 0xFF);
                    ret[17] = (byte) (gpsStatus << 2 & 0xFF | deltaSeconds << 3 & 0xFF | gpsSatInUse >> 3 & 0xFF);
                    ret[18] = (byte) (deviceStatus << 4 & 0xFF | gpsSatInUse << 5 & 0xFF | offsetValid << 3 & 0xFF | (1 << 2 & 0xFF));

                } else {
                    ret = new byte[19];
                }
            } else {
                AppLogger.debug("Format", "iNavToCompactNav() abort invalid format  v.size()=" + v.size());
                ret = new byte[19];
            }
        } catch (final Exception e) {
            AppLogger.errorWithCause("Format", e, "E535");
            ret = new byte[19];
        }

        return ret;
    }




}
