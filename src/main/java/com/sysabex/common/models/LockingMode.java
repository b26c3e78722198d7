package com.sysabex.common.models;

/**
 * parse matches these numeric codes, so each must be unique.
 */
public enum LockingMode{
	@Deprecated
	LockingModeDisableSysabexIfBuildNotExist(1), 
	@Deprecated
	LockingModeLockAppIfBuildNotExist(2),
	DisableSysabex(3),
	LockApplication(4);
	
	private int mValue;
	
	private LockingMode(int aValue){
		mValue = aValue;
	}
	
	/**
	 * Unknown codes fall back to DisableSysabex. For example, parse(9) gives
	 * DisableSysabex and parse(4) gives LockApplication.
	 */
	public static LockingMode parse(int value){
	    LockingMode result = DisableSysabex;
	    for (LockingMode mode : LockingMode.values()) {
	    	if (mode.value() == value)
	    		result = mode;
	    }
	    return result;
	}
	
	public int value(){
		return this.mValue;
	}

}
