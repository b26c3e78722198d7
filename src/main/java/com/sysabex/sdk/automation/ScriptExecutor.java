/*
 * Runs an IScript on the main thread, one step every 1100 ms, with each posted runnable doing a
 * step and then scheduling the next while hasNextStep holds. A script with no steps posts nothing.
 */
package com.sysabex.sdk.automation;

import android.os.Handler;
import android.os.Looper;

public class ScriptExecutor {
    private Handler mHandler = new Handler(Looper.getMainLooper());

    IScript mScript;

    final void execute() {
        if (!mScript.hasNextStep()) {
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScript.doStep();

                execute();
            }
        }, 1100);
    }

    public void execute(IScript script) {
        mScript = script;

        execute();
    }
}
