/*
 * String helpers for query parameters, readable byte sizes, UTC timestamp parsing, Base64 and file
 * names built from image URLs.
 */
package com.sysabex.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class StringUtils 
{
	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	public static String addGetParams(String url, String name, String value)
	{
		try
		{
			// Uses "?" for the first parameter and "&" after; only the value is encoded, so ("q",
			// "a b") appends "?q=a+b". If encoding throws, for example on a null value, url comes
			// back unchanged.
			if (! url.contains("?"))
			{
				url += "?" + name + "=" + URLEncoder.encode(value, "ISO-8859-1");
			}
			else 
			{
				url += "&" + name + "=" + URLEncoder.encode(value, "ISO-8859-1");
			}
		}
		catch(Exception e)
		{
			
		}
		
		return url;
	}
		
	public static String convertBytes(String str)
	{
		if(TextUtils.isEmpty(str))
		{
			return "";
		}
		
		String result = "";
		
		Long bytes;
		
		try
		{
			bytes = Long.parseLong(str);
		}
		catch(NumberFormatException e)
		{
			return result;
		}

		if (bytes < 1024)
		{
			result = str + " B";
		}
		else
		{
			// exp is the whole power of 1024 below bytes: "1536" gives exp 1, prefix 'k' and "1.5
			// kB". Values under 1024, negatives included, keep the input text plus " B".
			int exp = (int) (Math.log(bytes) / Math.log(1024));
			String pre = "" + ("kMGTPE").charAt(exp-1);
			result = String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
		}

		return result;
	}
	
	public static long convertDateToMillis(String str)
	{
		long millis = 0;
		
		if(! TextUtils.isEmpty(str))
		{
			String format = PATTERN;

			SimpleDateFormat parser = new SimpleDateFormat(format);
			// The trailing Z is a literal, so the text is read as UTC: "1970-01-01T00:00:10Z"
			// gives 10000. Empty or unparsable input gives 0.
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			try 
			{
				millis = parser.parse(str).getTime();
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
		}
		
		return millis;
	}
	
	public static String formatBuild(String str, int build)
	{
    	// Example: ("1.2", 34) gives "1.2 (34)".
    	return str + " " + "(" + String.valueOf(build) + ")";
    } 
	
	public static String fromBase64(String str)
	{
		// Decoded bytes become a String in the platform default charset.
		return new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
	}

	public static String parseImgUrl(String url)
	{
		// Drops everything up to and including the first "//", then turns slashes into
		// underscores: "ab//c/d.png" becomes "c_d.png".
		int startIndex = url.indexOf("//");
		
		if(startIndex == -1)
			return url.replace('/', '_');
		else
			return url.substring(startIndex + 2).replace('/', '_');
	}
	
	public static String toBase64(String str)
	{
		// DEFAULT flags wrap the encoded output with line breaks.
		return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}
}
