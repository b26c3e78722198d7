package com.sysabex.sdk;

class ScreenSavedTask implements Runnable {

    final Sysabex owner;

    private final String path;

    ScreenSavedTask(Sysabex owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public void run() {
        owner.mConnection.screenSaved(path);
        owner.mIsScreenshotInProgress = false;
    }
}
