/*
 * Keeps one integer color in the private SharedPreferences file settings.file. setColor commits it
 * synchronously, and getColor reads it back, returning 0 if nothing was stored.
 */
package com.sysabex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class Settings {
    private static final String COLOR_PREF = "Lib_Color";
    private static final String SETTINGS_FILE_NAME = "settings.file";

    static void setColor(int c, Context context){
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(COLOR_PREF, c);
        editor.commit();
    }

    static int getColor(Context context){
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE_NAME, 0);
        // This literal must equal COLOR_PREF, or reads return 0.
        return settings.getInt("Lib_Color",0);
    }
}
