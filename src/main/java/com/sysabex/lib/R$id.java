package com.sysabex.lib;

/**
 * Generated view ids. The values come from the resource build and must not be edited by hand.
 */
public final class R$id {
    public static int no_users=0x7f070001;
    public static int select_category=0x7f070000;
    public static int testId=0x7f070002;
}
