package com.sysabex.sdk.utility;

import com.sysabex.sdk.utility.screenshot.DefaultScreenshotProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of the app's GL surfaces that a screenshot draws under its views. Each screenshot
 * starts with none.
 */
public final class GLRenderWrapper {

    /**
     * Guarded by the class lock, since every access below is static synchronized.
     */
    private static final List<DefaultScreenshotProvider.Snapshot> snapshots = new ArrayList<>();

    private GLRenderWrapper() {
    }

    /** Drops the frames of the last screenshot. */
    public static synchronized void initSnapshots() {
        // Each frame is destroyed before the list is emptied, so none is dropped undestroyed.
        for (DefaultScreenshotProvider.Snapshot snapshot : snapshots) {
            snapshot.destroy();
        }
        snapshots.clear();
    }

    public static synchronized boolean hasSnapshots() {
        return !snapshots.isEmpty();
    }

    public static synchronized List<DefaultScreenshotProvider.Snapshot> getSnapshots() {
        // A copy, so a caller can iterate while another thread resets the list.
        return new ArrayList<>(snapshots);
    }
}
