/*
 * File helpers. The append, whole-file write and read-then-clear methods all synchronize on
 * DATA_LOCK, so within one process they never interleave. Because readFileText empties the file
 * after reading it, appended text is handed out once and then cleared. Those three methods report
 * failure through a false result or a partial string, while the byte and copy helpers throw
 * IOException.
 */
package com.sysabex.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtility 
{
	/**
	 * A zero-length array used only as the monitor shared by all locking methods.
	 */
	public static final Object[] DATA_LOCK = new Object[0];
	
	public static String SEPARATOR = "ut_sep";
	public static String SEPARATOR_NEW_LINE = "ut_sep_nl";
	
	private FileUtility()
	{
	}
	
	public static boolean appendStringToFile(String str, File file)
	{
		boolean result = false;
		
		try
		{
			synchronized(DATA_LOCK)
			{
				if(file != null)
				{
					if(!file.exists())
					{
						// createFile truncates, so it is only called when the file is missing;
						// here it just creates an empty file.
						createFile(file);
					}
					
					// A read-only file yields false without any write.
					if(file.canWrite())
					{
						file.createNewFile();
						
						// true opens in append mode, so text goes after the existing content.
						BufferedWriter writer = new BufferedWriter(new FileWriter(file, true), 1024);
				        writer.write(str);
				        writer.close();
						
						result = true;
					}
				}	
			}
			
		}
		catch(Throwable e)
		{
			// Any Throwable, including unchecked ones, is printed and reported as false.
			e.printStackTrace();
		}
		
		return result;
	}

	public static byte[] convertFileToBytes(File file) throws IOException
	{      
		// The buffer size is the file length cast to int, so the file must fit in one int-sized
		// array.
		byte[] bytes = new byte[(int)file.length()];
		
		BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
		buf.read(bytes, 0, bytes.length);
		buf.close();
		
		return bytes;
	}
	
	public static void copyFile(File src, File dst) throws IOException 
	{
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = new FileOutputStream(dst).getChannel();
	    try
	    {
	        // Transfers the whole source from offset 0; FileOutputStream has already created or
	        // truncated dst.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally 
	    {
	        if (inChannel != null)
	           inChannel.close();
	        if (outChannel != null)
	           outChannel.close();
	    }
	}
	
	private static void createFile(File file) throws IOException
	{
		// Opening without the append flag creates the file or truncates it to zero bytes.
		FileOutputStream fos = new FileOutputStream(file);
		fos.flush();
		fos.close();
	}
	
	// Reads the whole file and then truncates it
	public static String readFileText(File file)
	{
		StringBuilder builder = new StringBuilder();
		
		try
		{
			synchronized(DATA_LOCK)
			{
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) 
				{
				    builder.append(line);
				    // Each line gets '\n' back, so non-empty output always ends with a newline
				    // whatever the file's last byte was.
				    builder.append('\n');
				}
				reader.close();
				
				// Truncates while still holding DATA_LOCK, so no append can land between the read
				// and the clear; if reading fails, the file is left as it was and the lines read
				// so far are returned.
				createFile(file);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return builder.toString();
	}
	
	public static boolean writeStringAsFile(final String fileContents, File file)
	{
	    boolean result = false;
	    
	    try {	    	
	    	synchronized(DATA_LOCK)
			{
		    	if(file != null)
		    	{
		    		if(!file.exists())
					{
						createFile(file);
					}
		    		
			        file.createNewFile();
			        // Without the append flag, existing content is replaced.
			        BufferedWriter writer = new BufferedWriter(new FileWriter(file), 1024);
			        writer.write(fileContents);
			        writer.close();
			        
			        result = true;
		    	}
			}
	    } 
	    catch (IOException e) 
	    {
	    }
	    
	    // false when file is null or an IOException occurs.
	    return result;
	}
}
