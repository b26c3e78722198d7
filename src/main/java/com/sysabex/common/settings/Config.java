/*
 * Resolves the base server URL in a fixed order. A recognised server name picks a fixed URL.
 * Otherwise the trimmed first line of a text file at the external storage root is used. Every
 * other path falls back to the beta URL: unmounted storage, a missing file, an empty line or any
 * exception.
 */
package com.sysabex.common.settings;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class Config
{
	
	private static final String BETA_SERVER = "http://beta.qa-hub.example/";
	private static final String MAIN_SERVER = BETA_SERVER;
	private static final String STAGE_SERVER = "http://stage.qa-hub.example/";
	
	private static final String FILE_NAME = "/ut_config.txt";
	
	private static final String TAG = "ConfigReader";
	
	public static String serverUrl()
	{
		return serverUrl(null, null);
	}
	
	public static String serverUrl(String server, String url)
	{		
		if(server != null)
		{
			// Names match case-insensitively; this first name yields the beta URL because
			// MAIN_SERVER is assigned BETA_SERVER.
			if(server.equalsIgnoreCase("sysabex"))
			{
				return MAIN_SERVER;
			}
			else if(server.equalsIgnoreCase("stage-sysabex"))
			{
				return STAGE_SERVER;
			}
			else if(server.equalsIgnoreCase("dev-sysabex"))
			{
				// Returns the caller's url exactly as given, even null; any other name, or a null
				// one, falls through to the file check.
				return url;
			}
		}
		
		String state = Environment.getExternalStorageState();
		
		if ( ! Environment.MEDIA_MOUNTED.equals(state) ) 
		{
			return BETA_SERVER;
		}
		else
		{					
			// we can read the External Storage...
			try 
			{
				File sdCard = Environment.getExternalStorageDirectory();
				File setting = new File ( sdCard, FILE_NAME ); 
	
				if ( setting.exists() )
				{			
					BufferedReader reader = new BufferedReader(new FileReader(setting));
					String s = reader.readLine();
					reader.close();	
					
					if(s != null)
					{
						// readLine already strips line terminators, so trim is what removes
						// surrounding spaces; for example "  abc  " becomes "abc".
						s = s.replace('\n', ' ');
						s = s.trim();			
						
						if(!s.isEmpty())
						{
							return s;
						}
						else
						{
							return BETA_SERVER;							
						}
					}
					else
					{
						return BETA_SERVER;
					}
				}
				else 
					return BETA_SERVER;
				
			} 
			catch (Exception e) 
			{	
				return BETA_SERVER;
			} // try-catch
			
		} // if-else
	}	

}
