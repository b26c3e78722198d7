/*
 * Keeps a registry of typed, short-keyed parameters on top of Android SharedPreferences, and
 * converts each value to and from the compact text form used when a server reads or writes a
 * parameter. initialize builds the registry from registerDefaults, opens the preferences and
 * resets volatile fields, and it must run before any getter or setter, because they all use the
 * shared map, preferences and editor it creates. Setters only stage changes in one shared editor,
 * and they persist when commit() calls apply(). Keys with type code 6 store nothing and are
 * computed on request by resolveComputed. The same class also keeps a 256-byte private key, cached
 * in memory and mirrored into the preferences as hex text.
 */
package com.tordefen.obdserverlibrary.params;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.config.ObdConstants;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.gps.GpsManager;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.Trip;

import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static-only holder; every member is static, so there is a single parameter store per process and
 * all callers see the same map, preferences and editor.
 */
public class Params {

    /**
     * Context passed to initialize; used only there to open the named preferences file.
     */
    private static Context context;

    /**
     * Backing store that all typed getters read from; it is null until initialize runs.
     */
    private static SharedPreferences prefs;
    /**
     * Single editor shared by every setter; staged puts accumulate here until commit() applies
     * them, so any setter call without a later commit stays pending.
     */
    private static SharedPreferences.Editor editor;
    /**
     * Maps each parameter key to its DataField, which holds the type code, default value, maximum
     * length, number base and the volatile and factory-reset flags; filled once by
     * registerDefaults.
     */
    private static ConcurrentHashMap entries;
    /**
     * Optional fallback used by resolveComputed for keys it does not handle itself; it stays null
     * until setAliasResolver is called.
     */
    private static AliasResolver aliasResolver;
    /**
     * In-memory cache of the key; getPrivateKey fills it lazily from the preferences, and
     * setPrivateKey replaces it.
     */
    private static byte[] privateKey = null;
    // Built-in fallback key; set the real key bytes here.
    private static final byte[] defaultPrivateKey = new byte[256];
    /**
     * Set at the end of initialize so that a second call only logs a warning and keeps the
     * existing map and editor.
     */
    private static boolean initialized = false;

    /**
     * Shared read path for the typed getters: the field must be registered and its type code must
     * equal requestedType (1 String, 2 int, 3 long, 4 float, 5 boolean); otherwise the method logs
     * and returns null, which each caller maps to its own zero value.
     */
    private static Object getGeneric(final String key, final int requestedType) {
        Object result = null;
        if (key != null) {
            // An unregistered key is logged and yields null; a null key skips the lookup and also
            // yields null.
            final DataField param = (DataField)Params.entries.get(key);
            if (param == null) {
                AppLogger.debug("Params", "datafield not found for key:" + key);
                return null;
            }
            // The type check compares codes only, so asking for an int through getLong, for
            // example, logs an incoherent-type error instead of converting.
            final int fieldType = param.getTypeCode();
            if (requestedType == fieldType) {
                switch (requestedType) {
                    case 3: {
                        // The fallback arguments are used only when the key was never written to
                        // the preferences, so an unset field reads as 0, "", 0.0f or false here,
                        // not as its registered default.
                        final long valueLong = Params.prefs.getLong(key, 0L);
                        return valueLong;
                    }
                    case 2: {
                        final int valueInt = Params.prefs.getInt(key, 0);
                        return valueInt;
                    }
                    case 4: {
                        final float valueFloat = Params.prefs.getFloat(key, 0.0f);
                        return valueFloat;
                    }
                    case 1: {
                        final String valueString = Params.prefs.getString(key, "");
                        return valueString;
                    }
                    case 5: {
                        final boolean valueBoolean = Params.prefs.getBoolean(key, false);
                        return valueBoolean;
                    }
                    // Codes 0, 6 and 7 fall here; computed fields (code 6) must be read through
                    // getFromServer or resolveComputed, not the typed getters.
                    default: {
                        AppLogger.error("Params", " genericGet(), Type requested is not supported, variable with key=" + key);
                        return null;
                    }
                }
            }
            else {
                // A mismatched type yields null, so getInt on a long field returns 0 instead of
                // failing.
                AppLogger.error("Params", "genericGet() , incoherent requestedType, key=" + key + " requestedType=" + requestedType);
            }
        }
        // Reached only for a null key or a type mismatch, with result still null.
        return result;
    }

    /**
     * Produces the value of computed fields on demand by branching on the key, and falls back to
     * the alias resolver for any other key; the result is "" when nothing matches, and a null key
     * throws NullPointerException at the first equals call.
     */
    public static String resolveComputed(String key) {
        String result = "";
        // Rebuilds the record stored in "A0" with a fresh time offset written into its bytes; any
        // invalid input or exception gives the 25-character fallback instead.
        if (key.equals("BI")) {
            result = "AAAAAAAAAAAAAAAAAAAAAAAAA";
            byte[] obdGPSNavBytes = null;
            long offset = 0L;
            try {
                // Decodes the stored compact text into raw bytes; the length check below requires
                // at least 19 bytes, because bytes 0 to 4 carry the timestamp and bytes 14 to 17
                // receive the offset.
                obdGPSNavBytes = CompactNavFormat.decodeCompactBytes(getString("A0"));
                AppLogger.error("Params", "P_sOBDRecord_GpsCNAV=" + getString("A0"));
                if (obdGPSNavBytes != null) {
                    AppLogger.error("Params", "obdGPSNavBytes=" + TimeUtils.toHexString(obdGPSNavBytes));
                }
                // Covers both a failed decode (null) and a record too short to hold the timestamp
                // and offset fields.
                if (obdGPSNavBytes == null || obdGPSNavBytes.length < 19) {
                    AppLogger.error("Params", "P_sOBDRecord_GpsCNAV is invalid");
                    result = "AAAAAAAAAAAAAAAAAAAAAAAAA";
                } else {
                    // Reference time for the offset, parsed from the "Ao" field and converted to a
                    // Date by TimeUtils.ticksToDate below.
                    final long t3 = CompactNavFormat.parseCompactLongMasked(getString("Ao"));
                    // The timestamp is packed big-endian into the first five bytes: 5 bits of day,
                    // 4 of month, 7 of year (added to 2000), 5 of hour, 6 of minute and 6 of
                    // second; masking after each shift strips the sign extension that comes from
                    // Java bytes being signed.
                    final int day = obdGPSNavBytes[0] >> 2 & 0x1F;
                    final int month = ((obdGPSNavBytes[0] & 0x3) << 2) + (obdGPSNavBytes[1] >> 6 & 0x3);
                    // Year offset spans byte 1's low 6 bits plus byte 2's top bit, so the raw
                    // offset can be 0 to 127 before 2000 is added; the range check below narrows
                    // it further.
                    final int year = ((obdGPSNavBytes[1] & 0x3F) << 1) + (2000 + (obdGPSNavBytes[2] >> 7 & 0x1));
                    final int hour = obdGPSNavBytes[2] >> 2 & 0x1F;
                    // Minute example: byte 2 low bits 01 and byte 3 high nibble 0010 give (1 << 4)
                    // + 2 = 18.
                    final int minute = ((obdGPSNavBytes[2] & 0x3) << 4) + (obdGPSNavBytes[3] >> 4 & 0xF);
                    final int second = ((obdGPSNavBytes[3] & 0xF) << 2) + (obdGPSNavBytes[4] >> 6 & 0x3);
                    // Any out-of-range component rejects the record and yields the fallback rather
                    // than a bad date; minute and second accept up to 60.
                    if (day < 1 || day > 31 || month < 1 || month > 12 || year < 2015 || year > 2099 || hour < 0 || hour > 23 || minute < 0 || minute > 60 || second < 0 || second > 60) {
                        result = "AAAAAAAAAAAAAAAAAAAAAAAAA";
                    } else {
                        // Rebuilt as an ISO-style local date-time string so TimeUtils.parseIsoDate
                        // can turn it into a Date for subtraction.
                        final String gpsDateStr = String.format("%04d-%02d-%02dT%02d:%02d:%02d", year, month, day, hour, minute, second);
                        final Date t3Date = TimeUtils.ticksToDate(t3);
                        final Date gpsDate = TimeUtils.parseIsoDate(gpsDateStr);
                        // Offset in whole seconds between the reference time and the record's
                        // timestamp; long division truncates toward zero.
                        offset = (t3Date.getTime() - gpsDate.getTime()) / 1000L;
                        AppLogger.debug("Params", "OBDCompactGPSNav: t3=" + t3 + " ->" + t3Date + ", gpsTs=" + day + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + second + " -->" + gpsDate + " offset:" + offset);
                        // Negative offsets are clamped to zero, so the packed field only ever
                        // holds non-negative values.
                        if (offset < 0L) {
                            offset = 0L;
                        }
                        // Packs the low 24 bits of the offset across bytes 14 to 17: bits 23 to 21
                        // into byte 14's low 3 bits, bits 20 to 13 into byte 15, bits 12 to 5 into
                        // byte 16, and bits 4 to 0 into byte 17's top 5 bits; neighbouring bits in
                        // bytes 14 and 17 are kept.
                        obdGPSNavBytes[14] = (byte)((obdGPSNavBytes[14] & 0xF8) + (int)(offset >> 21 & 0x7L));
                        obdGPSNavBytes[15] = (byte)(offset >> 13 & 0xFFL);
                        obdGPSNavBytes[16] = (byte)(offset >> 5 & 0xFFL);
                        // Example: an offset of 100 puts 3 in byte 16 (100 >> 5) and (100 & 31) <<
                        // 3 = 32 into byte 17's top bits, while bytes 14 and 15 receive zeros.
                        obdGPSNavBytes[17] = (byte)((offset << 3 & 0xF8L) + (obdGPSNavBytes[17] & 0x7));
                        // Re-encodes the patched bytes into the compact text form that the server
                        // receives.
                        result = CompactNavFormat.encodeCompactBytes(obdGPSNavBytes);
                    }
                }
            } catch (Exception ex) {
                // Parse or conversion failures, such as a null Date from parseIsoDate, end here
                // and produce the fallback string.
                AppLogger.error("Params", "Error while processing P_sOBDRecord_GpsCNAV:" + ex.toString());
                ex.printStackTrace();
                result = "AAAAAAAAAAAAAAAAAAAAAAAAA";
            }
        } else if (key.equals("BK")) {
            // Prefers a live position from the GPS manager; the stored sentence in "BP" is used
            // when there is no manager or no last location, or when the live sentence encodes to
            // the fallback string.
            final GpsManager gpsManager = GpsManager.getInstance();
            if (gpsManager != null && gpsManager.getLastLocation() != null) {
                result = CompactNavFormat.toCompactNav(gpsManager.formatLocationSentence(), getBoolean("YA"));
                // The fallback string marks a live sentence that toCompactNav could not encode, so
                // the stored "BP" sentence gets a second attempt.
                if ("AAAAAAAAAAAAAAAAAAAAAAAAA".equals(result)) {
                    result = CompactNavFormat.toCompactNav(getString("BP"), getBoolean("YA"));
                }
            } else {
                result = CompactNavFormat.toCompactNav(getString("BP"), getBoolean("YA"));
            }
        } else if (key.equals("BJ")) {
            // End of the history window truncated to whole seconds (for example 12345678 ms
            // becomes 12345000); the window then spans the 9000 ms before it.
            final long historyEnd = TimeUtils.getUtcMillis() / 1000L * 1000L;
            final long historyStart = historyEnd - 9000L;
            // Without a GPS manager the history is the empty string.
            if (GpsManager.getInstance() == null) {
                result = "";
            } else {
                // Forces "BR" back to its registered default and applies it before reading, so the
                // history is always encoded with that default rather than a value left by an
                // earlier write.
                reloadDefaults("BR", false, false, true);
                commit();
                // apply() updates the in-memory preferences at once, so this read already sees the
                // value just reset.
                final String lsStr = getString("BR");
                result = GpsManager.getInstance().encodeHistoryRange(historyStart, historyEnd, lsStr);
            }
        } else if (key.equals("BW")) {
            // These three keys are read straight from the application object and never stored in
            // the preferences.
            result = ObdApplication.getInstance().getServerUrl();
        } else if (key.equals("AD")) {
            result = ObdApplication.getInstance().getVersionName();
        } else if (key.equals("AC")) {
            result = ObdApplication.getInstance().getAndroidVersion();
        } else if (key.equals("BH")) {
            // With no current trip the result stays "".
            final Trip trip = ObdApplication.getInstance().getComponent().getCurrentTrip();
            if (trip != null) {
                result = CompactNavFormat.encodeTripData(trip);
            }
            AppLogger.debug("Params", "Computed tripDataSet:" + result);
        } else if (key.equals("BL")) {
            // Packs the ten 15-bit fields "A1" to "A*" into one compact string.
            result = buildStringFromFields();
        } else {
            // Keys not handled above are passed to the alias resolver only when it has been set
            // and reports support; otherwise the result stays "".
            if (Params.aliasResolver != null && Params.aliasResolver.isAliasSupported(key)) {
                result = Params.aliasResolver.getAliasValue(key);
            } else {
                AppLogger.debug("Params", "alias not found for key:" + key);
            }
        }
        return result;
    }

    /**
     * Registers one field in the map from its default value, server length limit, number base and
     * two flags, and returns the key unchanged; a null key or value only logs, and a key
     * registered twice keeps the later definition.
     */
    private static final String defineParam(final String key, final Object value, final int maxLength, final int base, final boolean isVolatile, final boolean includedInFs) {
        if (key == null || value == null) {
            AppLogger.error("Params", "Wrong data field for key = " + key + ", value: " + value + ", maxLength: " + maxLength + ", base: " + base);
        } else {
            // The default's Java type (String, Integer, Long, Boolean or TextValue) is what the
            // DataField is built from, and getTypeCode later reports the type code that getters
            // and setters check.
            final DataField param = new DataField(value, maxLength, base, isVolatile, includedInFs);
            Params.entries.put(key, param);
        }
        return key;
    }

    /**
     * Restores the default of every field that passes reloadDefaults's factory-reset flag check;
     * fields without that flag keep their values, and nothing is persisted until commit() is
     * called.
     */
    public static synchronized void resetToFactory() {
        AppLogger.info("Params", "FactorySetting, Reload default values , except for the variables not affected by the FS command");
        // The map is only read here; iterating a ConcurrentHashMap enumeration does not throw if
        // another thread changes entries meanwhile.
        final Enumeration keys = Params.entries.keys();
        while (keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            // Passing bFS alone means only fields whose isAffectedByFs is true are written.
            reloadDefaults(key, false, true, false);
        }
    }

    /**
     * Required set-up before any other call: builds the field map, opens the preferences, seeds
     * defaults on first run, resets volatile fields and applies the result.
     */
    public static void initialize(final Context ctx) {
        if (Params.initialized) {
            AppLogger.warn("Params", "initialize() called , Params already initialized");
        } else {
            Params.context = ctx;
            AppLogger.info("Params", "init");
            // The map must exist before registerDefaults fills it and before either reload pass
            // looks up fields by key.
            Params.entries = new ConcurrentHashMap();
            registerDefaults();
            // Mode 0 is Context.MODE_PRIVATE; ObdConstants.PREFS_NAME names the preferences file.
            Params.prefs = Params.context.getSharedPreferences(ObdConstants.PREFS_NAME, 0);
            Params.editor = Params.prefs.edit();
            // Defaults are written only when the preferences file is completely empty, that is on
            // first run or after all data has been cleared; otherwise previous values are kept.
            if (Params.prefs.getAll().size() == 0) {
                loadDefaults();
            }
            AppLogger.info("Params", "Previous configuration reloaded");
            // Runs at every start, so fields flagged volatile always begin from their defaults,
            // even when the stored values were kept.
            initVolatileVariables();
            // Persists whatever the two reload passes staged in the shared editor.
            commit();
            Params.initialized = true;
        }
    }

    /**
     * Replaces the resolver consulted by resolveComputed for unknown keys; passing null turns that
     * fallback off.
     */
    public static void setAliasResolver(final AliasResolver r) {
        Params.aliasResolver = r;
    }

    /**
     * The boxed setters unbox their argument, so a null value throws NullPointerException before
     * setValue's own null check can run.
     */
    public static void setBoolean(final String key, final Boolean value) {
        setValue(key, value.booleanValue());
    }

    public static void setFloat(final String key, final Float value) {
        setValue(key, value.floatValue());
    }

    public static void setInteger(final String key, final Integer value) {
        setValue(key, value.intValue());
    }

    public static void setLong(final String key, final Long value) {
        setValue(key, value.longValue());
    }

    /**
     * Stages a typed put in the shared editor when the value's type code equals the field's
     * registered code, and logs otherwise; nothing persists until commit().
     */
    private static void setValue(final String key, final Object value) {
        // Null key or value only logs; a key that is not registered is not checked, so param below
        // is null and getTypeCode throws NullPointerException.
        if (key != null && value != null) {
            final DataField param = (DataField)Params.entries.get(key);
            // DataField.typeOf maps the runtime value to a type code so it can be compared with
            // the field's code; a mismatch such as an Integer for a long field is rejected, not
            // converted.
            final int valueType = DataField.typeOf(value);
            final int fieldType = param.getTypeCode();
            // Type codes match getGeneric: 3 long, 2 int, 1 String, 5 boolean, 4 float.
            if (valueType == fieldType) {
                switch (valueType) {
                    case 3: {
                        Params.editor.putLong(key, (Long)value);
                        break;
                    }
                    case 2: {
                        Params.editor.putInt(key, (int)value);
                        break;
                    }
                    case 1: {
                        Params.editor.putString(key, (String)value);
                        break;
                    }
                    case 5: {
                        Params.editor.putBoolean(key, (boolean)value);
                        break;
                    }
                    case 4: {
                        Params.editor.putFloat(key, (float)value);
                        break;
                    }
                    // Any other matching code, such as a computed field's, is logged and nothing
                    // is staged.
                    default: {
                        AppLogger.error("Params", " set(), Type requested is not supported, variable with key=" + key);
                        break;
                    }
                }
            }
            else {
                AppLogger.error("Params", "set() Invalid type, variable with key=" + key);
            }
        }
        else {
            AppLogger.error("Params", "set() called with a null argument");
        }
    }

    // Intentionally does nothing.
    public static void setString(final String key, final String value) {
        // Passes the value straight to setValue, which stages it only when its type code matches
        // the field's.
        setValue(key, value);
    }

    /**
     * Writes the field's registered default back through the typed setters when any requested
     * condition holds: bVolatile and the field is volatile, bFS and the field is affected by
     * factory reset, or reloadAny; the key must be registered or param is null and the next line
     * throws.
     */
    public static void reloadDefaults(final String key, final boolean bVolatile, final boolean bFS, final boolean reloadAny) {
        final DataField param = (DataField)Params.entries.get(key);
        final boolean bFsVar = param.isAffectedByFs();
        final boolean bVolVar = param.isVolatile();
        final Object FsDefVal = param.getDefaultValue();
        final int FieldType = param.getTypeCode();
        // Example: initVolatileVariables passes (true, false, false), so only volatile fields are
        // reset, while loadDefaults passes reloadAny and resets every field.
        if ((bVolatile && bVolVar) || (bFS && bFsVar) || reloadAny) {
            switch (FieldType) {
                case 3: {
                    setLong(key, (Long)FsDefVal);
                    break;
                }
                case 2: {
                    setInteger(key, (Integer)FsDefVal);
                    break;
                }
                case 1: {
                    putString(key, (String)FsDefVal);
                    break;
                }
                case 4: {
                    setFloat(key, (Float)FsDefVal);
                    break;
                }
                case 5: {
                    setBoolean(key, (Boolean)FsDefVal);
                    break;
                }
                // Computed fields store nothing, so there is no default to write back.
                case 6: {
                    break;
                }
                default: {
                    AppLogger.error("Params", " reloadDefaultValues() Type not supported, variable with key=" + key);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the cached key and, once initialize has opened the preferences, also saves its hex
     * text with its own editor and apply(), separate from the shared editor and commit().
     */
    public static void setPrivateKey(final byte[] key) {
        Params.privateKey = key;
        // Before initialize the key is kept only in memory and is lost when the process ends.
        if (Params.prefs != null) {
            final SharedPreferences.Editor e = Params.prefs.edit();
            e.putString("privateKey", TimeUtils.toHexString(key));
            e.apply();
        }
    }

    /**
     * Tests bit flagIndex of the long field "gc" through CompactNavFormat.testBit; that field's
     * registered default is 63, whose low six bits are set.
     */
    public static boolean isFlagSet(final int flagIndex) {
        final long bitfield = getLong("gc");
        return CompactNavFormat.testBit(bitfield, flagIndex);
    }

    /**
     * Returns "" for a missing key, a type mismatch or a null key, so callers can never get null
     * back.
     */
    public static String getString(final String key) {
        Object result = getGeneric(key, 1);
        if (result == null) {
            result = "";
        }
        return (String)result;
    }

    /**
     * Encodes 19 bytes as text: bytes 0 to 17 go through encodeTriplet in six groups of three,
     * then the top 6 bits of byte 18 pick one character from a 64-character alphabet.
     */
    public static String encodeKey(final byte[] source_bytes) {
        String key = "AAAAAAAAAAAAAAAAAAAAAAAAA";
        try {
            int index = 0;
            final StringBuffer cypher_Key = new StringBuffer();
            // Steps through indexes 0, 3, 6, 9, 12 and 15, so six triplets cover bytes 0 to 17.
            while (index < 18) {
                final String group = CompactNavFormat.encodeTriplet(source_bytes[index], source_bytes[index + 1], source_bytes[index + 2]);
                cypher_Key.append(group);
                index += 3;
            }
            // The 6-bit index 0 to 63 always falls inside the 64-character alphabet below; for
            // example a byte 18 of 0xFC gives index 63, the final '-'.
            final int i_last_fourth = (source_bytes[18] >> 2) & 0x3F;
            final String valueForLast4bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-";
            final String last_4_bits = valueForLast4bits.substring(i_last_fourth, i_last_fourth + 1);
            cypher_Key.append(last_4_bits);
            key = cypher_Key.toString();
        } catch (Exception ue) {
            // Any failure, such as an array shorter than 19 bytes, leaves the 25-character
            // fallback in key.
            AppLogger.error("Format", "E1548", ue);
        }
        return key;
    }

    /**
     * Sets all bits of the three companion fields "gd", "gf" and "gb" that setFromServer passes to
     * selectBits when it writes "ge", "gg" and "gc"; it does not commit.
     */
    public static void resetCounters() {
        setLong("gd", Long.MAX_VALUE);
        setLong("gf", Long.MAX_VALUE);
        setLong("gb", Long.MAX_VALUE);
    }

    /**
     * String setter used by reloadDefaults and setFromServer; it forwards the value unchanged to
     * setValue.
     */
    public static void putString(final String key, final String value) {
        final String sanitizedValue = value;
        setValue(key, sanitizedValue);
    }

    /**
     * Same test as isFlagSet but on the long field "ge", whose default 2047 has its low eleven
     * bits set.
     */
    public static boolean isSecondaryFlagSet(final int flagIndex) {
        final long bitfield = getLong("ge");
        return CompactNavFormat.testBit(bitfield, flagIndex);
    }

    /**
     * Returns 0 for a missing key or a type mismatch.
     */
    public static long getLong(final String key) {
        Object result = getGeneric(key, 3);
        if (result == null) {
            result = 0L;
        }
        return (long)result;
    }

    /**
     * Applies a value sent by the server as text, parsing it according to the field's type and
     * base, then commits; returns false for an unknown key, a type 0 or 7 field, or a float that
     * fails to parse.
     */
    public static boolean setFromServer(final String key, final String value) {
        // Separator escaping is undone first, so every branch below parses the decoded text.
        final String decodedValue = CompactNavFormat.unescapeSeparators(value);
        final DataField param = (DataField)Params.entries.get(key);
        boolean error = false;
        boolean success = true;
        // An unknown key skips parsing and commit entirely.
        if (param == null) {
            error = true;
            AppLogger.error("Params", " setFromServer() UNKNOWN param :" + key);
        }

        if (!error) {
            final int FieldType = param.getTypeCode();
            final int base = param.getBase();
            final int maxLength = param.getMaxLength();
            // The length check uses the raw, still-escaped value and only logs a warning; an
            // over-long value is still stored.
            if (value.length() > maxLength) {
                AppLogger.warn("Params", " setFromServer(), Param length error :" + key);
            }
            // Type codes: 7 and 0 are rejected, 5 boolean, 2 int, 3 long, 1 string, 4 float, 6
            // computed.
            switch (FieldType) {
                case 7: {
                    error = true;
                    AppLogger.error("Params", " setFromServer() UNKNOWN TYPE Parameter :" + key);
                    break;
                }
                case 0: {
                    error = true;
                    AppLogger.error("Params", " setFromServer() TYPE NULL Parameter :" + key);
                    break;
                }
                case 5: {
                    // Only the exact text "1" gives true; "0", "true" or an empty string all give
                    // false.
                    setBoolean(key, decodedValue.equals("1"));
                    break;
                }
                case 2: {
                    // Integer fields are parsed in the field's registered base, which is 64 for
                    // most numeric fields.
                    final int intvalue = CompactNavFormat.parseIntRadix(decodedValue, base);
                    setInteger(key, intvalue);
                    break;
                }
                case 3: {
                    long longvalue = CompactNavFormat.parseLong(decodedValue, base);
                    // The three bitfields "gc", "gg" and "ge" are not overwritten directly;
                    // selectBits combines the current value, the companion field "gb", "gf" or
                    // "gd", and the new value.
                    if (key.equals("gc")) {
                        longvalue = CompactNavFormat.selectBits(getLong("gc"), getLong("gb"), longvalue);
                        setLong("gc", longvalue);
                        break;
                    }
                    if (key.equals("gg")) {
                        longvalue = CompactNavFormat.selectBits(getLong("gg"), getLong("gf"), longvalue);
                        setLong("gg", longvalue);
                        break;
                    }
                    if (key.equals("ge")) {
                        longvalue = CompactNavFormat.selectBits(getLong("ge"), getLong("gd"), longvalue);
                        setLong("ge", longvalue);
                        break;
                    }
                    setLong(key, longvalue);
                    break;
                }
                case 1: {
                    putString(key, decodedValue);
                    break;
                }
                case 4: {
                    // Float fields use Java's decimal Float.parseFloat, not the field's base.
                    try {
                        Float value2 = Float.parseFloat(decodedValue);
                        setFloat(key, value2);
                        break;
                    } catch (NumberFormatException nfe) {
                        AppLogger.error("Params", "E817", nfe);
                        // A parse failure stages nothing for this key, but the commit below still
                        // runs.
                        success = false;
                        break;
                    }
                }
                // A computed field has no stored value; the decoded text is passed to setString,
                // which stores it only when the type codes match.
                case 6: {
                    setString(key, decodedValue);
                    break;
                }
            }
            // Also reached after a float parse failure, so any earlier staged changes in the
            // shared editor are applied here too.
            commit();
        }
        // True only when the key was registered, its type was accepted and any float parse
        // succeeded.
        return !error && success;
    }

    /**
     * Returns the cached key, else a key restored from the preferences, else the built-in default
     * array; the array itself is returned, so writing into it changes the stored key.
     */
    public static byte[] getPrivateKey() {
        byte[] res;
        // Once cached, the key is never re-read from the preferences until setPrivateKey replaces
        // it.
        if (Params.privateKey != null) {
            res = Params.privateKey;
        } else {
            // Before initialize the preferences are null and the built-in default is returned.
            if (Params.prefs != null) {
                // The stored form is whitespace-separated hex numbers, of which the first 256 are
                // used and any extra are ignored.
                final String keyStr = Params.prefs.getString("privateKey", (String)null);
                if (keyStr != null && keyStr.length() > 0) {
                    final byte[] result = new byte[256];
                    final String[] numbers = keyStr.split("\\s");
                    if (numbers.length >= 256) {
                        int sum = 0;
                        for (int i = 0; i < 256; ++i) {
                            // A token that is not valid hex throws NumberFormatException out of
                            // this method; each value is masked to one byte.
                            final int val = Integer.parseInt(numbers[i].trim(), 16) & 0xFF;
                            sum += val;
                            result[i] = (byte)val;
                        }
                        // 32640 equals 0 + 1 + ... + 255, so only 256 bytes whose sum matches that
                        // of every value from 0 to 255 appearing once are accepted and cached; any
                        // other sum falls through to the default.
                        if (sum == 32640) {
                            AppLogger.debug("Params", "Private key restored from prefs");
                            Params.privateKey = result;
                            return result;
                        }
                    }
                }
            }
            // Reached when nothing is stored, fewer than 256 numbers are stored or the checksum
            // fails; the default is not cached, so each later call retries the preferences.
            res = Params.defaultPrivateKey;
        }
        return res;
    }

    /**
     * Advances the "YB" counter in an 18-bit range without committing; 0x3FFFF is 262143, so the
     * value after 262143 wraps to (262144 & 0x3FFFF) = 0.
     */
    public static int incrementCounter() {
        final int ndx = (getInt("YB") + 1) & 0x3FFFF;
        setInteger("YB", ndx);
        return ndx;
    }

    /**
     * Returns 0 for a missing key or a type mismatch.
     */
    public static int getInt(final String key) {
        Object result = getGeneric(key, 2);
        if (result == null) {
            result = 0;
        }
        return (int)result;
    }

    /**
     * Returns 0.0f for a missing key or a type mismatch.
     */
    public static float getFloat(final String key) {
        Object result = getGeneric(key, 4);
        if (result == null) {
            result = 0.0f;
        }
        return (float)result;
    }

    /**
     * Same 18-bit wrap as incrementCounter but on "BO", and it commits at once so the new id is
     * applied before it is returned.
     */
    public static int incrementGprsRequestId() {
        AppLogger.debug("Params", "\ufffd incrementGprsRequestID() beforeGet");
        final int currentVal = getInt("BO");
        AppLogger.debug("Params", "\ufffd incrementGprsRequestID() afterGet, current val:" + currentVal);
        final int ndx = (currentVal + 1) & 0x3FFFF;
        AppLogger.debug("Params", "\ufffd incrementGprsRequestID() beforeSet");
        setInteger("BO", ndx);
        // commit() always returns true, so the logged saved flag cannot be false.
        final boolean result = commit();
        AppLogger.debug("Params", "\ufffd incrementGprsRequestID() afterSet, new val:" + ndx + ", saved:" + result);
        return ndx;
    }

    /**
     * Parses the ten base-64 fields "A1" to "A*", keeps 15 bits of each, packs them big-endian
     * into 150 bits of a 19-byte array with the last two bits zero, and encodes the bytes with
     * encodeKey.
     */
    public static String buildStringFromFields() {
        // An empty or unparsable field gives whatever parseIntRadix returns; the 0x7FFF mask then
        // keeps that value within 15 bits.
        final int a1 = CompactNavFormat.parseIntRadix(getString("A1"), 64) & 0x7FFF;
        final int a2 = CompactNavFormat.parseIntRadix(getString("A2"), 64) & 0x7FFF;
        final int a3 = CompactNavFormat.parseIntRadix(getString("A3"), 64) & 0x7FFF;
        final int a4 = CompactNavFormat.parseIntRadix(getString("A4"), 64) & 0x7FFF;
        final int a5 = CompactNavFormat.parseIntRadix(getString("A5"), 64) & 0x7FFF;
        final int a6 = CompactNavFormat.parseIntRadix(getString("A6"), 64) & 0x7FFF;
        final int a7 = CompactNavFormat.parseIntRadix(getString("A7"), 64) & 0x7FFF;
        final int a8 = CompactNavFormat.parseIntRadix(getString("A8"), 64) & 0x7FFF;
        final int a9 = CompactNavFormat.parseIntRadix(getString("A9"), 64) & 0x7FFF;
        final int aStar = CompactNavFormat.parseIntRadix(getString("A*"), 64) & 0x7FFF;
        AppLogger.debug("Format", "dec1: " + a6 + ", dec2:" + a7 + ", dec3:" + a8 + ", dec4:" + a9 + ", dec5:" + aStar);
        // 19 bytes hold 152 bits: ten 15-bit values fill 150 and the last two bits stay zero.
        final byte[] dtBytes = new byte[19];
        // Each value starts where the previous ended; for example a1 supplies its top 8 bits to
        // byte 0 and its low 7 bits to the top of byte 1, whose lowest bit is a2's bit 14.
        dtBytes[0] = (byte)(a1 >> 7 & 0xFF);
        dtBytes[1] = (byte)((a1 << 1 & 0xFE) + (a2 >> 14 & 0x1) & 0xFF);
        dtBytes[2] = (byte)(a2 >> 6 & 0xFF);
        dtBytes[3] = (byte)((a2 << 2 & 0xFC) + (a3 >> 13 & 0x3) & 0xFF);
        dtBytes[4] = (byte)(a3 >> 5 & 0xFF);
        dtBytes[5] = (byte)((a3 << 3 & 0xF8) + (a4 >> 12 & 0x7) & 0xFF);
        dtBytes[6] = (byte)(a4 >> 4 & 0xFF);
        dtBytes[7] = (byte)((a4 << 4 & 0xF0) + (a5 >> 11 & 0xF) & 0xFF);
        dtBytes[8] = (byte)(a5 >> 3 & 0xFF);
        dtBytes[9] = (byte)((a5 << 5 & 0xE0) + (a6 >> 10 & 0x1F) & 0xFF);
        dtBytes[10] = (byte)(a6 >> 2 & 0xFF);
        dtBytes[11] = (byte)((a6 << 6 & 0xC0) + (a7 >> 9 & 0x3F) & 0xFF);
        dtBytes[12] = (byte)(a7 >> 1 & 0xFF);
        dtBytes[13] = (byte)((a7 << 7 & 0x80) + (a8 >> 8 & 0x7F) & 0xFF);
        dtBytes[14] = (byte)(a8 & 0xFF);
        dtBytes[15] = (byte)(a9 >> 7 & 0xFF);
        dtBytes[16] = (byte)((a9 << 1 & 0xFE) + (aStar >> 14 & 0x1) & 0xFF);
        dtBytes[17] = (byte)(aStar >> 6 & 0xFF);
        // Byte 18 holds aStar's low 6 bits in its top 6 positions, exactly the 6 bits that
        // encodeKey reads for the final character.
        dtBytes[18] = (byte)(aStar << 2 & 0xFC & 0xFF);
        // The packing fills the 19 bytes encodeKey needs, so the fallback is returned only if an
        // encoding step throws.
        final String res = encodeKey(dtBytes);
        return res;
    }

    /**
     * Returns false for a missing key or a type mismatch.
     */
    public static boolean getBoolean(final String key) {
        Object result = getGeneric(key, 5);
        if (result == null) {
            result = false;
        }
        return (boolean)result;
    }

    /**
     * Renders any registered field as the text sent to a server, using "1"/"0" for booleans, the
     * field's base for int and long values, escaped text for strings and resolveComputed for
     * computed fields, then trims the result to the field's maximum length; unknown keys and type
     * 0 or 7 fields give "?".
     */
    public static String getFromServer(final String key) {
        String Read = "";
        final DataField param = (DataField)Params.entries.get(key);
        if (param == null) {
            Read = "?";
            AppLogger.error("Params", " getFromServer() invalid arg: " + key);
        } else {
            final int FieldType = param.getTypeCode();
            final int base = param.getBase();
            // Type codes match setFromServer; a code not listed leaves Read as "".
            switch (FieldType) {
                case 0: {
                    Read = "?";
                    AppLogger.error("Params", " getFromServer() Variable type is NULL :" + key);
                    break;
                }
                case 7: {
                    Read = "?";
                    AppLogger.error("Params", " getFromServer() Variable type is UNKNOWN :" + key);
                    break;
                }
                case 5: {
                    // Booleans are sent as "1" or "0", the same form setFromServer accepts back.
                    Read = (getBoolean(key) ? "1" : "0");
                    break;
                }
                case 2: {
                    final int intReadInt = getInt(key);
                    // Formatting in the field's base keeps the text short, for example a base-64
                    // field with maximum length 3.
                    final String sInteRed = CompactNavFormat.formatInt(intReadInt, base);
                    Read = sInteRed;
                    break;
                }
                case 3: {
                    final long longReadLong = getLong(key);
                    final String sLongRead = CompactNavFormat.formatLong(longReadLong, base);
                    Read = sLongRead;
                    break;
                }
                case 1: {
                    // Separators are escaped so setFromServer's unescapeSeparators can restore the
                    // original string.
                    Read = getString(key);
                    Read = CompactNavFormat.escapeSeparators(Read);
                    break;
                }
                case 4: {
                    Read = Float.toString(getFloat(key));
                    break;
                }
                // Computed fields are produced at read time, so each call may return a different
                // value.
                case 6: {
                    Read = resolveComputed(key);
                    break;
                }
            }
            // Over-long text is cut, not rejected; for example a maximum length of 3 turns "ABCD"
            // into "ABC", and the "crc" field's maximum of 0 always yields "".
            final int maxLength = param.getMaxLength();
            // The "?" error result is also subject to this cut.
            if (Read.length() > maxLength) {
                AppLogger.warn("Params", " getFromServer , Variable will be truncated :" + key);
                Read = Read.substring(0, maxLength);
            }
        }
        return Read;
    }

    /**
     * Applies every change staged in the shared editor; apply() updates memory at once and writes
     * to disk in the background, so true is returned without waiting for the disk write.
     */
    public static boolean commit() {
        Params.editor.apply();
        return true;
    }

    /**
     * Defines every parameter once at start-up; each call gives the key, the default value, the
     * maximum text length for server transfer, the number base for int and long fields, and the
     * volatile and factory-reset flags, in that order.
     */
    private static void registerDefaults() {
        // String defaults with base 0 are sent as escaped text; the base only matters for int and
        // long fields.
        defineParam("AA", new String("OBD1X"), 8, 0, true, false);
        defineParam("AB", new String("00.06"), 5, 0, true, false);
        defineParam("AC", new TextValue(""), 10, 0, false, true);
        defineParam("AD", new TextValue(""), 8, 10, false, true);
        defineParam("AE", new String(""), 12, 0, false, false);
        defineParam("AF", new String(""), 16, 0, false, false);
        defineParam("AG", new String(""), 16, 0, false, false);
        defineParam("AH", new String(""), 16, 0, false, true);
        defineParam("AI", new String(""), 16, 0, false, true);
        defineParam("AJ", new String(""), 16, 0, false, true);
        defineParam("AK", new String(""), 16, 0, false, true);
        defineParam("AL", new String(""), 16, 0, false, true);
        defineParam("AM", new String(""), 16, 0, false, true);
        defineParam("AN", new String(""), 12, 0, false, true);
        // Plain int defaults with base 64 are typed int fields, sent as base-64 text of at most
        // the given length.
        defineParam("AO", 0, 2, 64, false, true);
        defineParam("AP", 0, 2, 64, false, true);
        defineParam("AQ", 0, 4, 64, false, true);
        defineParam("AR", 0, 3, 64, false, true);
        defineParam("AS", 0, 6, 64, false, true);
        defineParam("AT", 0, 2, 64, false, true);
        defineParam("AU", 0, 6, 64, false, true);
        defineParam("AV", 0, 2, 64, false, true);
        defineParam("AW", 0, 2, 64, false, true);
        defineParam("AX", new String(""), 17, 0, false, true);
        defineParam("Aa", 0, 3, 64, false, false);
        defineParam("Ac", 0, 2, 64, false, true);
        defineParam("Ad", 0, 3, 64, false, true);
        defineParam("Ae", 0, 3, 64, false, true);
        defineParam("Af", 0, 3, 64, false, true);
        defineParam("Ag", 0, 3, 64, false, true);
        defineParam("Ah", 0, 3, 64, false, true);
        defineParam("Ai", 0, 3, 64, false, true);
        defineParam("Aj", 0, 2, 16, false, true);
        defineParam("Ak", new String(""), 12, 0, false, true);
        defineParam("Al", 0, 2, 64, false, true);
        defineParam("Am", 0, 10, 64, false, true);
        defineParam("An", new String(""), 2, 0, false, true);
        defineParam("Ao", new String(""), 6, 0, false, true);
        defineParam("Ap", new String(""), 2, 0, false, true);
        defineParam("Aq", new String(""), 2, 0, false, true);
        defineParam("Ar", new String(""), 4, 0, false, true);
        defineParam("As", new String(""), 6, 0, false, true);
        defineParam("At", new String(""), 3, 0, false, true);
        defineParam("Au", new String(""), 2, 0, false, true);
        defineParam("Av", new String(""), 2, 0, false, true);
        defineParam("Aw", new String(""), 2, 0, false, true);
        defineParam("Ax", new String(""), 3, 0, false, true);
        defineParam("Ay", new String(""), 4, 0, false, true);
        defineParam("Az", new String(""), 3, 0, false, true);
        // Default record for the "A0" field that resolveComputed decodes for "BI"; until a real
        // record is stored it does not decode to 19 valid bytes, so "BI" yields the fallback.
        defineParam("A0", new String("AAAAAAAAAAAAAAAAAAAAAAAAA"), 25, 0, false, true);
        defineParam("A1", new String(""), 3, 0, false, true);
        defineParam("A2", new String(""), 3, 0, false, true);
        defineParam("A3", new String(""), 3, 0, false, true);
        defineParam("A4", new String(""), 3, 0, false, true);
        defineParam("A5", new String(""), 3, 0, false, true);
        defineParam("A6", new String(""), 3, 0, false, true);
        defineParam("A7", new String(""), 3, 0, false, true);
        defineParam("A8", new String(""), 3, 0, false, true);
        defineParam("A9", new String(""), 3, 0, false, true);
        defineParam("A*", new String(""), 3, 0, false, true);
        defineParam("A-", new String(""), 6, 0, false, true);
        defineParam("BA", new String(""), 3, 0, false, true);
        defineParam("BB", new String(""), 7020, 0, true, true);
        defineParam("BC", new String("AAAAAAAAAAAAAAAAAAAAAA"), 22, 0, true, true);
        // Fields built from TextValue are read through their type code; those among them that
        // resolveComputed handles by key, such as "BH" to "BL", "AC", "AD" and "BW", are computed
        // when read.
        defineParam("BD", new TextValue("0"), 3, 64, false, false);
        defineParam("BE", new TextValue("0"), 3, 64, false, false);
        defineParam("BF", new TextValue("0"), 3, 64, false, false);
        defineParam("BG", new TextValue("0"), 1, 64, false, false);
        defineParam("BH", new TextValue("AAAAAAAAAAAAAAAAAAAA"), 20, 64, true, true);
        defineParam("BI", new TextValue("AAAAAAAAAAAAAAAAAAAAAAAAA"), 25, 64, false, true);
        defineParam("BJ", new TextValue("AAAAAAAAAAAAAAAAAAAAAAAAAAAA"), 88, 64, true, true);
        defineParam("BK", new TextValue("AAAAAAAAAAAAAAAAAAAAAAAAA"), 25, 64, false, true);
        defineParam("BL", new TextValue("AAAAAAAAAAAAAAAAAAAAAAAAA"), 25, 64, true, true);
        defineParam("BM", new String(""), 15, 0, true, true);
        defineParam("BN", 0, 3, 64, true, true);
        defineParam("BO", 0, 3, 64, false, false);
        defineParam("BP", new String(""), 100, 0, false, true);
        defineParam("BR", new String(""), 495, 0, true, true);
        defineParam("BS", 0, 3, 64, false, true);
        defineParam("BT", 0, 2, 64, false, true);
        defineParam("BU", new String(""), 200, 0, false, true);
        defineParam("BV", new String(""), 27, 0, false, true);
        defineParam("BW", new TextValue(""), 30, 0, false, true);
        defineParam("BX", new String(""), 30, 0, false, true);
        defineParam("BY", new String(""), 17, 0, false, true);
        defineParam("BZ", 0, 1, 64, false, false);
        defineParam("Ba", 0, 8, 64, false, false);
        defineParam("Bb", new String(""), 20, 0, false, false);
        defineParam("Bc", 0, 2, 64, false, false);
        defineParam("Bd", 0, 8, 64, false, false);
        defineParam("Be", new String(""), 20, 0, false, false);
        defineParam("Bf", 0, 2, 64, false, false);
        defineParam("Bg", 0, 8, 64, false, false);
        defineParam("Bh", new String(""), 20, 0, false, false);
        defineParam("Bi", 0, 2, 64, false, false);
        defineParam("Bj", 0, 8, 64, false, false);
        defineParam("Bk", new String(""), 20, 0, false, false);
        defineParam("Bl", 0, 2, 64, false, false);
        defineParam("Bm", 0, 8, 64, false, false);
        defineParam("Bn", new String(""), 20, 0, false, false);
        defineParam("Bo", 0, 2, 64, false, false);
        defineParam("Bp", new String(""), 1, 0, false, true);
        defineParam("Bq", new String(""), 3, 0, false, true);
        defineParam("Br", new String(""), 7, 0, false, true);
        defineParam("Bs", new String(""), 2, 0, false, true);
        defineParam("Bt", new String(""), 2, 0, false, true);
        defineParam("Bu", new String(""), 7, 0, false, true);
        defineParam("Bv", new String(""), 2, 0, false, true);
        defineParam("Bw", new String(""), 2, 0, false, true);
        defineParam("Bx", new String(""), 7, 0, false, true);
        defineParam("By", new String(""), 2, 0, false, true);
        defineParam("Bz", new String(""), 2, 0, false, true);
        defineParam("B0", new String(""), 7, 0, false, true);
        defineParam("B1", new String(""), 2, 0, false, true);
        defineParam("B2", new String(""), 2, 0, false, true);
        defineParam("B3", new String(""), 7, 0, false, true);
        defineParam("B4", new String(""), 2, 0, false, true);
        defineParam("B5", new String(""), 2, 0, false, true);
        defineParam("B6", new String(""), 7, 0, false, true);
        defineParam("B7", new String(""), 2, 0, false, true);
        defineParam("B8", new String(""), 2, 0, false, true);
        defineParam("B9", new String(""), 7, 0, false, true);
        defineParam("B*", new String(""), 2, 0, false, true);
        defineParam("B-", new String(""), 2, 0, false, true);
        defineParam("CA", new String(""), 7, 0, false, true);
        defineParam("CB", new String(""), 2, 0, false, true);
        defineParam("CC", new String(""), 2, 0, false, true);
        defineParam("CD", new String(""), 7, 0, false, true);
        defineParam("CE", new String(""), 2, 0, false, true);
        defineParam("CF", new String(""), 2, 0, false, true);
        defineParam("CG", new String(""), 7, 0, false, true);
        defineParam("CH", new String(""), 2, 0, false, true);
        defineParam("CI", new String(""), 2, 0, false, true);
        defineParam("CJ", new String(""), 7, 0, false, true);
        defineParam("CK", new String(""), 2, 0, false, true);
        defineParam("CL", new String(""), 2, 0, false, true);
        defineParam("CM", new String(""), 7, 0, false, true);
        defineParam("CN", new String(""), 2, 0, false, true);
        defineParam("CO", new String(""), 2, 0, false, true);
        defineParam("CP", new String(""), 7, 0, false, true);
        defineParam("CQ", new String(""), 2, 0, false, true);
        defineParam("CR", new String(""), 2, 0, false, true);
        defineParam("CS", new String(""), 7, 0, false, true);
        defineParam("CT", new String(""), 2, 0, false, true);
        defineParam("CU", new String(""), 2, 0, false, true);
        defineParam("CV", new String(""), 7, 0, false, true);
        defineParam("CW", new String(""), 2, 0, false, true);
        defineParam("CX", new String(""), 2, 0, false, true);
        defineParam("Cd", new String(""), 2, 0, false, true);
        defineParam("Ce", new String(""), 4, 0, false, true);
        defineParam("Cf", 0, 2, 64, false, true);
        defineParam("Cg", new String(""), 3, 0, false, true);
        defineParam("Ch", new String(""), 3, 0, false, true);
        defineParam("Ci", new String(""), 3, 0, false, true);
        defineParam("Cj", new String(""), 3, 0, false, true);
        defineParam("Ck", new String(""), 3, 0, false, true);
        defineParam("Cl", new String(""), 3, 0, false, true);
        defineParam("Cm", new String(""), 3, 0, false, true);
        defineParam("Cn", new String(""), 3, 0, false, true);
        defineParam("Co", new String(""), 3, 0, false, true);
        defineParam("Cp", new String(""), 3, 0, false, true);
        defineParam("Cq", new String(""), 2, 0, false, true);
        defineParam("Cr", new TextValue(""), 54, 64, true, true);
        defineParam("Cs", new TextValue(""), 54, 64, true, true);
        defineParam("Ct", new String(""), 30, 0, false, true);
        defineParam("Cu", new String(""), 43, 0, false, true);
        defineParam("Cv", new String(""), 720, 0, false, true);
        // Numeric TextValue defaults are registered here with base 64 and short length limits.
        defineParam("gA", new TextValue(60), 3, 64, false, true);
        defineParam("gB", new TextValue(40), 2, 64, false, true);
        defineParam("gC", new TextValue(60), 2, 64, false, true);
        defineParam("gD", new TextValue(80), 2, 64, false, true);
        defineParam("gE", new TextValue(100), 2, 64, false, true);
        defineParam("gF", new TextValue(125), 2, 64, false, true);
        defineParam("gG", new TextValue(50), 2, 64, false, true);
        defineParam("gH", new TextValue(75), 2, 64, false, true);
        defineParam("gI", new TextValue(100), 2, 64, false, true);
        defineParam("gJ", new TextValue(125), 2, 64, false, true);
        defineParam("gK", new TextValue(150), 2, 64, false, true);
        defineParam("gL", new TextValue(2), 3, 64, false, true);
        defineParam("gM", new TextValue(5), 2, 64, false, true);
        defineParam("gN", new TextValue(0), 2, 64, false, true);
        defineParam("gO", new TextValue(0), 5, 64, false, true);
        defineParam("gP", new TextValue(0), 5, 64, false, true);
        defineParam("gQ", new TextValue(0), 5, 64, false, true);
        defineParam("gR", new TextValue(0), 5, 64, false, true);
        defineParam("gS", new String("+41000000000"), 15, 0, false, false);
        defineParam("gT", new String("http://gprs.example/GPRS2/In"), 100, 0, false, false);
        defineParam("gU", new String("#GPRS06%"), 8, 0, false, false);
        defineParam("gV", new String("https://webservices.example/rest-services"), 100, 0, false, false);
        defineParam("gW", new String(""), 50, 0, false, false);
        defineParam("gX", new String(""), 50, 0, false, false);
        defineParam("gY", new String("https://ubi-webservices.example/restws/"), 100, 0, false, false);
        defineParam("gZ", new String(""), 50, 0, false, false);
        defineParam("ga", new String(""), 50, 0, false, false);
        // Long defaults (note the L suffix) make these long fields; "gb", "gd" and "gf" are the
        // companion fields that setFromServer passes to selectBits for "gc", "ge" and "gg".
        defineParam("gb", 0L, 11, 64, false, true);
        // 63 has the low six bits set, so isFlagSet reports those flags as set by default.
        defineParam("gc", 63L, 11, 64, false, true);
        defineParam("gd", 0L, 11, 64, false, true);
        // 2047 has the low eleven bits set, so isSecondaryFlagSet reports those flags as set by
        // default.
        defineParam("ge", 2047L, 11, 64, false, true);
        defineParam("gf", 0L, 11, 64, false, true);
        defineParam("gg", 30L, 11, 64, false, true);
        defineParam("gh", new String("222222222222222222222322203332"), 30, 0, false, true);
        defineParam("gi", new String("222222222222222222222222222222"), 30, 0, false, true);
        defineParam("gj", new String("2"), 1, 0, false, true);
        defineParam("gk", new String("2"), 1, 0, false, true);
        // Colon-separated lists of parameter keys; the default lists name keys such as "BI", "BK"
        // and "BH" that are computed on read.
        defineParam("gl", new String("AA:AB:BW:AD:AE:AF:AG:AH:AI:AJ:AK:AL:AN:AX:Aa:BI:Ao:A-:BA"), 120, 0, false, true);
        defineParam("gm", new String("BI:BH:Aq:Ap:Cs:Ce"), 120, 0, false, true);
        defineParam("gn", new String("BI:BH:Aq:Ap:Cs:Ce"), 120, 0, false, true);
        defineParam("go", new String("BI:BH:Aq:Ap:Cs:Ce"), 120, 0, false, true);
        defineParam("gp", new String("BB:BR:BS:BV:BC:Ar:Ay:As:At:Av:BI:Az:Au:Ap"), 120, 0, false, true);
        defineParam("gq", new String("BI:Ar:Ao:Aq:Ap:A-:BA"), 120, 0, false, true);
        defineParam("gr", new String("BC:BI:Ar:Ay:Aq:Av"), 120, 0, false, true);
        defineParam("gs", new String("BI:Ar:Ay:Aq:Ap"), 120, 0, false, true);
        defineParam("gt", new String("BI:Ar:Ay:Aq:Ap"), 120, 0, false, true);
        defineParam("gu", new String("BI:Ar:Ay:Aq:Ap"), 120, 0, false, true);
        defineParam("gv", new String("BI:Ar:Ay:Aq:Ap:BY"), 120, 0, false, true);
        defineParam("gw", 1, 2, 64, false, true);
        defineParam("gx", 1, 2, 64, false, true);
        defineParam("gy", 1, 2, 64, false, true);
        defineParam("gz", 1, 2, 64, false, true);
        // 2147483647 is Integer.MAX_VALUE stored as a long field, sent as base-64 text of at most
        // six characters.
        defineParam("g0", 2147483647L, 6, 64, false, true);
        defineParam("g1", 2, 1, 64, false, true);
        defineParam("g2", new String("AA:AB:BW:AD:AE:AF:BX:AN:AX:Aa:BK:BA"), 120, 0, false, true);
        defineParam("g3", new String("AA:AB:BW:AD:AE:AF:BX:AN:AX:Aa:BK:A-:BA"), 120, 0, false, true);
        defineParam("g4", new String("AA:AB:BW:AD:AE:AF:BX:AN:AX:Aa:BI:Ao:A-:BA"), 120, 0, false, true);
        defineParam("g5", 1440, 3, 64, false, true);
        defineParam("g6", new String("Ap:As:Bq:CY:CZ:Ca:Cb:Cc:Cd"), 120, 0, false, true);
        defineParam("g7", new TextValue(0), 1, 64, false, true);
        defineParam("g8", new String("AA:AB:BW:AD:AE:AF:BX:AN:AX:Aa:BI:Ao:A-:BA"), 120, 0, false, true);
        defineParam("g9", 10, 2, 64, false, true);
        defineParam("g*", new TextValue(150), 2, 64, false, true);
        defineParam("g-", new TextValue(200), 2, 64, false, true);
        defineParam("hA", new TextValue(250), 2, 64, false, true);
        defineParam("hB", new TextValue(300), 2, 64, false, true);
        defineParam("hC", new TextValue(350), 2, 64, false, true);
        defineParam("hD", new TextValue(200), 2, 64, false, true);
        defineParam("hE", new TextValue(300), 2, 64, false, true);
        defineParam("hF", new TextValue(400), 2, 64, false, true);
        defineParam("hG", new TextValue(500), 2, 64, false, true);
        defineParam("hH", new TextValue(600), 2, 64, false, true);
        defineParam("hI", 40, 2, 64, false, true);
        defineParam("hJ", 60, 2, 64, false, true);
        defineParam("hK", 80, 2, 64, false, true);
        defineParam("hL", 100, 2, 64, false, true);
        defineParam("hM", 125, 2, 64, false, true);
        defineParam("hN", 150, 2, 64, false, true);
        defineParam("hO", 200, 2, 64, false, true);
        defineParam("hP", 250, 2, 64, false, true);
        defineParam("hQ", 300, 2, 64, false, true);
        defineParam("hR", 350, 2, 64, false, true);
        defineParam("hS", 50, 2, 64, false, true);
        defineParam("hT", 75, 2, 64, false, true);
        defineParam("hU", 100, 2, 64, false, true);
        defineParam("hV", 125, 2, 64, false, true);
        defineParam("hW", 150, 2, 64, false, true);
        defineParam("hX", 200, 2, 64, false, true);
        defineParam("hY", 300, 2, 64, false, true);
        defineParam("hZ", 400, 2, 64, false, true);
        defineParam("ha", 500, 2, 64, false, true);
        defineParam("hb", 600, 2, 64, false, true);
        defineParam("hc", 2, 1, 64, false, true);
        defineParam("hd", new String("BI:Ar:Ay:Ap:BX:Cq:Ct:Cu:Cv:hc:As:At"), 120, 0, false, true);
        // Boolean field that resolveComputed passes to toCompactNav; it is volatile, so
        // initVolatileVariables resets it to false at every start.
        defineParam("YA", false, 1, 2, true, false);
        defineParam("YB", 0, 3, 64, false, false);
        defineParam("YD", 0, 2, 64, true, true);
        defineParam("YE", 0, 2, 64, true, true);
        defineParam("YF", 0, 4, 64, false, true);
        defineParam("YG", 0, 3, 64, false, false);
        defineParam("YH", 0, 3, 64, false, true);
        defineParam("YI", 0, 3, 64, false, true);
        defineParam("YJ", 0, 3, 64, false, true);
        defineParam("YK", 0, 3, 64, false, true);
        defineParam("YL", 0, 3, 64, false, true);
        defineParam("YM", 0, 3, 64, false, true);
        defineParam("YN", 0, 3, 64, false, true);
        defineParam("YO", 0, 3, 64, false, true);
        defineParam("YP", 0, 3, 64, false, true);
        defineParam("YQ", 0, 3, 64, false, true);
        defineParam("YR", 0, 3, 64, false, true);
        defineParam("YS", 0, 3, 64, false, true);
        defineParam("YT", 0, 3, 64, false, true);
        defineParam("YU", 0, 3, 64, false, true);
        defineParam("YV", 0, 3, 64, false, true);
        defineParam("YW", 0, 3, 64, false, true);
        defineParam("YX", 0, 3, 64, false, true);
        defineParam("YY", 0, 3, 64, false, true);
        defineParam("YZ", 0, 3, 64, false, true);
        defineParam("Ya", 0, 3, 64, false, true);
        // Maximum length 0 means getFromServer always returns "" for this field.
        defineParam("crc", 0, 0, 0, false, false);
    }

    /**
     * Runs only on first start, when the preferences file is empty, and stages the default of
     * every registered field; initialize commits afterwards.
     */
    private static void loadDefaults() {
        AppLogger.info("Params", "Reload default values");
        Params.prefs.edit().clear();
        final Enumeration keys = Params.entries.keys();
        while (keys.hasMoreElements()) {
            // reloadAny is true here, so every field is staged regardless of its flags, except
            // computed ones, which have nothing to store.
            reloadDefaults((String)keys.nextElement(), false, false, true);
        }
    }

    /**
     * Called at every initialize, after any first-run defaults, so volatile fields are always
     * reset even when older values were kept.
     */
    private static void initVolatileVariables() {
        AppLogger.info("Params", "Init Volatile Variables");
        Params.prefs.edit().clear();
        final Enumeration keys = Params.entries.keys();
        while (keys.hasMoreElements()) {
            // Only bVolatile is passed, so fields without the volatile flag keep their stored
            // values.
            reloadDefaults((String)keys.nextElement(), true, false, false);
        }
    }
}
