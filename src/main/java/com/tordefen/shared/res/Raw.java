package com.tordefen.shared.res;

import com.tordefen.obd.R;

/**
 * Raw resource ids shared by the libraries, taken from the app's resources.
 */
public final class Raw {
    public static final int alarm1 = R.raw.alarm1;
}
