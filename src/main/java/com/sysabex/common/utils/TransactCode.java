/*
 * Enumerates integer transaction codes and maps raw integers back to constants.
 */
package com.sysabex.common.utils;

public enum TransactCode
{
	/**
	 * Unknown transaction
	 */
	UNKNOWN(0), 
	
	APP_INFO_CODE(100), 
	
	LIB_INFO(101), 
	
	APP_DIR(102), 
	
	CRASH(103), 
	
	CRASH_SENT(104), 
	
	SCREENSHOT_SAVED(105), 
	
	LOCKING_MODE(106), 
	
	LOGS(107), 
	
	ACTIVATION_MODE(108), 
	
	OPEN_UT_PAGE(109), 
	
	HIDE_UT_PAGE(110),
	
	TERMINATE(111),
	
	RELOAD(112),
	
	SET_IGNORED(114),
	
	INIT_CHANGED(115),
	
	TAKE_SCREENSHOT(116),
	
	PACKAGE_INFO(117),
	
	ISSUE(118),
	
	SHOW_UT_BUTTON(120),

	HIDE_UT_BUTTON(121),

	APP_STACK_POSITION(122),
	;
	
	private int mIntegerValue;
	
	TransactCode(int integerValue)
	{
		mIntegerValue = integerValue;
	}
	
	/**
	 * Linear search over values(); unmatched integers, including the unused 113 and 119, return
	 * UNKNOWN instead of throwing like the String form of valueOf.
	 */
	public static TransactCode valueOf(int value) 
	{
		TransactCode res = UNKNOWN;
		
		for (TransactCode transactCode : values()) 
		{
			if (transactCode.getValue() == value) 
			{
				res = transactCode;
				break;
			}
		}
				
		return res;
	}
	
	public int getValue()
	{
		return mIntegerValue;
	}
}
