/*
 * Gives one process-wide IApiHelper that picks an implementation from Build.VERSION.SDK_INT and
 * forwards every interface call to it unchanged. getInstance is the only way to get one, because
 * the constructor is private. It creates the instance lazily with double-checked locking. The
 * chosen helper stays in _current for the life of the process, so the API level is read once and
 * no method checks it again.
 */
package com.sysabex.common.utils.api;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class ApiHelper implements IApiHelper {

    /**
     * Set once in the constructor and never reassigned; each forwarding method below reads it
     * without locking.
     */
    private IApiHelper _current;

    private ApiHelper() {
        _current = getHelper();
    }

    private IApiHelper getHelper() {
        IApiHelper helper;
        // Levels 9 to 19 each map to one class. For example, SDK_INT 16 yields ApiHelperJellyBean,
        // and the methods it overrides or inherits decide what callers get.
        switch (Build.VERSION.SDK_INT) {
            case 9:
                helper = new ApiHelperGingerbread();
                break;
            case 10:
                helper = new ApiHelperGingerbreadMr1();
                break;
            case 11:
                helper = new ApiHelperHoneycomb();
                break;
            case 12:
                helper = new ApiHelperHoneycombM1();
                break;
            case 13:
                helper = new ApiHelperHoneycombM2();
                break;
            case 14:
                helper = new ApiHelperIceCreamSandwich();
                break;
            case 15:
                helper = new ApiHelperIceCreamSandwichM1();
                break;
            case 16:
                helper = new ApiHelperJellyBean();
                break;
            case 17:
                helper = new ApiHelperJellyBeanM1();
                break;
            case 18:
                helper = new ApiHelperJellyBeanM2();
                break;
            case 19:
                helper = new ApiHelperKitKat();
                break;
            // A level above 19 gets ApiHelperKitKat, the newest; one below 9 gets ApiHelperFroyo.
            default:
                helper = Build.VERSION.SDK_INT > 19 ? new ApiHelperKitKat() : new ApiHelperFroyo();
                break;

        }

        return helper;
    }

    /**
     * volatile lets a thread that skips the lock see a fully built instance rather than a
     * half-constructed one.
     */
    private static volatile ApiHelper _instance;

    public static ApiHelper getInstance() {
        if (_instance == null) {
            synchronized (ApiHelper.class) {
                // Checked again under the lock because another thread may have created the
                // instance after the first check.
                if (_instance == null)
                    _instance = new ApiHelper();
            }
        }

        return _instance;
    }

    public int getContextWordReadableMode() {
        return _current.getContextWordReadableMode();
    }

    public Point getScreenSize(Context context) {
        return _current.getScreenSize(context);
    }

    @Override
    public float getViewX(View view) {
        return _current.getViewX(view);
    }

    @Override
    public float getViewY(View view) {
        return _current.getViewY(view);
    }

    @Override
    public void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        _current.removeOnGlobalLayoutListener(view, listener);
    }

    @Override
    public void setBackgroundDrawable(View view, Drawable drawable) {
        _current.setBackgroundDrawable(view, drawable);
    }

    @Override
    public void setRotation(View view, float rotation) {
        _current.setRotation(view, rotation);
    }

}
