package com.sysabex.sdk.utility.screenshot;

/**
 * Takes the screenshots; an app may plug in its own.
 */
public interface IScreenshotProvider {
    /**
     * Receives the outcome of each later takeScreenshot.
     */
    void setListener(IScreenshotListener listener);

    void setFolderPath(String folderPath);

    /** quality is the JPEG quality, 0 to 100. */
    void takeScreenshot(String name, int quality);
}
