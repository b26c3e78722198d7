package com.sysabex.lib;

/**
 * Generated string ids. The values come from the resource build and must not be edited by hand.
 */
public final class R$string {
    public static int app_name=0x7f040000;
}
