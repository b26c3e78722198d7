/*
 * String key-value pairs attached to a crash and written under EXTRA. getHashMap returns the live
 * map, so changes made through it show up in later serialization.
 */
package com.sysabex.common.containers;

import java.io.Serializable;
import java.util.HashMap;

public class ExtraDataMap implements Serializable{
	private static final long serialVersionUID = 5028309426322758966L;
	
	private HashMap mHashMap = null;
	
	public ExtraDataMap(){
		mHashMap = new HashMap();
	}
	
	public void add(String key, String value){
		mHashMap.put(key, value);
	}
	
	public HashMap getHashMap(){
		return mHashMap;
	}
}
