package com.sysabex.lib;

public final class R {
}
