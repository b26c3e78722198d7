/*
 * Returns fixed English user-facing strings, each from its own static method, with no state or
 * formatting.
 */
package com.sysabex.sdk.utility;

public class StringProvider {

	public static String addPermission() {
		return "Please specify next permissions in your manifest file: ";
	}

	public static String install() {
		return "Install";
	}

	public static String installLatestVersion() {
		return "Please, install the latest Sysabex Hub version.";
	}

}
