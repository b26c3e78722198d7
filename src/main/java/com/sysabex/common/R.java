package com.sysabex.common;

public final class R {
}
