package com.sysabex.sdk.utility.screenshot;

/**
 * Told where a screenshot was saved: "" when no view was found, null when saving failed.
 */
public interface IScreenshotListener {
    /**
     * Check for both null and "" before using path as a file.
     */
    void onScreenshotSaved(String path);
}
