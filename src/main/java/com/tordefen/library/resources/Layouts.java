package com.tordefen.library.resources;

import com.tordefen.obd.R;

/**
 * Layout ids of the dongle library, taken from the app's resources.
 */
public final class Layouts {
    public static final int activity_activate_gps = R.layout.activity_activate_gps;
    public static final int fragment_activate_gps = R.layout.fragment_activate_gps;
}
