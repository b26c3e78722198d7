/*
 * Records screen frames on its own thread: startRecording creates the lock, asks
 * DefaultScreenshotProvider for a capture on a separate thread, then runs createVideo, which polls
 * a shared queue until the thread is interrupted. The provider hands each captured bitmap to
 * onBitmap, which stores a shrunken copy in mBitmaps under mLocker; createVideo takes frames from
 * the front of that list, recycles them and logs how long each took.
 */
package com.sysabex.sdk.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.sysabex.sdk.utility.screenshot.DefaultScreenshotProvider;
import com.sysabex.sdk.utility.screenshot.DefaultScreenshotProvider.IBitmapCreatedListener;
import com.sysabex.sdk.utility.screenshot.IScreenshotListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoRecorderThread extends Thread implements IBitmapCreatedListener, IScreenshotListener {
	/**
	 * Frame queue, created lazily by onBitmap; it stays null until the first frame arrives.
	 */
	private List mBitmaps;
	/**
	 * Lock that guards mBitmaps; it is assigned only in startRecording.
	 */
	private Object mLocker;
	private SequenceEncoder mEncoder;
	
	DefaultScreenshotProvider mScreenshotProvider = new DefaultScreenshotProvider();
	
	 public VideoRecorderThread(Context context) {
		mScreenshotProvider.setIBitmapCreatedListener(this);		
	 }
	
	static File SDPathToFile( String strFolder, String name)
	{
		File mySDPath = Environment.getExternalStorageDirectory();

	    // check to see if the user put in a leading slash, add one if not found.
	    if( strFolder == null || strFolder.length() == 0 || strFolder.charAt(0) != '/')
	    	strFolder = "/" + strFolder;

	    // make the app dirs if they don't exist yet.
	    makeDirectory(strFolder);

	    // Create a Path of filepath
	    File F_Path = new File(mySDPath.getAbsoluteFile()+strFolder);
	    File F_File = new File(F_Path.getAbsolutePath() + "/" + name);

	    return (F_File);
	}
	
	static void makeDirectory(String name)
	{
	 File path = Environment.getExternalStorageDirectory();
	 
	    path = new File(path.getAbsoluteFile()+"/" +  name);
	    if( !path.exists() ) path.mkdirs();
	}

	/**
	 * Fits the frame in a 325x325 box and keeps its aspect ratio with integer math. For example,
	 * 1080x1920 takes the else branch: w = 325*1080/1920 = 182, so the result is 182x325. The
	 * source bitmap is recycled.
	 */
	private Bitmap resizeBitmap(Bitmap src){
		int h = 325;
		int w = 325;
		if(src.getWidth() > src.getHeight()){
			h = h * src.getHeight() / src.getWidth();
		}else{
			w = w * src.getWidth() / src.getHeight();
		}
		Bitmap b = Bitmap.createScaledBitmap(src, w, h ,false);
		src.recycle();
		return b;
	}
	
	public void createVideo() {
		try {
			// Busy-polls the queue; Thread.interrupted() also clears the interrupt flag before
			// leaving the loop.
			while (true) {
				if(Thread.interrupted()){
					break;	
				}
				
				Date d1 = new Date();
				Bitmap b = this.getBitmap();
				if(b != null){
					b.recycle();
					Date d2 = new Date();
					long t = d2.getTime()-d1.getTime();
					Log.e("write bitmap duration", Long.toString(t));
				}
			}
			Log.e("create video", "stopRecording();");
			stopRecording();
		
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	public Bitmap getBitmap(){
		Bitmap b = null;
		synchronized (mLocker) {
			// Removes index 0, so frames come out oldest first; returns null when no frame has
			// arrived yet.
			if(mBitmaps != null && mBitmaps.size() != 0){
				Log.i("getBitmap", "ok");
				b = (Bitmap) mBitmaps.remove(0);
			}else{
				Log.i("getBitmap", "null");
			}
		}
		return b;
	}
	
	
	@Override
	public void interrupt() {
		Log.e("interrupt", "!!!!!!!!!!!!");
		super.interrupt();
	}
	
	@Override
	public void onBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// The copy is taken because the provider later saves and recycles the bitmap it passes
			// in; resizeBitmap then recycles only this copy.
			synchronized (mLocker) {
				if (mBitmaps == null) {
					mBitmaps = new ArrayList<Bitmap>();
				}

				Bitmap b = resizeBitmap(bitmap.copy(bitmap.getConfig(), false));
				Log.i("onBitmap", "addBitmap");
				
				mBitmaps.add(b);
				
				Log.e("onBitmap::bitmaps::size", Integer.toString(mBitmaps.size()));
			}
		}
	}
	
	@Override
	public void onScreenshotSaved(String fileName) {
		
	}
	
	@Override
	public void run() {
		try {
			this.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startRecording() {
		// Must be set before takeScreenshot, because onBitmap synchronizes on it.
		mLocker = new Object();		
		
		takeScreenshot();
		
		createVideo();
	}
	
	public void stopRecording() {
	}
	
	public void takeScreenshot(){
		// The capture runs off this thread so that createVideo's loop starts at once, even while
		// the provider waits on a shell process.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mScreenshotProvider.takeScreenshot("name", 75 );				
			}
		}).start();
	}
}
