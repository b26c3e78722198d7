/*
 * Holds a shared integer flag; the private constructor blocks instantiation.
 */
package com.sysabex.common.utils;

public final class Const 
{
	// Flags
	public static final int USE_ADDITIONAL_ISSUE_INFO_FLAG = 1248;
	
	private Const() { }
}
