/*
 * Returns a private static flag that starts false and is never set anywhere in this class.
 */
package com.google.android.gms.maps.a;

public final class a
{
    private static boolean a = false;

    public static boolean a()
    {
        return a;
    }
}
