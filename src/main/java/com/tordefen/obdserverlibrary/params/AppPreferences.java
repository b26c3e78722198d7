/*
 * Holds the app preferences name and reads the REST URL and the customer REST URL from Params
 * under short keys.
 */
package com.tordefen.obdserverlibrary.params;

import com.tordefen.obdlibrary.config.ObdConstants;

public class AppPreferences extends ObdConstants {

    /*Project Specific Constants*/

    public static String APP_PREFS_NAME = "OBD_APP_PREFS";

    public static String getRestUrl() {
        return Params.getString("gV");
    }

    public static String getCustomerRestUrl() {
        return Params.getString("gY");
    }
}
