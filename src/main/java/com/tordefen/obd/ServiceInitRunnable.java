/*
 * When run, initializes the application's controller; the application must implement
 * ServerAppInterface, or the cast throws ClassCastException.
 */
package com.tordefen.obd;

import com.tordefen.obdserverlibrary.ServerAppInterface;

class ServiceInitRunnable implements Runnable {
    final MainActivity activity;

    ServiceInitRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        ((ServerAppInterface) activity.getApplication()).getController().initialize();
    }
}
