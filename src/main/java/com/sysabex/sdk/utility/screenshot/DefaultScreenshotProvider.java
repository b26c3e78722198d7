/*
 * Captures the most recent window's decor view as a bitmap and saves it as a JPEG under dirPath().
 * takeScreenshot picks one of three paths. With no view, it reports null or an empty name. If
 * SurfaceViews are present, it captures through a root shell's screencap. Otherwise it posts a
 * ScreenshotRunnable to the main looper, and that runnable reads the view's bitmap, notifies the
 * bitmap listener and queues the bitmap for the ScreenShotSaver handler thread. The saver writes
 * the file, stores its path in mSavedFileName and reports it through mListener. The saver then
 * recycles the bitmap, so bitmap listeners must copy it during the callback.
 */
package com.sysabex.sdk.utility.screenshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.utility.GLRenderWrapper;
import com.sysabex.sdk.utility.ViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DefaultScreenshotProvider extends ScreenshotProvider {

    private final String LOG_TAG = "UT :: DefaultScreenshotProvider";
    private final ViewHelper mViewFetcher;
	
	/**
	 * Prefixes epoch seconds to the name plus ".jpg". For example, "shot" at second 1234 gives
	 * "1234_shot.jpg". A null name uses the current time in pattern ddMMyy-hhmmss, where hh is the
	 * 12-hour clock.
	 */
	final String getFileName(String name) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy-hhmmss"); 
        String fileName = 
        		(name == null ? dateFormat.format(new Date()).toString() : name) +".jpg";
        return String.format("%d_%s", (System.currentTimeMillis()/1000), fileName);
    }
   
   public static String dirPath() {
	   return Sysabex.getAppDir() + "/UT-Screenshots/";
   }
   
   /** View snapshot */
   final Bitmap getBitmapOfView(View view) {
	    // Clears any earlier cache so the capture reflects the current state rather than a stale
	    // drawing.
	    view.destroyDrawingCache();
	    
	    view.buildDrawingCache(false);
	    Bitmap original = view.getDrawingCache();
	    Bitmap.Config config = original.getConfig();
	    if (config == null) {
	      config = Bitmap.Config.ARGB_8888;
	    }
	    // Copies the bitmap because the cache bitmap is released by the destroyDrawingCache call
	    // right after.
	    Bitmap copy = original.copy(config, false);
	    view.destroyDrawingCache();
	    
	    return this.drawGlBitmaps(copy);
	 }
   
   /** WebView snapshot */
	final Bitmap getBitmapOfWebView(WebView webView) {
		Picture picture = webView.capturePicture();
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(),
				picture.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		picture.draw(canvas);

		return bitmap;
	}
   
	private HandlerThread mScreenShotSaverThread = null;
	ScreenShotSaver mScreenShotSaver = null;
    /**
     * Starts the saver thread once and reuses it for later screenshots; the thread is not stopped
     * here.
     */
    private void initScreenShotSaver() {
    	if ( mScreenShotSaverThread == null || mScreenShotSaver == null) {
    		mScreenShotSaverThread = new HandlerThread("ScreenShotSaver");
    		mScreenShotSaverThread.start();
    		
    		mScreenShotSaver = new ScreenShotSaver(this, mScreenShotSaverThread);
    	}
    }
    
    
    private IBitmapCreatedListener mBitmapCreatedListener;
    public void setIBitmapCreatedListener(IBitmapCreatedListener listener){
    	mBitmapCreatedListener = listener;
    }
    
    /**
     * Runs on the caller's thread: the main thread when reached from ScreenshotRunnable, the
     * calling thread when no view was found.
     */
    final void raiseBitmapCreatedListener(Bitmap b){
    	if(mBitmapCreatedListener != null){
    		mBitmapCreatedListener.onBitmap(b);	
    	}
    }
    
    public DefaultScreenshotProvider() {
        super();
        mViewFetcher = new ViewHelper();
    }
    
    private View getScreenshotView() {        
        return mViewFetcher.getRecentDecorView( mViewFetcher.getWindowDecorViews() );
    }
    
    private boolean hasSurfaceViews(View view) {
        ArrayList surfaceViews = mViewFetcher.getCurrentViews(SurfaceView.class, view, false);
        return (surfaceViews != null && surfaceViews.size() > 0);
    }
    
    String mSavedFileName = null;
    
    private Handler mHandler = new Handler(Looper.getMainLooper());
        
    @Override
    public void setFolderPath(String folderPath) {
            
    }
    
    /**
     * Defaults to true and nothing here changes it, so ScreenshotRunnable always queues the bitmap
     * for saving.
     */
    boolean mNeedToSaveBitmap = true;
   
    @Override
    public void takeScreenshot(String name, final int quality )  {
        // Prepares GLRenderWrapper snapshots before capture; drawGlBitmaps later composites
        // whatever snapshots exist.
        GLRenderWrapper.initSnapshots();
    
        View view = getScreenshotView();
        
        if ( view == null ) {
            raiseBitmapCreatedListener(null);
            
            if ( mListener != null ) {
                mListener.onScreenshotSaved("");
            }
        }
        else {
            initScreenShotSaver();

            if ( hasSurfaceViews(view) ) {
                // Root path: screencap writes a temp PNG, which is decoded and re-encoded as a
                // quality-100 JPEG at fullPath. The quality argument is not used here, and only
                // mListener is notified; the bitmap listener is not.
                String fullPath = DefaultScreenshotProvider.dirPath() + name + ".jpg";
            
                    try { 
                        String p1 = DefaultScreenshotProvider.dirPath() + name +"temp.jpg";	                    

                        // capture via a root shell, since SurfaceView content is not in the drawing cache
                        Process p = Runtime.getRuntime().exec("su",null, null);
                        OutputStream stdin = p.getOutputStream();
                        // The path is wrapped in single quotes, and each embedded quote becomes
                        // '\'' so the shell reads it literally.
                        String cmd = "/system/bin/screencap -p "  + "'" + p1.replace("'", "'\\''") + "'";
                        stdin.write(cmd.getBytes("ASCII"));
                        stdin.flush();
                        stdin.close();

                            // Waits for the shell to finish so the temp file is complete before it
                            // is decoded.
                            p.waitFor();
                            Bitmap bmp = BitmapFactory.decodeFile(p1);
                        ByteArrayOutputStream s = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, s);
                        File file = new File(fullPath);
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(s.toByteArray());
                            fos.close();
                            if ( mListener != null ) {
                                mListener.onScreenshotSaved(fullPath);
                            }
                            new File(p1).delete();

                    } catch (Exception e) {
                        e.printStackTrace();

                        String s1 = "Sysabex requires root permissions to invoke this action.";
                            mHandler.post(new Runnable() { public void run() { // a toast needs the main thread's looper
                            Toast toast = Toast.makeText(view.getContext(),
                                            s1 , Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL
                                            | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();   
                            } });

                            // After any failure of the root path, the capture falls back to the
                            // drawing-cache path on the main thread.
                            ScreenshotRunnable runnable = new ScreenshotRunnable(this, view, name, quality);
                            mHandler.post(runnable);
                    }
            }
            else {
                ScreenshotRunnable runnable = new ScreenshotRunnable(this, view, name, quality);
                mHandler.post(runnable);
            }
        }
    }
         
    /**
     * Drops the top strip that the visible display frame excludes. For a 1080x1920 bitmap with
     * frame (0,63,1080,1920), the copy is 1080x1857 and source rows 63 to 1920 are drawn at row 0.
     * When top is 0, b is returned unchanged.
     */
    public Bitmap cutStatusBar(View decorView, Bitmap b){
		Rect statusbarRect = new Rect();
		decorView.getWindowVisibleDisplayFrame(statusbarRect);
		if(statusbarRect.top != 0){
			Bitmap copy = Bitmap.createBitmap(b.getWidth(), b.getHeight() - statusbarRect.top, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(copy);
			c.drawBitmap(b, 0, 0, null);
			c.drawBitmap(b, statusbarRect, new Rect(0, 0, statusbarRect.right, statusbarRect.bottom - statusbarRect.top), null);
			return copy;
		}
		return b;
	}
	
	private final Bitmap drawGlBitmaps( Bitmap originalBmp) {	    
	    // Draws the GL snapshots first and the view bitmap over them, so the GL content shows only
	    // where the view is transparent. On any exception, originalBmp is returned as it stands.
	    if ( originalBmp != null && GLRenderWrapper.hasSnapshots() ) {
            try {
                Bitmap b = Bitmap.createBitmap( originalBmp.getWidth(), originalBmp.getHeight(), Bitmap.Config.ARGB_8888 );
                Canvas bitmapCanvas = new Canvas(b);
                
                for (Snapshot ss : (List<Snapshot>) GLRenderWrapper.getSnapshots() ) {
                        bitmapCanvas.drawBitmap(ss.getBitmap(), ss.getRect().left, ss.getRect().top, null);
                }
                bitmapCanvas.drawBitmap(originalBmp, 0, 0, null);
                originalBmp.recycle();
                originalBmp = b;
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
	    
	    return originalBmp;
	}
	
  
	/**
	 * Callback that receives each captured bitmap, or null when no view is found; ScreenShotSaver
	 * recycles the bitmap after the call returns, so implementations must copy it during the call.
	 */
	public abstract interface IBitmapCreatedListener {
		public void onBitmap(Bitmap bitmap);
	}

	/**
	 * Handler bound to the saver HandlerThread's looper, so file writes run off the main thread,
	 * one message at a time.
	 */
	static class ScreenShotSaver extends Handler {

		final DefaultScreenshotProvider provider;
	
		public ScreenShotSaver(DefaultScreenshotProvider provider, HandlerThread screenShotThread) {
			super(screenShotThread.getLooper());
			this.provider = provider;
		}
	
		private void saveFile(String name, Bitmap bitmap, final int quality){
			try {
	            String fileName = this.provider.getFileName(name);
	            String dirPath = DefaultScreenshotProvider.dirPath();
	            File folder = new File(dirPath);
				// mkdir creates only the final directory level, and its result is ignored; a
				// missing parent makes the stream open fail into the catch.
				folder.mkdir();
	            File file = new File(folder, fileName);
	            // The path is recorded before writing; a failed compress still reports this path,
	            // and only an exception resets it to null.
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
	        	// The listener always receives the outcome: the path on success or after a failed
	        	// compress, null after an exception.
	        	if (this.provider.mListener != null) {
	        		this.provider.mListener.onScreenshotSaved( this.provider.mSavedFileName );
	        	}
	        }
		}
	
		@Override
		public void handleMessage(Message msg) {
			String name = msg.getData().getString("name");
			int quality = msg.arg1;
			Bitmap bitmap = (Bitmap) msg.obj;
		
			if(bitmap != null){
				saveFile(name, bitmap, quality);
				// Recycled here because this saver is the last holder of the bitmap; the listener
				// has already been called.
				bitmap.recycle();
			}else{
				Log.d("UT :: DefaultScreenshotProvider", "NULL BITMAP!!");
			}
		}
	
		public void saveBitmap(Bitmap bitmap, String name,
				final int quality) {
			// Packs quality into arg1, the bitmap into obj and the name into the data bundle;
			// handleMessage unpacks the same three fields.
			Message message = this.obtainMessage();
			message.arg1 = quality;
			message.obj = bitmap;
			Bundle bundle = message.getData();
			bundle.putString("name", name);
			this.sendMessage(message);
		}		
	};

	/**
	 * Posted to the main looper, because drawing-cache and WebView capture read view state; every
	 * exception is caught and ignored.
	 */
	static class ScreenshotRunnable implements Runnable {
		final DefaultScreenshotProvider provider;
	
		private String _name;
		private View _view;
		private int _quality;
		public ScreenshotRunnable(DefaultScreenshotProvider provider, View view, String name, int quality) {
			this.provider = provider;
			_view = view;
			_name = name;
			_quality = quality;
		}
	
		@Override
		public void run() {
			try {
			
				if ( _view != null ) {
					Bitmap bitmap;
			
					if ( _view instanceof WebView ) {
	                    bitmap = this.provider.getBitmapOfWebView((WebView)_view);
	                }
	                else {
						bitmap = this.provider.getBitmapOfView(_view);
	                }
				
					if(bitmap != null){
	                    // The listener runs before the save is queued, so it sees the bitmap
	                    // before the saver recycles it.
	                    this.provider.raiseBitmapCreatedListener(bitmap);
					
						if ( this.provider.mNeedToSaveBitmap ) {
							this.provider.mScreenShotSaver.saveBitmap(bitmap, _name, _quality);
	                    }
                                        
						// bitmap will be recycled in ScreenShotSaver thread
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Pairs a GL-rendered bitmap with the rectangle whose left and top give its position in
	 * drawGlBitmaps; destroy recycles the bitmap.
	 */
	public static class Snapshot {
		private Bitmap _bitmap;
		private Rect _rect;
	
		public Snapshot(Bitmap bitmap, Rect rect) {
			_bitmap = bitmap;
			_rect = rect;
		}
	
		public void destroy() {
			if (_bitmap != null)
				_bitmap.recycle();
		}

		public Bitmap getBitmap() {
			return _bitmap;
		}

		public Rect getRect() {
			return _rect;
		}
	}
  }
