/*
 * Replaces listener removal and background setting with their newer calls. Because JellyBeanM1,
 * JellyBeanM2 and KitKat add nothing, levels 16 and up all use them.
 */
package com.sysabex.common.utils.api;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

public class ApiHelperJellyBean extends ApiHelperIceCreamSandwichM1 {

    @Override
    public void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    @Override
    public void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

}
