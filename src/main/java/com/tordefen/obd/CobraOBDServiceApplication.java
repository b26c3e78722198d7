package com.tordefen.obd;

import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdserverlibrary.ServerApplication;

import java.util.Locale;

/**
 * The app: the server library's application, with the screen metrics, the saved language and
 * the analytics tracker that the screens use.
 */
public class CobraOBDServiceApplication extends ServerApplication {

    /**
     * Set while the user leaves on purpose (log out, decline the terms, a new dongle), so that
     * the screens do not turn the dongle service on again.
     */
    public boolean serviceKilled = false;
    private Tracker tracker;

    public static CobraOBDServiceApplication getInstance() {
        // Valid only once the library has set instance, and only if it is this class, or the cast
        // throws.
        return (CobraOBDServiceApplication) instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, like the language, so both are in place for what runs there.
        AppUtils.displayMetrics = getResources().getDisplayMetrics();
        applyLanguage();
        super.onCreate();
        // Read on each start; false when the setting was never saved.
        getController().setWifiOnly(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wifi_only_mode", false));
    }

    /** Applies the language saved in the settings ("en" or "sk"). */
    public void applyLanguage() {
        Locale locale = new Locale(PreferenceManager.getDefaultSharedPreferences(this).getString("language", "en"));
        Locale.setDefault(locale);
        // A copy, so the running configuration is not changed in place before updateConfiguration.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public synchronized Tracker getTracker() {
        // Made once, on first use; synchronized so two threads never make two trackers.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.APP_INFO));
        }
        return tracker;
    }

    @Override
    public String getMacAddress() {
        return android.bluetooth.BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    /** The log upload of the REST server. */
    @Override
    public String getServerUrl() {
        return "https://webservices.vendor.example/rest-services/application/log";
    }

    @Override
    public String getSenderId() {
        return getString(R.string.gcm_sender_id);
    }
}
