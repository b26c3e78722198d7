/*
 * String constants for a service action and its message kinds; the action equals CacheProvider's
 * owner package name.
 */
package com.sysabex.common.utils;

public class UtServiceFilters 
{
	public static final String UT_SERVICE_ACTION = "com.sysabex.identity";
	public static final String SCREENSHOT = "screen";
	public static final String ISSUE = "issue";
	public static final String TIME_CHANGED = "time_changed";
}
