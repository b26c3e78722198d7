package com.sysabex.sdk.utility.screenshot;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

/**
 * Runs on the main looper. A WebView is captured through its Picture; any other view through its
 * drawing cache.
 */
class DefaultScreenshotProvider$ScreenshotRunnable implements Runnable {
	final DefaultScreenshotProvider provider;
	
	private String _name;
	private View _view;
	private int _quality;
	public DefaultScreenshotProvider$ScreenshotRunnable(DefaultScreenshotProvider provider, View view, String name, int quality) {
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
                    // The listener runs synchronously before the save is queued. The saver later
                    // recycles this same bitmap, so a listener must not keep it.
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
