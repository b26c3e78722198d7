/*
 * Base for objects exposed to WebView JavaScript. getDeviceProps fetches the process-wide Device
 * instance, logs its full JSON serialization and returns that JSON as text.
 */
package com.sysabex.common;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public abstract class BaseJavaScriptInterface {
	protected Context _context;
	
	protected BaseJavaScriptInterface( Context context ){
		_context = context;
	}	

	@JavascriptInterface
	public String getDeviceProps(){
		String properties = Device.getInstance(_context).serialize().toString();
		Log.i("BaseJavaScriptInterface", properties);
		return properties;
	}
}
