package com.sysabex.lib;

/**
 * No attributes are declared, so this class holds no ids.
 */
public final class R$attr {
}
