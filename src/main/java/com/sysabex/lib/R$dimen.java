package com.sysabex.lib;

/**
 * Generated dimension ids. They are not final, so they can be reassigned when merged into an app.
 */
public final class R$dimen {
    public static int button_height=0x7f060001;
    public static int button_width=0x7f060000;
    public static int tab_height=0x7f060002;
}
