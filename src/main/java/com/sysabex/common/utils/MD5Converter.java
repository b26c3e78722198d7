/*
 * Hashes a string with MD5 and renders the 16-byte digest as a 32-character lowercase hex string.
 */
package com.sysabex.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Converter
{
	
	public static String toMD5(String text)
	{
		String result = "";
		
		try 
		{
		      MessageDigest digest = MessageDigest.getInstance("MD5");
		      // getBytes uses the platform default charset; a null text throws before hashing.
		      digest.update(text.getBytes());
		      
		      byte messageDigest[] = digest.digest();
	
		      StringBuffer hexString = new StringBuffer();
		      
		      for (int i=0; i<messageDigest.length; i++) 
		      {
		    	  // Masking gives 0..255; byte 0x0A becomes "a" and is padded to "0a", so every
		    	  // byte takes two characters.
		    	  String hex = Integer.toHexString(0xFF & messageDigest[i]);
		    	  while( hex.length() < 2 )
		    		  hex = "0" + hex;
		    	  
		          hexString.append(hex);
		      }
		      
		      result = hexString.toString();
			
		} 
		catch (NoSuchAlgorithmException nsae) 
		{
			// If MD5 is unavailable, the empty string is returned.
			nsae.printStackTrace();
		}
		
		return result;
	} 
}
