package com.sysabex.common;

public final class R$string {
    /**
     * The id must match the compiled resource table; change the resource, not this number.
     */
    public static int app_name = 0x7f030000;
}
