/*
 * Plain stand-in for the availability check of Google Play services, a host program that these
 * machines lack and whose client libraries cannot run here: it reports the services available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** 0 is SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Would show the services' own error dialog; with the services available it has none. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        return false;
    }
}
