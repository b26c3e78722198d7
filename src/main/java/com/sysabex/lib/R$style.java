package com.sysabex.lib;

/**
 * Generated style ids. The values come from the resource build and must not be edited by hand.
 */
public final class R$style {
    public static int AppBaseTheme=0x7f050000;
    public static int AppTheme=0x7f050001;
    public static int btn=0x7f050002;
    public static int txt_value=0x7f050003;
}
