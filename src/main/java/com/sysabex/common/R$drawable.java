package com.sysabex.common;

public final class R$drawable {
    /**
     * The id must match the compiled resource table; change the resource, not this number.
     */
    public static int ic_launcher = 0x7f020000;
}
