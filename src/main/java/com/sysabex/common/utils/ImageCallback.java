/*
 * Package-private callback that receives a BitmapDrawable result through its single method.
 */
package com.sysabex.common.utils;

import android.graphics.drawable.BitmapDrawable;

interface ImageCallback 
{
	public void onImageDownloadCompleted(BitmapDrawable result);
}
