package com.sysabex.lib;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
