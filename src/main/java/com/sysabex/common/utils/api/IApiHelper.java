/*
 * Lists the version-dependent operations that ApiHelper forwards to the implementation picked for
 * the running API level. Positions come back as float even where an implementation reads integer
 * layout edges.
 */
package com.sysabex.common.utils.api;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

public interface IApiHelper {
    public int getContextWordReadableMode();
    public Point getScreenSize(Context context);
    public float getViewX(View view);
    public float getViewY(View view);

    public void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener);

    public void setBackgroundDrawable(View view, Drawable drawable);
    public void setRotation(View view, float rotation);

}
