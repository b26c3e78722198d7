/*
 * Gathers device and platform properties once, into four maps, and turns them into JSON.
 * getInstance lazily builds a single instance, and its constructor runs init. init fills the
 * general, hardware and sensor property maps and then the top-level map (udid, system version and
 * name, fingerprint). Values are snapshots taken at construction, so later calls return the same
 * data. serialize nests the three property maps under "properties" and adds a hash of them.
 * getPropertiesCheckSumm hashes the same three sections without building the full document. The
 * getters hand out the live maps themselves.
 */
package com.sysabex.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.common.utils.MD5Converter;
import com.sysabex.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    private static final String TAG = "Device";

    /**
     * Volatile so that the double-checked locking in getInstance never exposes a half-built
     * instance to another thread.
     */
    private static volatile Device _instance = null;
    /**
     * Context from the first getInstance call. Contexts passed on later calls are ignored.
     */
    private Context _context;
    /**
     * Key names for the top-level map, which are also the top-level JSON fields.
     */
    public class DeviceInfoKeys {
        public static final String UDID = "udid";
        public static final String SYSTEM_VERSION = "system_version";
        public static final String SYSTEM_NAME = "system_name";
        public static final String SYSTEM_FINGERPRINT = "system_fingerprint";
        public static final String PROPERTIES_CHECKSUM = "properties_checksum";
        public static final String PROPERTIES = "properties";
    };

    /**
     * Names of the three sections nested under "properties".
     */
    public class PropertyTypeKeys {
        public static final String GENERAL = "general";
        public static final String HARDWARE = "hardware";
        public static final String SENSORS = "sensors";
    };

    /**
     * Key names within the general, hardware and sensor maps. Only some of them are filled in by
     * the shown init code.
     */
    public class PropertyKeys {

        public static final String NAME = "name";
        public static final String LOCALE = "locale";
        public static final String MCC = "mcc";
        public static final String MNC = "mnc";
        public static final String KERNEL_VERSION = "kernel_version";
        public static final String WIFI = "wifi";
        public static final String BLUETOOTH = "bluetooth";
        public static final String GPS = "gps";
        public static final String USB_HOST = "usb_host";
        public static final String TELEVISION = "television";
        public static final String MICROPHONE = "microphone";
        public static final String CAMERA = "camera";
        public static final String CAMERA_FRONT = "camera_front";
        public static final String DEVICE_MODEL = "device_model";
        public static final String MANUFACTURER = "manufacturer";
        public static final String DEVICE_NAME = "device_name";
        public static final String SERIAL_NUMBER = "serial_number";
        public static final String API_LEVEL = "sdk_level";
        public static final String OS_VERSION = "os_version";
        public static final String ACCELEROMETER = "accelerometer";
        public static final String GYROSCOPE = "gyroscope";
        public static final String LIGHT = "light";
        public static final String BAROMETER = "barometer";
        public static final String PROXIMITY = "proximity";
        public static final String TEMPERATURE = "temperature";
        public static final String MAGNETIC_FIELD = "magnetic_field";
        public static final String COMPASS = "compass";
        public static final String HARDWARE_VERSION = "hardware_version";
        public static final String DISPLAY_SIZE = "display_size";
        public static final String RAM = "ram";
        public static final String ROM = "rom";
        public static final String SDCARD_TOTAL = "sdcard_total";
        public static final String TELEPHONY_CDMA = "telephony_cdma";
        public static final String TELEPHONY_GSM = "telephony_gsm";
        public static final String COUNTRY_CODE = "country_code";
        public static final String TIME_ZONE = "time_zone";
    };

    /**
     * Top-level map, holding udid, system version, system name and fingerprint.
     */
    private Map _deviceInfo = new HashMap();
    private Map _generalInfo = new HashMap();
    private Map _sensorsInfo = new HashMap();
    private Map _hardwareInfo = new HashMap();

    /**
     * getTimeInMillis is epoch-based, so the GMT zone does not change the value. Integer division
     * drops the milliseconds, so 1,700,000,000,123 ms becomes 1,700,000,000 s.
     */
    public static long currentGMTTime(){
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long timeSecond = c.getTimeInMillis()/1000;
        return timeSecond;
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists. The second test stops two racing threads from both constructing it.
     */
    public static Device getInstance(Context context) {
        if (_instance == null) {
            synchronized (Device.class) {
                if (_instance == null) {
                    _instance = new Device(context);
                }
            }
        }
        return _instance;
    }

    /**
     * Returns whatever singleton already exists, without reading the JSON argument. The result is
     * null until getInstance has run.
     */
    public static Device desiarialize(JSONObject json) {

        return _instance;
    }

    /**
     * The udid stored under the "udid" key comes from here (through getUdId), not from
     * TelephonyManager.getDeviceId.
     */
    public static String getUdid(Context context) {
        return DeviceInfo.getUdid(context);
    }

    private Device() {

    }

    /**
     * All maps are filled inside the constructor, so the instance is complete before getInstance
     * publishes it.
     */
    private Device(Context context) {
        _context = context;
        init(context);
    }

    private String manufacturer() {
        return Build.MANUFACTURER;
    }

    private String deviceModel() {
        // For example, brand "acme" and model "X1" give "acme X1".
        return (Build.BRAND + " " + Build.MODEL);
    }

    /**
     * Always empty, so device_name is always "".
     */
    private String deviceName() {
        return "";
    }

    private String systemVersion() {
        String _version = Build.VERSION.RELEASE;
        Log.i(TAG, "systemVersion= " + _version);
        return _version;
    }

    private String systemName() {
        // For example, release "4.4" gives "droid_4.4".
        String _name = "droid_" + Build.VERSION.RELEASE;
        Log.i(TAG, "systemName= " + _name);
        return _name;
    }

    private String countryCode(TelephonyManager tm) {
        // ISO country code of the registered network. It can be empty when there is no network.
        return tm.getNetworkCountryIso();
    }

    private String apiLevel() {
        String _api_level = String.valueOf(android.os.Build.VERSION.SDK_INT);
        return _api_level;
    }

    public String getUdId() {
        return getUdid(_context);
    }

    private String fingerprint() {
        // Base64 of Build.FINGERPRINT with trailing '=' padding and any line breaks removed, so
        // the value fits on one line inside the device token. A null fingerprint is encoded as the
        // text "null".
        String fingerprint = StringUtils.toBase64(String.valueOf(Build.FINGERPRINT)).replaceAll("=+$", "").replaceAll("(\r\n|\n)", "");
        return fingerprint;
    }

    /**
     * Raw telephony device id. Only its use in serial_number is shown, where a null id is
     * concatenated as "null".
     */
    private String udid(TelephonyManager tm) {
        final String device_id = tm.getDeviceId();
        Log.i(TAG, "udid= " + device_id);
        return device_id;
    }

    public String getDevicePlatform() {
        return "android";
    }

    /**
     * Type name of the active network, or a fixed message when there is none.
     */
    private String typeWWAN(Context context) {

        String wwanType = "";
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = manager.getActiveNetworkInfo();
        if (nInfo == null) {
            wwanType = "Network is not available";
        } else {
            wwanType = nInfo.getTypeName();
            Log.i(TAG, "typeWWAN= " + wwanType);
        }
        return wwanType;
    }

    private String hardwareVersion() {
        String hardwareVersion = Build.HARDWARE;
        Log.i(TAG, "hardwareVersion= " + hardwareVersion);
        return hardwareVersion;
    }

    private String kernelVersion() {
        String kernelVersion = System.getProperty("os.version");
        Log.i(TAG, "kernelVersion= " + kernelVersion);
        return kernelVersion;
    }

    private String displaySize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        String deviceResolution = "";

        // Before API 13, Display.getSize is unavailable, so the width and height getters are used
        // instead. Either branch gives "WIDTHxHEIGHT", such as "1080x1920".
        if (android.os.Build.VERSION.SDK_INT < 13) {
            deviceResolution = new String(display.getWidth() + "x" + display.getHeight());
        } else {
            Point size = new Point();
            display.getSize(size);
            int _width = size.x;
            int _height = size.y;
            deviceResolution = new String(_width + "x" + _height);
        }
        return deviceResolution;
    }

    @SuppressWarnings("deprecation")
    private long ram(Context context) {
        // Total RAM in bytes. It stays 0 if the /proc/meminfo read fails.
        long ram = 0;

        // On API 16 and later the total comes from ActivityManager.MemoryInfo.totalMem.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager actManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            ram = memInfo.totalMem;
        } else {
            String load = null;

            try {
                FileReader fstream = new FileReader("/proc/meminfo");
                BufferedReader in = new BufferedReader(fstream, 8192);

                // The first meminfo line looks like "MemTotal: 2048000 kB". Splitting on
                // whitespace puts the kB count at index 1.
                load = in.readLine();

                in.close();
                String[] array = load.split("\\s+");
                // The kB count is multiplied by 1024L in long arithmetic, avoiding int overflow.
                // For example, 2,048,000 kB becomes 2,097,152,000 bytes.
                ram = Integer.valueOf(array[1]).intValue() * 1024L;
            } catch (IOException ex) {

            }
        }
        return ram;
    }

    /**
     * Total size of the internal data partition, as block count times block size. For example,
     * 1,000,000 blocks of 4096 bytes give 4,096,000,000.
     */
    public static long phoneStorageSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Total external storage in bytes, or 0 when its state is anything other than mounted.
     */
    public static long sdCardSize() {
        String state = Environment.getExternalStorageState();
        long SDCardSize = 0;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment
                    .getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            SDCardSize = totalBlocks * blockSize;
        }
        return SDCardSize;
    }

    /**
     * Returns 1 when the SensorManager has a default sensor of the given type, otherwise 0.
     * Numbers rather than booleans are stored in the maps.
     */
    private int hardwareSupport(Context context, int typeGroup) {
        int hardware = 0;
        SensorManager sensor = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor shipSensor = sensor.getDefaultSensor(typeGroup);
        if (shipSensor != null) {
            hardware = 1;
        }
        return hardware;
    }

    /**
     * Returns 1 when PackageManager reports the named system feature, otherwise 0. The Boolean is
     * auto-unboxed for the test.
     */
    private int hardwareSupport(Context context, String packageManager) {
        int hardware = 0;
        PackageManager PM = context.getPackageManager();
        Boolean isGPS = PM.hasSystemFeature(packageManager);
        if (isGPS) {
            hardware = 1;
        }
        return hardware;
    }

    /**
     * Wi-Fi MAC with its colons removed. Any exception during the lookup, such as a missing
     * connection info, yields "".
     */
    private String macAddress(Context context) {
        String mac = "";
        try {
            WifiManager manager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress().replace(":", "");
        } catch (Exception e) {
        }
        return mac;
    }

    /**
     * The network operator string is MCC followed by MNC. The first three characters are the MCC,
     * so "12345" gives "123". An empty operator gives "".
     */
    private String mcc(TelephonyManager tm) {
        String _netOper = tm.getNetworkOperator();
        Log.i(TAG, "networkOperator= " + _netOper);
        String mcc = new String();
        if (!TextUtils.isEmpty(_netOper)) {
            mcc = _netOper.substring(0, 3);
            Log.i(TAG, "mcc= " + mcc);
        }
        return mcc;
    }

    /**
     * The MNC is everything after the first three characters, so "12345" gives "45".
     */
    private String mnc(TelephonyManager tm) {
        String _netOper = tm.getNetworkOperator();
        Log.i(TAG, "networkOperator= " + _netOper);
        String mnc = new String();
        if (!TextUtils.isEmpty(_netOper)) {
            mnc = _netOper.substring(3);
            Log.i(TAG, "mnc= " + mnc);
        }
        return mnc;
    }

    /**
     * Maps the current network type constant to a label. Types not listed, including newer ones,
     * give "Unknown".
     */
    private String networks(TelephonyManager tm) {

        String networks = "";
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networks = "GSM - GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networks = "GSM - EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networks = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networks = "UMTS - HSPA ";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networks = "UMTS - HSDPA ";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networks = "UMTS - HSUPA ";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networks = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networks = "CDMA - EVDO 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networks = "CDMA - EVDO A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networks = "CDMA - 2000";
                break;
            default:
                networks = "Unknown";
        }

        return networks;
    }

    /**
     * A single TelephonyManager is fetched here and shared by the general and hardware setters.
     * The three property maps are filled before the top-level map.
     */
    private void init(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        setGeneralInfo(context, tm);
        setHardwareInfo(context, tm);
        setSensorsInfo(context);

        _deviceInfo.put(DeviceInfoKeys.UDID, getUdId());
        _deviceInfo.put(DeviceInfoKeys.SYSTEM_VERSION, systemVersion());
        _deviceInfo.put(DeviceInfoKeys.SYSTEM_NAME, systemName());
        _deviceInfo.put(DeviceInfoKeys.SYSTEM_FINGERPRINT, fingerprint());
    }

    private void setGeneralInfo(Context context, TelephonyManager tm) {
        // mcc and mnc each query the network operator separately.
        _generalInfo.put(PropertyKeys.MCC, mcc(tm));
        _generalInfo.put(PropertyKeys.MNC, mnc(tm));
        _generalInfo.put(PropertyKeys.KERNEL_VERSION, kernelVersion());
        _generalInfo.put(PropertyKeys.DEVICE_NAME, deviceName());
        _generalInfo.put(PropertyKeys.MANUFACTURER, manufacturer());
        _generalInfo.put(PropertyKeys.API_LEVEL, apiLevel());

        // Feature flags are stored as 1 or 0 alongside the string values.
        _generalInfo.put(PropertyKeys.TELEPHONY_CDMA,
                hardwareSupport(context, PackageManager.FEATURE_TELEPHONY_CDMA));

        _generalInfo.put(PropertyKeys.TELEPHONY_GSM,
                hardwareSupport(context,
                        PackageManager.FEATURE_TELEPHONY_GSM));

        _generalInfo.put(PropertyKeys.DEVICE_MODEL, deviceModel());

        // Country of the resource configuration's locale, such as "US". This can differ from
        // country_code, which comes from the network.
        _generalInfo.put(PropertyKeys.LOCALE, context.getResources()
                .getConfiguration().locale.getCountry());

        _generalInfo.put(PropertyKeys.COUNTRY_CODE, countryCode(tm));
        // The string from systemTimeZone, such as "PST America/Los_Angeles GMT-08:00".
        _generalInfo.put(PropertyKeys.TIME_ZONE, systemTimeZone());
    }

    private void setHardwareInfo(Context context, TelephonyManager tm){
        _hardwareInfo.put(PropertyKeys.HARDWARE_VERSION, hardwareVersion());
        _hardwareInfo.put(PropertyKeys.DISPLAY_SIZE, displaySize(context));
        // The RAM, ROM and SD card entries are byte counts stored as longs.
        _hardwareInfo.put(PropertyKeys.RAM, ram(context));
        _hardwareInfo.put(PropertyKeys.ROM, phoneStorageSize());
        _hardwareInfo.put(PropertyKeys.SDCARD_TOTAL, sdCardSize());
        _hardwareInfo.put(PropertyKeys.WIFI,
                hardwareSupport(context, PackageManager.FEATURE_WIFI));
        _hardwareInfo.put(PropertyKeys.BLUETOOTH,
                hardwareSupport(context, PackageManager.FEATURE_BLUETOOTH));

        _hardwareInfo.put(PropertyKeys.GPS,
                hardwareSupport(context, PackageManager.FEATURE_LOCATION_GPS));

        _hardwareInfo.put(PropertyKeys.MICROPHONE,
                hardwareSupport(context, PackageManager.FEATURE_MICROPHONE));

        _hardwareInfo.put(PropertyKeys.CAMERA,
                hardwareSupport(context, PackageManager.FEATURE_CAMERA));

        // MAC without colons followed directly by the device id, with no separator.
        _hardwareInfo.put(PropertyKeys.SERIAL_NUMBER, macAddress(context) + udid(tm));

        // The USB host flag goes into the general map, not the hardware map, and only from API 12
        // on.
        if (Build.VERSION.SDK_INT >= 12) {
            _generalInfo.put(PropertyKeys.USB_HOST, hardwareSupport(context,
                    PackageManager.FEATURE_USB_HOST));
        }

        // Below API 16 the television key is absent rather than 0. The same holds for camera_front
        // below API 9.
        if (Build.VERSION.SDK_INT >= 16) {
            _hardwareInfo.put(PropertyKeys.TELEVISION, hardwareSupport(
                    context, PackageManager.FEATURE_TELEVISION));
        }

        if (Build.VERSION.SDK_INT >= 9) {
            _hardwareInfo.put(PropertyKeys.CAMERA_FRONT, hardwareSupport(
                    context, PackageManager.FEATURE_CAMERA_FRONT));
        }
    }

    /**
     * Every sensor flag except temperature is a PackageManager feature check. Temperature is a
     * SensorManager lookup, and its sensor type depends on the API level.
     */
    private void setSensorsInfo(Context context) {

        _sensorsInfo.put(PropertyKeys.ACCELEROMETER, hardwareSupport(context, PackageManager.FEATURE_SENSOR_ACCELEROMETER));

        _sensorsInfo.put(PropertyKeys.GYROSCOPE, hardwareSupport(context, PackageManager.FEATURE_SENSOR_GYROSCOPE));

        _sensorsInfo.put(PropertyKeys.LIGHT, hardwareSupport(context, PackageManager.FEATURE_SENSOR_LIGHT));

        _sensorsInfo.put(PropertyKeys.BAROMETER, hardwareSupport(context, PackageManager.FEATURE_SENSOR_BAROMETER));

        _sensorsInfo.put(PropertyKeys.PROXIMITY, hardwareSupport(context, PackageManager.FEATURE_SENSOR_PROXIMITY));

        _sensorsInfo.put(PropertyKeys.TEMPERATURE,

                // TYPE_TEMPERATURE = 7
                // TYPE_AMBIENT_TEMPERATURE = 13
                Build.VERSION.SDK_INT < 14 ? hardwareSupport(context, Sensor.TYPE_TEMPERATURE) : hardwareSupport(context, Sensor.TYPE_AMBIENT_TEMPERATURE));

        // magnetic_field is never filled here, so that key is absent from the sensors section.
        _sensorsInfo.put(PropertyKeys.COMPASS, hardwareSupport(context, PackageManager.FEATURE_SENSOR_COMPASS));
    }

    /**
     * Builds a time-zone label from the default zone. It starts with the short US-English name,
     * appends the zone ID if "GMT" is missing, and appends a computed offset if "GMT" is still
     * missing. The raw offset excludes daylight saving.
     */
    private String systemTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        String tzName = tz.getDisplayName(false, TimeZone.SHORT, Locale.US);
        if (!tzName.contains("GMT")) {
            tzName = tzName + " " + tz.getID();
            if (!tzName.contains("GMT")) {
                // Offset in hours as a float. For example, -28,800,000 ms gives -8.0, and
                // 19,800,000 ms gives 5.5.
                Float timeZone = (float) tz.getRawOffset() / (60 * 60 * 1000);
                // intValue truncates toward zero, so 5.5 gives 5 and -3.5 gives -3. The dropped
                // fraction is what the ":30" test below checks.
                int timeZoneHoursOffset = timeZone.intValue();
                // Single-digit offsets are zero-padded: 5 gives " GMT+05" and -8 gives " GMT-08".
                // An offset of 0 falls to the last branch and gives " GMT+0".
                if (timeZoneHoursOffset > 0 && timeZoneHoursOffset < 10) {
                    tzName = tzName + " GMT+0" + timeZoneHoursOffset;
                } else if (timeZoneHoursOffset < 0 && timeZoneHoursOffset > -10) {
                    tzName = tzName + " GMT-0" + Math.abs(timeZoneHoursOffset);
                } else if (timeZoneHoursOffset < -9) {
                    // The minus sign comes from the number itself, so -10 gives " GMT-10".
                    tzName = tzName + " GMT" + (timeZoneHoursOffset);
                } else {
                    tzName = tzName + " GMT+" + timeZoneHoursOffset;
                }

                // A fractional hour offset is shown as half an hour
                if ((timeZone - timeZoneHoursOffset) != 0) {
                    tzName = tzName + ":30";
                } else {
                    tzName = tzName + ":00";
                }
            }
        }

        // For example, "PST America/Los_Angeles GMT-08:00", or "... GMT+05:30" for an offset of
        // 5.5.
        return tzName;
    }

    /**
     * Nests the three property maps the same way serialize does and returns MD5Converter.toMD5 of
     * that JSON text. A JSONException makes it return "".
     */
    public String getPropertiesCheckSumm() {
        String _propertiesCheckSumm = "";
        try {
            JSONObject propertiesJson = new JSONObject();
            propertiesJson.put(PropertyTypeKeys.GENERAL, new JSONObject(_generalInfo));
            propertiesJson.put(PropertyTypeKeys.SENSORS, new JSONObject(_sensorsInfo));
            propertiesJson.put(PropertyTypeKeys.HARDWARE, new JSONObject(_hardwareInfo));
            _propertiesCheckSumm = MD5Converter.toMD5(propertiesJson
                    .toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _propertiesCheckSumm;
    }

    /**
     * Includes the nested properties by default.
     */
    public JSONObject serialize() {
        return serialize(true);
    }

    /**
     * The checksum is always computed from the full properties object. withProperties only decides
     * whether that object is also nested in the output.
     */
    public JSONObject serialize(boolean withProperties) {
        JSONObject deviceJson = new JSONObject(_deviceInfo);
        JSONObject properties = new JSONObject();
        try {
            properties.put(PropertyTypeKeys.GENERAL, new JSONObject(_generalInfo));
            properties.put(PropertyTypeKeys.SENSORS, new JSONObject(_sensorsInfo));
            properties.put(PropertyTypeKeys.HARDWARE, new JSONObject(_hardwareInfo));

            if (withProperties) {
                deviceJson.put(DeviceInfoKeys.PROPERTIES, properties);
            }

            // The checksum covers only the three property sections, not the top-level fields.
            deviceJson.put(DeviceInfoKeys.PROPERTIES_CHECKSUM, MD5Converter.toMD5(properties.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                deviceJson = deviceJson.put("error", e.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return deviceJson;
    }

    /**
     * Format is "<udid>_<fingerprint>", where the fingerprint is the padding-free Base64 from
     * fingerprint().
     */
    public String getDeviceToken() {

        return String.format("%s_%s", getUdId(), fingerprint());
    }

    /**
     * Returns the live top-level map. Changes made by callers show up in later serialize calls.
     */
    public Map getMainInfo() {
        return this._deviceInfo;
    }

    /**
     * Returns null when the field is absent or its value is not a String. The failed cast is
     * caught rather than thrown.
     */
    public String getDeviceInfo(String field) {
        String value = null;
        try {
            value = (String) this._deviceInfo.get(field);
        } catch (ClassCastException e) {

        }
        return value;
    }

    /**
     * Like the other two property getters below, returns the live map rather than a copy.
     */
    public Map getGeneralInfo() {
        return this._generalInfo;
    }

    public Map getSensorsInfo() {
        return this._sensorsInfo;
    }

    public Map getHardwareInfo() {
        return this._hardwareInfo;
    }
}
