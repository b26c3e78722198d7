package com.sysabex.sdk.utility.screenshot;

import android.graphics.Bitmap;

/**
 * Receives each captured bitmap before it is saved. The bitmap is null when no view was found.
 */
public abstract interface DefaultScreenshotProvider$IBitmapCreatedListener {
	public void onBitmap(Bitmap bitmap);
}
