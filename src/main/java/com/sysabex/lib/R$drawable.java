package com.sysabex.lib;

/**
 * Generated drawable ids. The values come from the resource build, so edit resources instead of
 * these numbers.
 */
public final class R$drawable {
    public static int alert_fon=0x7f020000;
    public static int camera_crop_height=0x7f020001;
    public static int camera_crop_width=0x7f020002;
    public static int circle=0x7f020003;
    public static int ic_launcher=0x7f020004;
    public static int ic_osdialogs_dir=0x7f020005;
    public static int ic_osdialogs_file=0x7f020006;
    public static int indicator_autocrop=0x7f020007;
}
