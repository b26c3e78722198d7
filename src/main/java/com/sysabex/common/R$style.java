package com.sysabex.common;

public final class R$style {
    /**
     * The ids must match the compiled resource table; change the styles, not these numbers.
     */
    public static int AppBaseTheme = 0x7f040000;
    public static int AppTheme = 0x7f040001;
}
