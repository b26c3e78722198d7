/*
 * Passes each message to a BaseDialogFragment held only weakly, so a pending message does not keep
 * the fragment alive; messages that arrive after it is collected are dropped.
 */
package com.tordefen.obd.util;

import android.os.Handler;
import android.os.Message;

import com.tordefen.obd.BaseDialogFragment;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    /**
     * setTarget must be called before the first message, because handleMessage reads this field
     * without a null check.
     */
    private WeakReference target;

    public void setTarget(BaseDialogFragment fragment) {
        target =new WeakReference(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        BaseDialogFragment fragment= (BaseDialogFragment) target.get();
        if (fragment !=null) fragment.handleMessage(msg);
    }
}
