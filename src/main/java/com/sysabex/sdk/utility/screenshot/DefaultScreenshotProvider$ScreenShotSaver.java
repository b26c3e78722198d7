package com.sysabex.sdk.utility.screenshot;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Handler bound to the saver HandlerThread's looper, so JPEG encoding and file writes stay off the
 * main thread.
 */
class DefaultScreenshotProvider$ScreenShotSaver extends Handler {

	final DefaultScreenshotProvider provider;
	
	public DefaultScreenshotProvider$ScreenShotSaver(DefaultScreenshotProvider provider, HandlerThread screenShotThread) {
		super(screenShotThread.getLooper());
		this.provider = provider;
	}
	
	/**
	 * mSavedFileName is set before writing and reset to null on failure. The listener is called in
	 * finally, so it always hears back, with null on error.
	 */
	private void saveFile(String name, Bitmap bitmap, final int quality){
		try {
            String fileName = this.provider.getFileName(name);
            String dirPath = DefaultScreenshotProvider.dirPath();
            File folder = new File(dirPath);
			// mkdir creates only the last directory level.
			folder.mkdir();
            File file = new File(folder, fileName);
            this.provider.mSavedFileName = file.getAbsolutePath();
            FileOutputStream fos;
            fos = new FileOutputStream(file);
            boolean res = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            if (!res) {
            	Log.d("UT :: DefaultScreenshotProvider", "Compress/Write failed");
            }
            fos.flush();
            fos.close();
            
        } catch (Exception e) {
        	this.provider.mSavedFileName = null;
        	Log.d("UT :: DefaultScreenshotProvider", "Can't save the screenshot! Requires write permission (android.permission.WRITE_EXTERNAL_STORAGE) in AndroidManifest.xml of the application under test.");
        	e.printStackTrace();
        } finally {            	
        	if (this.provider.mListener != null) {
        		this.provider.mListener.onScreenshotSaved( this.provider.mSavedFileName );
        	}
        }
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Message layout set by saveBitmap: name in the data bundle, quality in arg1, bitmap in
		// obj.
		String name = msg.getData().getString("name");
		int quality = msg.arg1;
		Bitmap bitmap = (Bitmap) msg.obj;
		
		if(bitmap != null){
			saveFile(name, bitmap, quality);
			// The saver owns the bitmap once queued and recycles it after writing.
			bitmap.recycle();
		}else{
			Log.d("UT :: DefaultScreenshotProvider", "NULL BITMAP!!");
		}
	}
	
	public void saveBitmap(Bitmap bitmap, String name,
			final int quality) {
		Message message = this.obtainMessage();
		message.arg1 = quality;
		message.obj = bitmap;
		Bundle bundle = message.getData();
		bundle.putString("name", name);
		this.sendMessage(message);
	}		
};
