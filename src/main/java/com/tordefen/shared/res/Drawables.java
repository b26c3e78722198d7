package com.tordefen.shared.res;

import com.tordefen.obd.R;

/**
 * Drawable ids shared by the libraries, taken from the app's resources.
 */
public final class Drawables {
    public static final int red_notify = R.drawable.red_notify;
    public static final int red_notify_big = R.drawable.red_notify_big;
    public static final int green_notify = R.drawable.green_notify;
    public static final int green_notify_big = R.drawable.green_notify_big;
    public static final int ic_launcher = R.drawable.ic_launcher;
}
