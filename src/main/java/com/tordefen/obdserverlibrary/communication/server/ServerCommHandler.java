/*
 * Talks to the backend REST service for a signed-in user: it logs in, keeps a session cookie,
 * reads contracts, trips, commands and customer data, registers a push token and changes
 * passwords. Three private helpers (executeGet, executePost, executeGetWithParams) build each
 * request with a cache-busting rnd parameter, timeouts and the sessionId cookie, and turn failures
 * into ObdException codes. Before a request they may probe the "session" endpoint and, if it
 * fails, log in again through loginAndSync using the login and password that loginAndSync stored
 * under "gW" and "gX". loginAndSync has to succeed first, since it sets sessionId, userName and
 * actorAccountId and fills contracts, which later calls rely on. Contracts, trip summaries and
 * customer info are cached as JSON files in the app cache directory, and flags on those calls
 * force a network read.
 */
package com.tordefen.obdserverlibrary.communication.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.ServerApplication;
import com.tordefen.obdserverlibrary.params.AppPreferences;
import com.tordefen.obdserverlibrary.params.Params;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommHandler {

    /**
     * Shared by every instance: when true, each request built here calls trustAllCerts() and
     * trustAllHosts() on the HTTP library before sending.
     */
    public static boolean trustAllCerts = false;

    /**
     * Session token from the last successful login, sent as the sessionId cookie; it stays null
     * until loginAndSync succeeds.
     */
    private String sessionId;

    /**
     * The login as the caller typed it, while userName below holds the server's "user" value;
     * getSmiCustomerInfo and changePassword send userName for basic auth.
     */
    private String loginName;
    /**
     * Both fields are set by getRegistrationId; cachedRegistrationId only when the stored id
     * matches the current app version.
     */
    private String registrationId;
    private String cachedRegistrationId;
    private String userName;
    /**
     * Contract array from the last getContracts result; loginAndSync reads it for push
     * registration and sendSpecialMode reads its first element.
     */
    public JSONArray contracts;

    /**
     * Created lazily by loginAndSync, only when no usable registration id is stored.
     */
    private com.google.android.gms.gcm.GoogleCloudMessaging gcm;

    private Context context;
    private ConnectivityManager connectivityManager;

    /**
     * Server-clock time in ms of the last session probe; the initial -1 makes the first interval
     * test pass.
     */
    private long lastSessionCheck = -1;

    /**
     * The Context supplies the connectivity service, default shared preferences, package info and
     * the cache directory used by the methods below.
     */
    public ServerCommHandler(Context context) {
        this.context = context;

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    /**
     * Sends a GET to the REST base URL plus func and returns the parsed JSON body, or null when
     * the body is empty or the text "null". Codes thrown: -1 for no network, -1000 for a transport
     * failure or failed re-login, -2000 for unparsable JSON, -3000 for a server "error" object, or
     * the HTTP status for any non-OK reply.
     */
    private JSONObject executeGet(String func, Map params) throws ObdException {

        // Counts requests in the shared requestCount field; executeGetWithParams increments it
        // too.
        requestCount++;

        boolean networkAvailable = isNetworkAvailable();
        if (!networkAvailable) {
            throw ObdException.fromException(-1, null, null);
        } else {

            // The probe itself calls executeGet("session"), so skipping the check for that name
            // keeps the probe from recursing.
            if (!"session".equals(func))
            {
                // Interval is 5 minutes on the server clock, or any call while sessionId is null.
                // Example: with lastSessionCheck at -1 the difference is huge, so the first call
                // always probes.
                long currentTime = TimeUtils.getServerDate().getTime();
                //check if session is expired
                if ((currentTime-lastSessionCheck > 5*60*1000) || sessionId == null) {
                    // The timestamp is set before probing, so calls nested inside the re-login
                    // below find a fresh check and skip this block while sessionId is non-null.
                    lastSessionCheck = currentTime;

                    AppLogger.debug(TAG, "Check if session is valid");

                    boolean sessionIsValid = false;
                    try {
                        // Any exception, a null reply (whose optString then throws) or a reply
                        // without sessionId leaves sessionIsValid false.
                        JSONObject result = executeGet("session", null);
                        String idSession = result.optString("sessionId", null);
                        sessionIsValid = idSession != null;
                    } catch(Exception e) {

                    }

                    if (!sessionIsValid) {
                        AppLogger.debug(TAG, "Session with id "+sessionId+" expired!");
                        // These are the values loginAndSync writes on success, so re-login reuses
                        // the last good credentials.
                        String usr = Params.getString("gW");
                        String pwd = Params.getString("gX");
                        if (loginAndSync(usr, pwd, true)) {
                            AppLogger.debug(TAG, "Session recreated after login");
                        } else {
                            throw ObdException.fromException(-1000, null, TimeUtils.getStringResource("error.session.time.out"));
                        }

                    }
                }
            }

            try {

                // Picks the separator for the extra parameter. Example:
                // "device/7/trips/summary?deviceId=7" gives "&rnd=…", while "contract/list" gives
                // "?rnd=…".
                String connectStr = (func.indexOf("?") > 0)?"&":"?";

                JSONObject result = null;
                // The current time in ms makes every URL distinct, so intermediate caches cannot
                // answer with an old reply.
                String f = func + connectStr + "rnd=" + System.currentTimeMillis();
                com.github.kevinsawicki.http.HttpRequest request = null;
                // With a non-empty map the library appends the params to the query string; the
                // false argument leaves them unencoded.
                if(params != null && !params.isEmpty())
                    request = com.github.kevinsawicki.http.HttpRequest.get(AppPreferences.getRestUrl() + f, params, false);
                else
                    request = com.github.kevinsawicki.http.HttpRequest.get(AppPreferences.getRestUrl() + f);
                request.connectTimeout(10000);
                request.readTimeout(20000);
                request.contentType("application/json");
                request.acceptCharset("UTF-8").uncompress(true);
                if (trustAllCerts)
                    request.trustAllCerts().trustAllHosts();
                // The session travels only as a cookie header; before login no cookie is sent.
                if (sessionId != null) {
                    HttpCookie cookie = new HttpCookie("sessionId", sessionId);
                    request.header("Cookie", cookie.toString());
                    AppLogger.debug(TAG, "Cookie: sessionId set");
                }


                AppLogger.debug(TAG, "request:" + request);

                // ok() sends the request and is true only for status 200; any other status goes to
                // the else branch.
                if (request.ok()) {
                    String body = request.body();
                    AppLogger.debug(TAG, "body:" + body);
                    // An empty body or the literal "null" leaves result null, so callers have to
                    // handle a null return.
                    if (body != null && !body.isEmpty() && !"null".equalsIgnoreCase(body)) {
                        result = new JSONObject(body);
                        if (result.has("error")) {
                            JSONObject error = result.optJSONObject("error");
                            String errorCode = error.optString("code");
                            // Inactivated and removed accounts both become the same localized
                            // inactivated message, keeping the server code in the exception.
                            if ("error.login.failed.inactivated".equals(errorCode)
                                    || "error.login.failed.removed".equals(errorCode)) {
                                throw new ObdException(-3000, errorCode, TimeUtils.getStringResource("error.login.failed.inactivated"), null);
                            }

                            // Any other "error" object is handed to ObdException.fromJson with
                            // code -3000.
                            throw ObdException.fromJson(-3000, error);
                        }
                    }
                } else {
                    String errorBody = request.body();
                    AppLogger.debug(TAG, "code:" + request.code() + ", " + request.message() + ", long text:" + errorBody);

                    // The HTTP status becomes the exception code and the raw body becomes its
                    // text.
                    throw ObdException.fromException(request.code(), null, errorBody);
                }


                return result;
            } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
                AppLogger.errorWithCause(TAG, e, "get request error");
                throw ObdException.fromException(-1000, e, null);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLogger.errorWithCause(TAG, e, "get request error");
                throw ObdException.fromException(-2000, e, null);
            }
        }
    }

    /**
     * Same reply and error handling as executeGet, but with params it sends a POST whose params go
     * unencoded into the query string, and without params it sends a PUT. It does not increment
     * requestCount.
     */
    private JSONObject executePost(String func, Map params) throws ObdException {

        boolean networkAvailable = isNetworkAvailable();
        if (!networkAvailable) {
            throw ObdException.fromException(-1, null, null);
        } else {
            // Unlike executeGet, the session probe runs only after a login has set sessionId, and
            // the absence of a session does not trigger it.
            if (sessionId != null)
            {
                // Same 5-minute server-clock interval as executeGet.
                long currentTime = TimeUtils.getServerDate().getTime();
                //check if session is expired
                if (currentTime-lastSessionCheck > 5*60*1000) {
                    lastSessionCheck = currentTime;

                    AppLogger.debug(TAG, "Check if session is valid");

                    boolean sessionIsValid = false;
                    try {
                        JSONObject result = executeGet("session", null);
                        String idSession = result.optString("sessionId", null);
                        sessionIsValid = idSession != null;
                    } catch(Exception e) {

                    }

                    if (!sessionIsValid) {
                        AppLogger.debug(TAG, "Session with id "+sessionId+" expired!");
                        String usr = Params.getString("gW");
                        String pwd = Params.getString("gX");
                        if (loginAndSync(usr, pwd, true)) {
                            AppLogger.debug(TAG, "Session recreated after login");
                        } else {
                            throw ObdException.fromException(-1000, null, TimeUtils.getStringResource("error.session.time.out"));
                        }

                    }
                }
            }

            try {
                JSONObject result = null;
                String connectStr = (func.indexOf("?") > 0)?"&":"?";
                String f = func + connectStr + "rnd=" + System.currentTimeMillis();

                com.github.kevinsawicki.http.HttpRequest request;
                if(params != null && !params.isEmpty())
                    request = com.github.kevinsawicki.http.HttpRequest.post(AppPreferences.getRestUrl() + f, params, false);
                else
                    request = com.github.kevinsawicki.http.HttpRequest.put(AppPreferences.getRestUrl() + f);
                request.contentType("application/json");
                request.acceptCharset("UTF-8").uncompress(true);
                if (trustAllCerts)
                    request.trustAllCerts().trustAllHosts();
                request.connectTimeout(10000);
                request.readTimeout(20000);
                if (sessionId != null) {
                    HttpCookie cookie = new HttpCookie("sessionId", sessionId);
                    request.header("Cookie", cookie.toString());
                }

                AppLogger.debug(TAG, "request:" + request);

                if (request.ok()) {
                    String body = request.body();
                    AppLogger.debug(TAG, "body:" + body);
                    if (body != null && !body.isEmpty() && !"null".equalsIgnoreCase(body)) {
                        result = new JSONObject(body);
                        if (result.has("error")) {
                            JSONObject error = result.optJSONObject("error");
                            String errorCode = error.optString("code");
                            if ("error.login.failed.inactivated".equals(errorCode)
                                    || "error.login.failed.removed".equals(errorCode)) {
                                throw new ObdException(-3000, errorCode, TimeUtils.getStringResource("error.login.failed.inactivated"), null);
                            }

                            throw ObdException.fromJson(-3000, error);
                        }
                    }
                } else {

                    String errorBody = request.body();
                    AppLogger.debug(TAG, "code:" + request.code() + ", " + request.message());

                    // As in executeGet, the status code and raw body become the ObdException.
                    throw ObdException.fromException(request.code(), null, errorBody);
                }


                // Null when the body was empty or "null".
                return result;
            } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                throw ObdException.fromException(-1000, e, null);
            } catch (JSONException e) {
                e.printStackTrace();
                throw ObdException.fromException(-2000, e, null);
            }
        }
    }

    /**
     * Plain password from the last login or change, kept alongside the copy under "ga" in Params.
     */
    private String password;
    /**
     * Account id from the login reply; also written to preferences so cache file names can be
     * rebuilt after a restart.
     */
    private String actorAccountId;
    /**
     * Customer object loaded by getSmiCustomerInfo, cached or fresh.
     */
    public JSONObject customerInfo;

    /**
     * Sends a POST with params as a form body and parses the reply like executeGet. The session
     * probe runs only when sessionId is set, on a 30-second interval. Any exception except
     * JSONException is rethrown unchanged if it is already an ObdException, otherwise it is
     * wrapped with code -10000.
     */
    private JSONObject executeGetWithParams(String func, Map params) throws ObdException {

        requestCount++;
        boolean networkAvailable = isNetworkAvailable();

        if (!networkAvailable) {
            throw ObdException.fromException(-1, null, null);
        } else {
            if (sessionId != null)
            {
                // Example: two calls 20 s apart probe once, and a third call at 45 s probes again.
                long currentTime = TimeUtils.getServerDate().getTime();
                //check if session is expired
                if (currentTime-lastSessionCheck > 30*1000) {
                    lastSessionCheck = currentTime;

                    AppLogger.debug(TAG, "Check if session is valid");

                    boolean sessionIsValid = false;
                    try {
                        JSONObject result = executeGet("session", null);
                        String idSession = result.optString("sessionId", null);
                        sessionIsValid = idSession != null;
                    } catch(Exception e) {

                    }

                    if (!sessionIsValid) {
                        AppLogger.debug(TAG, "Session with id "+sessionId+" expired!");
                        String usr = Params.getString("gW");
                        String pwd = Params.getString("gX");
                        if (loginAndSync(usr, pwd, true)) {
                            AppLogger.debug(TAG, "Session recreated after login");
                        } else {
                            throw ObdException.fromException(-1000, null, TimeUtils.getStringResource("error.session.time.out"));
                        }

                    }
                }
            }

            JSONObject result = null;
            try {

                String connectStr = (func.indexOf("?") > 0)?"&":"?";


                String f = func + connectStr + "rnd=" + System.currentTimeMillis();

                // Always a POST, whatever the name suggests; loginAndSync also uses it to open the
                // session.
                com.github.kevinsawicki.http.HttpRequest request =  com.github.kevinsawicki.http.HttpRequest.post(AppPreferences.getRestUrl() + f);
                request.contentType("application/json");
                request.acceptCharset("UTF-8").connectTimeout(10000);

                if (trustAllCerts)
                    request.trustAllCerts().trustAllHosts();
                if (sessionId != null) {
                    HttpCookie cookie = new HttpCookie("sessionId", sessionId);
                    request.header("Cookie", cookie.toString());
                }

                request.connectTimeout(10000);
                request.readTimeout(20000);

                // With a null or empty map the POST has no form body.
                if(params != null && !params.isEmpty()) {
                    request.form(params);
                }

                AppLogger.debug(TAG, "request:" + request);
                // Only parameter names are logged, not their values.
                if(params != null) {
                    AppLogger.debug(TAG, "params:");
                    Iterator i = params.keySet().iterator();
                    while(i.hasNext()) {
                        Object key = i.next();
                        AppLogger.debug(TAG, String.valueOf(key));
                    }
                }
                if (request.ok()) {
                    String body = request.body();
                    // Unlike executeGet, only an empty body yields a null result here.
                    if (body != null && !body.isEmpty()) {
                        result = new JSONObject(body);
                        AppLogger.debug(TAG, "reply:" + result);
                        if (result.has("error")) {
                            JSONObject error = result.optJSONObject("error");
                            String errorCode = error.optString("code");
                            if ("error.login.failed.inactivated".equals(errorCode)
                                    || "error.login.failed.removed".equals(errorCode)) {
                                throw new ObdException(-3000, errorCode, TimeUtils.getStringResource("error.login.failed.inactivated"), null);
                            }
                            throw ObdException.fromJson(-3000, error);
                        }
                    }
                } else {
                    int code = request.code();
                    String errorBody = request.body();
                    AppLogger.debug(TAG, errorBody);
                    throw ObdException.fromException(code, null, errorBody);
                }




            } catch (JSONException e) {
                e.printStackTrace();
                throw ObdException.fromException(-2000, e, null);
            } catch (Exception e) {
                e.printStackTrace();
                if(e instanceof ObdException)
                    throw (ObdException)e;
                else
                    throw ObdException.fromException(-10000, e, null);
            }

            return result;
        }
    }

    /**
     * Asks the server for the pending command of a device and maps the JSON to ServerCommand with
     * the application's Gson; an empty reply gives null.
     */
    public ServerCommand getAvailableCommand(String deviceId) throws ObdException {

        JSONObject result = executeGet("device/"+deviceId+"/command/available", null);

        if (result != null) {
            ServerCommand command = ((ServerApplication)ServerApplication.getInstance()).getGson().fromJson(result.toString(), ServerCommand.class);
            return command;
        }

        return null;
    }

    /**
     * Returns the push registration id stored in default preferences under "appRegId", or "" when
     * none is stored or it was stored for another app version. Example: stored version "1.0.0"
     * with installed versionName "1.2" returns "", which makes loginAndSync register again.
     */
    public String getRegistrationId(Context context) throws PackageManager.NameNotFoundException
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("appRegId", "");
        this.registrationId = registrationId;

        if(registrationId.isEmpty()){
            AppLogger.debug(TAG, "registration not found");
            return "";
        }

        // the registration is only kept for the app version that created it
        String registerVersion = prefs.getString("regIdAppVersion", "1.0.0");
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        String appVersion = pi.versionName;
        if (!registerVersion.equals(appVersion)) {
            AppLogger.debug(TAG, "App version changed or registration expired.");
            return "";
        }
        else
        {
            // cache the registration Id
            cachedRegistrationId = registrationId;
        }

        return registrationId;
    }

    /**
     * Reads one trip's "location" array and turns each object into a TripEvent with GPS time,
     * position, speed, heading and record index. Non-object entries are skipped.
     */
    public List getTripLocations(String deviceId, int tripId) throws ObdException
    {
        JSONObject result = executeGet("device/"+deviceId+"/trip/"+tripId, null);
        JSONArray jsonArray = result.optJSONArray("location");
        List locations = new ArrayList();

        if (jsonArray != null && jsonArray.length() > 0) {
            int size = jsonArray.length();
            for (int j = 0; j < size; j++) {
                JSONObject jsonObject = jsonArray.optJSONObject(j);
                if (jsonObject != null) {
                    TripEvent tripEvent = new TripEvent();

                    // optString gives "" rather than null for a missing key, so the date is kept
                    // only when parseIsoDate returns a date.
                    if (jsonObject.optString("dateTime") != null) {
                        Date date = TimeUtils.parseIsoDate(jsonObject.optString("dateTime"));
                        if (date != null) {
                            tripEvent.setGpsFixTime(date.getTime());
                            tripEvent.setTripTimestamp(date.getTime());
                        }
                    }

                    // optDouble gives NaN for missing or non-numeric values, and those NaN values
                    // are stored as they are.
                    tripEvent.setGpsLatitude(jsonObject.optDouble("latitude"));
                    tripEvent.setGpsLongitude(jsonObject.optDouble("longitude"));
                    tripEvent.setGpsSpeed((float)jsonObject.optDouble("speed"));
                    tripEvent.setGpsHeading((float)jsonObject.optDouble("direction"));
                    tripEvent.setTripId(tripId);
                    tripEvent.setRecordIndex(jsonObject.optInt("tripIndex"));

                    // The type follows from tripIndex and the array length. Example: with 3
                    // entries, index 1 gets "D", index 3 gets "A" and index 2 gets "t".
                    if (tripEvent.getRecordIndex() == 1)
                    {
                        tripEvent.setEventType("D");
                    }
                    else if (tripEvent.getRecordIndex() == size)
                    {
                        tripEvent.setEventType("A");
                    }
                    else
                    {
                        tripEvent.setEventType("t");
                    }

                    // Inserting at the front reverses the server order, so an ascending array
                    // gives a list that starts with the last point.
                    locations.add(0, tripEvent);
                }
            }


        }

        return locations;
    }

    /**
     * Returns the trips summary of a device. With last null the full summary is served from the
     * trips_<deviceId>.dat cache unless refresh is set, and a fresh one is written back. A
     * positive last adds lastTripId and always goes to the network without caching, while zero or
     * a negative value returns null at once.
     */
    public JSONObject getTripsSummary(String deviceId, Integer last, boolean refresh) throws ObdException
    {
        String url = "device/" + deviceId + "/trips/summary?deviceId=" + deviceId;
        if (last != null)
        {
            // Example: last = 12 appends "&lastTripId=12", and last = 0 returns null without a
            // request.
            if (last > 0)
                url += "&lastTripId=" + last;
            else
                return null;
        }
        JSONObject ret = null;

        if (!refresh && last == null) {
            //load summary from cache
            File file = new File(context.getCacheDir(), "trips_" + deviceId + ".dat");
            if (file.exists()) {
                try {
                    // The whole file is read with a single read call into a buffer of the file's
                    // length.
                    byte[] bytes = new byte[(int) file.length()];
                    FileInputStream stream = new FileInputStream(file);
                    int length = stream.read(bytes);
                    String json = new String(bytes, 0, length, "UTF-8");
                    ret = new JSONObject(json);
                    AppLogger.info("SVR", "Trips reloaded from cache:\n" + ret);
                } catch (Exception e1) {
                    // A bad cache file is only logged, so ret stays null and the network path
                    // below runs.
                    AppLogger.errorWithCause("SVR", e1, "Failed to load trips from cache");
                }
            }
        }
        if (ret == null) {
            ret = executeGet(url, null);
            if (ret != null && last == null) {
                //cache trips
                try {
                    // The stamp uses the server-corrected clock and is part of the cached JSON, so
                    // a cache read returns it too.
                    ret.put("lastUpdatedTimestamp", TimeUtils.getServerDate().getTime());
                    File file = new File(context.getCacheDir(), "trips_" + deviceId + ".dat");
                    if (file.exists())
                        file.delete();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    bos.write(ret.toString().getBytes("UTF-8"));
                    bos.flush();
                    bos.close();
                } catch (Exception e1) {
                    AppLogger.errorWithCause("SVR", e1, "Failed to save trips data to cache");
                }
            }
        }

        return ret;
    }

    /**
     * Returns the contract list and sets the contracts field. Without sync it first tries
     * contracts_<actorAccountId>.dat, taking actorAccountId from preferences if the field is
     * unset. A network read with no body throws -2000, and only a reply with at least one contract
     * is cached.
     */
    public JSONObject getContracts(boolean sync) throws ObdException
    {
        JSONObject ret = null;

        if (!sync)
        {
            //load contracts from cache
            if (actorAccountId == null)
                actorAccountId = PreferenceManager.getDefaultSharedPreferences(context).getString("actorAccountId", null);
            // If actorAccountId is still null here, the name becomes "contracts_null.dat".
            File file = new File(context.getCacheDir(), "contracts_" + actorAccountId + ".dat");
            if (file.exists())
            {
                try {
                    String json = (String) TimeUtils.loadObject(file);
                    ret = new JSONObject(json);
                    contracts = ret.optJSONArray("contract");
                    return ret;
                } catch (Exception e)
                {
                    AppLogger.errorWithCause("SVR", e, "Unable to load contracts from cache");
                }
            }
        }

        // Reached when sync is true, when no cache file exists or when the cache could not be
        // read.
        ret = executeGet("contract/list", null);

        if (ret == null)
            throw ObdException.fromException(-2000, null, TimeUtils.getStringResource("error.login.failed.not.registered"));

        //cache the contracts
        try {
            // A failure to add the stamp is only printed, and the result is still returned.
            ret.put("lastUpdatedTimestamp", TimeUtils.getServerDate().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The assignment inside the test updates the contracts field before the length check.
        // Example: an empty "contract" array sets contracts to empty and skips caching.
        if (ret.has("contract") && (contracts = ret.optJSONArray("contract")).length() > 0) {
            contracts = ret.optJSONArray("contract");

            // The device and plate of the first contract go to preferences as "deviceId" and
            // "plateNum".
            String deviceId = contracts.optJSONObject(0)
                    .optString("deviceId");

            String plateNum = contracts.optJSONObject(0).
                    optJSONObject("asset").
                    optString("plateNumber");

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceId", deviceId);
            editor.putString("plateNum", plateNum);
            editor.apply();

            File file = new File(context.getCacheDir(), "contracts_" + actorAccountId + ".dat");
            try {
                TimeUtils.saveObject(file, ret.toString());
            } catch (Exception e) {
                AppLogger.errorWithCause("SVR", e, "Unable to store contract data to cache");
            }

        }
        AppLogger.debug(TAG, "User contracts succesfully read\n" + ret);

        return ret;
    }

    /**
     * Runs the session probe unconditionally and restarts the probe interval. On failure it logs
     * in again with the stored "gW"/"gX" credentials, or throws -1000 with the session-timeout
     * text.
     */
    public void checkSession() throws ObdException
    {
        lastSessionCheck = TimeUtils.getServerDate().getTime();

        AppLogger.debug(TAG, "Check if session is valid");

        boolean sessionIsValid = false;
        try {
            JSONObject result = executeGet("session", null);
            String idSession = result.optString("sessionId", null);
            sessionIsValid = idSession != null;
        } catch(Exception e) {

        }

        if (!sessionIsValid) {
            AppLogger.debug(TAG, "Session with id "+sessionId+" expired!");
            String usr = Params.getString("gW");
            String pwd = Params.getString("gX");
            if (loginAndSync(usr, pwd, true)) {
                AppLogger.debug(TAG, "Session recreated after login");
            } else {
                throw ObdException.fromException(-1000, null, TimeUtils.getStringResource("error.session.time.out"));
            }

        }
    }

    /**
     * Registers a push token for the given contracts through executeGetWithParams, with a fixed
     * address, type and language and the device's manufacturer and model as info.
     */
    public void registerPushContracts(List<String> contractIds, String registrationId) throws ObdException {
        HashMap params = new HashMap();
        params.put("token", registrationId);
        params.put("address", "OBD_UBI");
        params.put("type", "GOOGLE");
        params.put("info", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("language", "en");

        // Example: ["A","B"] builds "&contractList=A&contractList=B", and removing the leading
        // prefix leaves "A&contractList=B". The list must not be empty, because substring on ""
        // throws StringIndexOutOfBoundsException.
        String contractsIds = "";
        for (String contractId : contractIds) {
            contractsIds += "&contractList=" + contractId;
        }
        params.put("contractList", contractsIds.substring("&contractList=".length()));

        executeGetWithParams("pushNotificationId/contracts", params);
    }

    private static final String TAG = "SVRCommHandler";

    /**
     * Always syncs contracts and push registration after login.
     */
    public boolean login(String loginName, String password) throws ObdException {

        return loginAndSync(loginName, password, true);
    }

    /**
     * Logs in and returns true when the reply has a non-empty "user". Blank login or password
     * returns false without a request. On success it stores session, user and account fields,
     * saves the credentials to Params, loads customer info and, if sync is set, reloads contracts
     * and registers for push. executeGet, executePost, executeGetWithParams and checkSession call
     * it with sync true to renew an expired session.
     */
    public boolean loginAndSync(String loginName, String password, boolean sync) throws ObdException {
        boolean errorCode = false;
        if(loginName != null && loginName.length() != 0 && password != null && password.length() != 0) {

            // The offset is fetched only while AppComponent.serverTimeOffset is 0, so it happens
            // at most until one fetch sets it. Any failure, such as a non-numeric body, is printed
            // and login goes on.
            try {
                //compute time difference
                if (AppComponent.serverTimeOffset == 0 && isNetworkAvailable())
                {
                    AppLogger.debug(TAG, "Compute real UTC time offset");
                    // The value stored under "gT" is used as a URL, and its reply body is parsed
                    // as a base-10 millisecond timestamp.
                    com.github.kevinsawicki.http.HttpRequest request = com.github.kevinsawicki.http.HttpRequest.get(Params.getString("gT") + "?a=t");
                    String result = request.body();
                    long ts = Long.parseLong(result, 10);
                    AppLogger.debug(TAG, "Server utc time:" + ts + ", " + new Date(ts));
                    TimeUtils.setServerTimeOffset(ts);
                    AppLogger.debug(TAG, "Current phone time:" + new Date() + ", real Date:" + TimeUtils.getServerDate());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap result = new HashMap();
            result.put("application", "MOBILE_OBD_UBI");
            String pass = password;
            String version = "1.0.0";
            // If encryption or the package lookup throws, pass and version keep the values set
            // just above.
            try {
                pass = com.github.kevinsawicki.http.HttpRequest.Base64.encodeBytes(PasswordCipher.encrypt(password.getBytes("UTF-8"), secretKey, true));
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.put("login", loginName);
            result.put("password", pass);
            result.put("version", version);
            result.put("os", "GOOGLE");
            result.put("BTMacAddress", Params.getString("AE"));

            // The login is a POST to "session". If a session already exists, this call can probe
            // the old one first.
            JSONObject resultObj = executeGetWithParams("session", result);
            AppLogger.debug(TAG, "result:" + resultObj);

            List<String> contractIds = new ArrayList<String>();
            if(!resultObj.optString("user", "").isEmpty()) {
                this.userName = resultObj.optString("user");
                this.loginName = loginName;
                actorAccountId = resultObj.optString("actorAccountId");
                sessionId = resultObj.optString("sessionId");
                this.password = password;

                // Saved under "ga" before customer info is loaded, because getSmiCustomerInfo
                // reads the password back from there.
                Params.putString("ga", password);
                Params.commit();

                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("actorAccountId", actorAccountId);
                editor.apply();

                this.password = Params.getString("ga");

                 // Customer info may come from the cache, and a failure does not stop the login.
                 if (this.password != null && this.password.length() > 0) {
                     try {
                         customerInfo = getSmiCustomerInfo(false);
                     } catch (Exception e) {
                         e.printStackTrace();
                     }

                 }

                // getContracts(true) bypasses the contract cache. If it throws, the exception
                // leaves this method before the credentials below are stored.
                if (sync) {
                    getContracts(true);

                    try {
                        // register the contracts for push messages
                        int size = contracts.length();
                        for (int i = 0; i < size; i++) {
                            contractIds.add(contracts.optJSONObject(i).optString("contractId"));
                        }

                        // A usable stored id is reused. An empty one triggers a new registration
                        // saved with the app version, so a later version change forces another
                        // one.
                        String registrationId = getRegistrationId(ServerApplication.getInstance());
                        AppLogger.debug(TAG, "registrationId:" + registrationId);
                        if (registrationId == null || registrationId.length() == 0) {
                            if (gcm == null) {
                                gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
                            }


                            registrationId = gcm.register(ServerApplication.getInstance().getSenderId());
                            AppLogger.debug(TAG, "New registration id=" + registrationId);
                            SharedPreferences.Editor editor2 = sharedPreferences.edit();
                            editor2.putString("regIdAppVersion", version);
                            editor2.putString("appRegId", registrationId);
                            editor2.apply();
                        }
                        // Any failure in this push block, including a null contracts field, is
                        // printed and does not fail the login.
                        Params.putString("BU", registrationId);
                        Params.commit();
                        registerPushContracts(contractIds, registrationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Written last so a re-login inside the request helpers reuses these exact values.
                Params.putString("gW", loginName);
                Params.putString("gX", password);
                Params.commit();
            }

            // Recomputed from the reply, so the return value matches whether the success block
            // ran.
            errorCode = !resultObj.optString("user", "").isEmpty();
        }

        return errorCode;
    }

    /**
     * Sends the special-mode command to the device of the first contract. It needs contracts from
     * an earlier getContracts and throws -4000 without them, or -1 without network.
     */
    public JSONObject sendSpecialMode(boolean garage) throws ObdException {

        HashMap params = new HashMap();
        // Example: garage true sends "GARAGE_DURATION=0 TRANSPORT_DURATION=-1
        // FORCED_UNSET_DURATION=-1", and false sends -1 for all three.
        int duration = (garage ? 0 : -1);
        JSONObject ret = null;

        boolean networkAvailable = isNetworkAvailable();
        if (!networkAvailable) {
            throw ObdException.fromException(-1, null, null);
        } else {
            if (contracts != null && contracts.length() > 0) {
                params.put("deviceId", contracts.optJSONObject(0).optString("deviceId"));
                params.put("arguments", "GARAGE_DURATION=" + duration +
                        " TRANSPORT_DURATION=" + (-1) + " FORCED_UNSET_DURATION=" + (-1));

                ret = executeGetWithParams("command/family/DC_SPECIAL_MODE/send", params);
            } else {
                throw ObdException.fromException(-4000, null, TimeUtils.getStringResource("error.login.failed.not.registered"));
            }

        }

        return ret;
    }

    /**
     * The command id goes both in the path and as a query parameter; the reply is ignored.
     */
    public void notifyCommandDelivered(String commandId) throws ObdException {

        HashMap params = new HashMap();
        params.put("commandId", commandId);
        executePost("command/" + commandId + "/notification/delivered", params);
    }

    /**
     * True when the active network is connected or connecting. When the controller is set to Wi-Fi
     * only, the network must also be TYPE_WIFI.
     */
    public boolean isNetworkAvailable() {
        boolean b = true;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        b = (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());

        if(b && ServerApplication.getInstance().getController().isWifiOnly()) {
            // Check that network is wifi
            if(activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                b = false;
                AppLogger.debug(TAG, "Network is not WIFI");
            }
        }

        return b;
    }

    /**
     * Returns true whenever executeGetWithParams does not throw, ignoring the reply body.
     */
    public boolean updatePassword(String oldPass, String newPass) throws ObdException {

        String hashedOldPass = hashSha1(oldPass);
        HashMap params = new HashMap();
        // hashSha1 yields uppercase hex, so it is lowercased here, while the new password is sent
        // as given.
        params.put("currentPassword", hashedOldPass.toLowerCase());
        params.put("newPassword", newPass);

        executeGetWithParams("application/password/update", params);

        return true;
    }

    /**
     * Looks only at the first ApplicationProperty entry and returns its value when that entry's
     * code is MINIMAL_VERSION; otherwise it returns null.
     */
    public String getMinimalVersion() throws ObdException {

        JSONObject result = executeGet("application/GOOGLE/minimal/version", null);

        if (result != null) {
            JSONArray array = null;
            array = result.optJSONArray("ApplicationProperty");
            if (array != null) {
                String code = array.optJSONObject(0).optString("code");
                String value = array.optJSONObject(0).optString("value");
                if ("MINIMAL_VERSION".equals(code))
                    return value;
            }
        }

        return null;
    }

    /**
     * Sends a PUT with form fields lang and username to the customer REST URL. It sends no session
     * cookie, so it works before login.
     */
    public JSONObject requestPasswordReset(String username) throws ObdException {

        if (!isNetworkAvailable()) {
            throw ObdException.fromException(-1, null, null);
        } else {
            com.github.kevinsawicki.http.HttpRequest request = new com.github.kevinsawicki.http.HttpRequest(AppPreferences.getCustomerRestUrl() + "forgottenPassword", "PUT");
            request.acceptCharset("UTF-8");
            request.contentType("application/json");
            if (trustAllCerts)
                request.trustAllCerts().trustAllHosts();
            // Timeouts are longer than those of the session helpers: 30 s to connect and 60 s to
            // read.
            request.connectTimeout(30000);
            request.readTimeout(60000);
            request.form((Object) "lang", (Object) "en");
            request.form((Object) "username", (Object) username);
            JSONObject result = null;
            // Only status 200 counts as success. The library's unchecked transport exceptions are
            // not caught here and reach the caller unwrapped.
            if (request.ok()) {
                String body = request.body();
                try {
                    result = new JSONObject(body);
                } catch (JSONException e) {
                    e.printStackTrace();

                    throw ObdException.fromException(-2000, e, null);
                }
            } else {
                String errorBody = request.body();

                throw ObdException.fromException(request.code(), null, errorBody);
            }


            return result;
        }
    }

    /**
     * Returns the customer object, from smi_<actorAccountId>.dat unless refresh is set, or else
     * from the customer REST URL with basic auth. A non-200 reply returns null instead of
     * throwing, while parse and cache-write errors propagate as declared.
     */
    public JSONObject getSmiCustomerInfo(boolean refresh) throws ObdException, IOException, JSONException {

        if (!refresh)
        {
            //load customer info from cache
            if (actorAccountId == null)
                actorAccountId = PreferenceManager.getDefaultSharedPreferences(context).getString("actorAccountId", null);
            // Any cache read failure is only logged and falls through to the network.
            File file = new File(context.getCacheDir(), "smi_" + actorAccountId + ".dat");
            if (file.exists())
            {
                try {
                    String json = (String) TimeUtils.loadObject(file);
                    customerInfo = new JSONObject(json);

                    return customerInfo;
                } catch (Exception e)
                {
                    AppLogger.errorWithCause("SVR", e, "Unable to restore SMI infos from cache");
                }
            }
        }


        JSONObject ret = null;

        AppLogger.debug(TAG, "Preparing call getSMICustomerInfos() to " + AppPreferences.getCustomerRestUrl() + "customer?lang=en");

        if (!isNetworkAvailable()) {
            throw ObdException.fromException(-1, null, null);
        } else {
            // The password is read back from "ga", which loginAndSync saves before calling this
            // method.
            password = Params.getString("ga");
            String encPass = com.github.kevinsawicki.http.HttpRequest.Base64.encodeBytes(PasswordCipher.encrypt(password.getBytes("UTF-8"), secretKey, true));
            String auth = loginName + ":" + encPass;
            String str = "Basic " + com.github.kevinsawicki.http.HttpRequest.Base64.encodeBytes(auth.getBytes("UTF-8"));
            com.github.kevinsawicki.http.HttpRequest request = new com.github.kevinsawicki.http.HttpRequest(AppPreferences.getCustomerRestUrl() + "customer?lang=en", "GET");
            request.acceptCharset("UTF-8");
            if (trustAllCerts)
                request.trustAllCerts().trustAllHosts();
            request.connectTimeout(10000);
            request.readTimeout(10000);
            // Basic auth sends userName and the Base64 of the encrypted password.
            request.basic(userName, encPass);

            if (request.ok()) {
                String body = request.body();

                ret = new JSONObject(body);
                AppLogger.debug(TAG, "reply:" + ret.toString());

                // Only the "customer" sub-object is kept and cached.
                customerInfo = ret.optJSONObject("customer");

                TimeUtils.saveObject(new File(context.getCacheDir(), "smi_" + actorAccountId + ".dat"), customerInfo.toString());

            } else {
                AppLogger.debug(TAG, "Error: " + request.code());
                return null;
            }
        }

        return customerInfo;
    }

    /**
     * Returns the password field, which loginAndSync and changePassword refresh from "ga".
     */
    public String getPassword()
    {
        return this.password;
    }

    @SneakyThrows
    public void changePassword(String newPass) {

        String encPass = com.github.kevinsawicki.http.HttpRequest.Base64.encodeBytes(PasswordCipher.encrypt(password.getBytes("UTF-8"), secretKey, true));
        String auth = loginName + ":" + encPass;
        String str = "Basic " + com.github.kevinsawicki.http.HttpRequest.Base64.encodeBytes(auth.getBytes("UTF-8"));

        com.github.kevinsawicki.http.HttpRequest request = new com.github.kevinsawicki.http.HttpRequest(AppPreferences.getCustomerRestUrl() + "updatePassword", "POST");
        request.acceptCharset("UTF-8");
        if (trustAllCerts)
            request.trustAllCerts().trustAllHosts();
        request.connectTimeout(10000);
        request.readTimeout(10000);
        request.basic(userName, encPass);
        request.form((Object) "lang", (Object) "en");
        // The new password is sent encrypted and Base64-encoded, like the login password.
        request.form((Object) "newPwd", (Object) com.github.kevinsawicki.http.HttpRequest.Base64.encodeBytes(PasswordCipher.encrypt(newPass.getBytes("UTF-8"), secretKey, true)));

        if (request.ok()) {
            String body = request.body();
            JSONObject ret = new JSONObject(body);
            AppLogger.debug(TAG, "reply:" + ret.toString());

            if (ret.optJSONObject("customer").optString("passwordUpdated").equalsIgnoreCase("true")) {
                Params.putString("ga", newPass);
                Params.putString("gX", newPass);
                Params.commit();
                password = Params.getString("ga");
            } else
                throw new Exception(ret.optJSONObject("customer").optString("message"));

        } else {

            String errorBody = request.body();
            AppLogger.debug(TAG, "Error: " + request.code());
            throw ObdException.fromException(request.code(), null, errorBody);
        }
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes as 40 uppercase hex characters, or null if
     * hashing throws.
     */
    public String hashSha1(String password) {

        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] passBytes = password.getBytes("UTF-8");
            md.update(passBytes, 0, passBytes.length);
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X on a byte prints its unsigned value in two digits. Example: 0x0A gives "0A"
                // and -1 gives "FF".
                sb.append(String.format("%02X", b));
            }
            hash = sb.toString();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return hash;
    }

    /**
     * Key bytes, in the platform default charset, passed to PasswordCipher.encrypt by
     * loginAndSync, getSmiCustomerInfo and changePassword.
     */
    private byte[] secretKey = "<encryption-key>".getBytes();

    /**
     * Incremented by executeGet and executeGetWithParams; it is not read elsewhere in this class.
     */
    private int requestCount = 0;
}
