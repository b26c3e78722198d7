/*
 * Maps the default display's rotation value to an orientation label.
 */
package com.sysabex.common.utils;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DeviceState 
{
	protected static final int ORIENTATION_0 = 0;
    protected static final int ORIENTATION_90 = 3;
    protected static final int ORIENTATION_270 = 1;
	
    public static String getOrientation(Context context)
	{
		String result = "portrait";
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	
    	// getRotation returns 0 to 3: value 3 gives landscape_right, 1 gives landscape_left, and 0
    	// and 2 both report portrait.
    	switch (display.getRotation()) 
    	{
	        case ORIENTATION_90:
	          result = "landscape_right";
	          break;
	
	        case ORIENTATION_270:
	        	result = "landscape_left";
	        	break;
	        	
	        default:
	          result = "portrait";
	          break;
    	}
		
		return result;
	}
}
