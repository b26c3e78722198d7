package com.sysabex.sdk.utility.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A GL-rendered bitmap and its screen rect. drawGlBitmaps draws it at the rect's top-left corner,
 * and destroy recycles the bitmap.
 */
public class DefaultScreenshotProvider$Snapshot {
	private Bitmap _bitmap;
	private Rect _rect;
	
	public DefaultScreenshotProvider$Snapshot(Bitmap bitmap, Rect rect) {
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
