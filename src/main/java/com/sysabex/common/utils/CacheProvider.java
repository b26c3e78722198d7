/*
 * Process-wide singleton that stores strings in one shared-preferences file owned by a single
 * designated package. getString switches to that package's context, so any package can read
 * through it. putString writes only when called from the owner package and otherwise returns
 * false.
 */
package com.sysabex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

class CacheProvider
{
	private static CacheProvider _instance;
	
	private static final String _writablePackageName = "com.sysabex.identity";
	private static final String _filePath = "comubertesterscommon";
	
	private CacheProvider()
	{
			
	}
	
	public static CacheProvider getInstance()
	{
		if(_instance == null)
		{
			synchronized(CacheProvider.class)
			{
				if(_instance == null)
				{
					_instance = new CacheProvider();
				}
			}
		}
		
		return _instance;
	}

	public synchronized String getString(Context context, String key)
	{
		String retVal = null;
		try
		{
			if(!context.getPackageName().equalsIgnoreCase(_writablePackageName ))
		    {
		      // Reading from another app needs the owner package to be installed; if it is not,
		      // NameNotFoundException leaves the result null.
		      context = context.createPackageContext(_writablePackageName, 0);
		    }
		    
		    SharedPreferences sp = context.getSharedPreferences(_filePath, Context.MODE_WORLD_READABLE);
		    retVal = sp.getString(key, null);		
		}
		catch(PackageManager.NameNotFoundException e)
		{
			
		}
		return retVal;
	}
	
	public synchronized boolean putString(Context context, String key, String value)
	{
		boolean retVal = false;
		if(context.getPackageName().equalsIgnoreCase(_writablePackageName ))
	    {	    	
	    	SharedPreferences sp = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = sp.edit();
	    	editor.putString(key, value);
	    	
	    	// commit writes synchronously and reports whether the write succeeded.
	    	retVal = editor.commit();
	    }
		
		return retVal;
	}

}
