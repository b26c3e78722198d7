package com.sysabex.sdk.utility.screenshot;

/**
 * A provider that tells its listener about each screenshot.
 */
public abstract class ScreenshotProvider implements IScreenshotProvider {

    /**
     * Null until setListener is called, so subclasses must check it before telling it.
     */
    protected IScreenshotListener mListener;

    public ScreenshotProvider() {
    }

    @Override
    public void setListener(IScreenshotListener listener) {
        // A later call replaces the earlier listener.
        mListener = listener;
    }
}
