/*
 * Baseline implementation for API levels below 9, built only on calls that older platforms offer.
 * Gingerbread and the classes chained below it inherit from it and override only what differs.
 */
package com.sysabex.common.utils.api;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

public class ApiHelperFroyo implements IApiHelper {

    @Override
    public int getContextWordReadableMode() {
        return Context.MODE_WORLD_READABLE;
    }

    @Override
    public Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Despite its name, the Point holds only the size: x is the display width and y its
        // height.
        Point orientationAndSize = new Point();
        orientationAndSize.x = display.getWidth();
        orientationAndSize.y = display.getHeight();
        return orientationAndSize;
    }

    @Override
    public float getViewX(View view) {
        // getLeft is the integer layout edge relative to the parent and ignores translation;
        // ApiHelperHoneycomb uses getX, which adds it.
        return view.getLeft();
    }

    @Override
    public float getViewY(View view) {
        return view.getTop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    /**
     * Empty, so rotation has no effect at these levels; ApiHelperHoneycomb makes the real call.
     */
    @Override
    public void setRotation(View view, float rotation) {
    }

}
