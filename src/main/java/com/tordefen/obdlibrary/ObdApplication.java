/*
 * Application class that stores itself in a static instance field on creation, then builds and
 * initializes one AppComponent. Other code reaches that component through getComponent or the
 * ComponentProvider cast. It also reports the app and Android version strings.
 */
package com.tordefen.obdlibrary;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.activeandroid.ActiveAndroid;
import com.tordefen.obdlibrary.log.AppLogger;

public class ObdApplication extends Application implements ComponentProvider {

    public static ObdApplication instance;
    private AppComponent appComponent;

    public static ObdApplication getInstance() {
        return instance;
    }

    public String getServerUrl() {
        return "";
    }

    @Override
    public AppComponent getComponent() {
        // The component is created lazily on first request and reused afterwards; onCreate
        // triggers this, so the component exists before initialize runs.
        if (appComponent==null) {
            appComponent= new AppComponent();
            appComponent.setApplication(this);
        }
        return appComponent;
    }

    public String getVersionName() {
        String versionName="";
        try {
            // A lookup failure is printed and leaves the empty string as the result.
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    public String getAndroidVersion() {
        // Prefixes the release name with "A.", so Android 9 gives "A.9".
        return "A."+ Build.VERSION.RELEASE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance is set before the component initializes, so code run from initialize
        // can already use getInstance.
        ObdApplication.instance=this;
        AppLogger.debug("CobraOBDApplication","APP CREATED:"+this);
        getComponent().initialize();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
    public boolean dialogShowing=false;
}
