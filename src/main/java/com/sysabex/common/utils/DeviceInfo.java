/*
 * Produces a device identifier. Large-screen devices use the secure Android ID and others use the
 * telephony device id. An empty, null or all-zero result is replaced by a value cached through
 * CacheProvider or, if none is cached, by a newly generated random one.
 */
package com.sysabex.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

public class DeviceInfo 
{
	private static final String _udidKey = "udid_key";
	
	public static DisplayMetrics getMetric(Context context) 
  { 
      Resources res = context.getResources(); 
      DisplayMetrics metric = res.getDisplayMetrics();
      
      return metric;
  }
	
	private static String getPhoneUdId(Context context)
	{
		TelephonyManager telephonyManager;
		String udid;
		try
		{
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception, such as a SecurityException when the permission is missing, yields an
			// empty string, which getUdid then treats as missing.
			udid = telephonyManager.getDeviceId();
		}
		catch(Exception e)
		{
			udid = "";
		}
		return udid;
	}

	public static String getRealUdid(Context context)
	{
		String result = "";
		if(isTablet(context))
			result = getTabletUdId(context);
		else
			result = getPhoneUdId(context);
			
		return result;
	}
	
	private static String getTabletUdId(Context context)
	{
		String udid = "";
		
		try
		{
			udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch(Exception e)
		{
			udid = "";
		}
		
		return udid;
	}
	
	public static String getUdid(Context context)
	{
		String udid = getRealUdid(context);

		// an id made only of zeros is treated as missing
		String stripped = udid != null ? udid.replace("0", "") : "";
		
		// Example: "000000000000000" strips to "" and takes the fallback path, as does an empty
		// id.
		if(stripped.isEmpty())
		{
			udid = CacheProvider.getInstance().getString(context, _udidKey);
			if(udid == null)
			{
				// Produces 32 hex characters; the store only succeeds in the owner package, so
				// elsewhere a new id may be generated on each call.
				udid = UUID.randomUUID().toString().replace("-", "");
				CacheProvider.getInstance().putString(context, _udidKey, udid);
			}				
		}
		return udid;
	}
	
	private static boolean isTablet(Context context)
	{
		// Masks out the screen size bits; both LARGE and XLARGE count as a tablet.
		return (context.getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK)
		        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
