package com.tordefen.library.resources;

import com.tordefen.obd.R;

/**
 * View ids of the dongle library, taken from the app's resources.
 */
public final class Ids {
    public static final int container = R.id.container;
}
