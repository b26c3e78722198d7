/*
 * For API level 11, reads view position with getX/getY, which include translation, applies
 * setRotation and returns MODE_MULTI_PROCESS. It inherits screen size, listener removal and
 * background setting.
 */
package com.sysabex.common.utils.api;

import android.content.Context;
import android.view.View;

public class ApiHelperHoneycomb extends ApiHelperGingerbreadMr1 {

    @Override
    public int getContextWordReadableMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    @Override
    public float getViewX(View view) {
        return view.getX();
    }

    @Override
    public float getViewY(View view) {
       return view.getY();
    }

    @Override
    public void setRotation(View view, float rotation) {
        view.setRotation(rotation);
    }

}
