package com.sysabex.lib;

/**
 * Generated resource ids. The values come from the resource build and must not be edited by hand.
 */
public final class R$anim {
    public static int hide_image_bar=0x7f030000;
}
