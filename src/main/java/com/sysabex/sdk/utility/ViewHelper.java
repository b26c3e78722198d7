package com.sysabex.sdk.utility;

import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the windows of the app and the views in them.
 */
public class ViewHelper {

    public ViewHelper() {
    }

    /** The root views of the app's windows, oldest first. */
    public View[] getWindowDecorViews() {
        // WindowInspector exists from API level 29 on.
        List<View> views = WindowInspector.getGlobalWindowViews();
        return views.toArray(new View[0]);
    }

    /** The shown root view with the window focus, or else the newest shown one; null if none. */
    public View getRecentDecorView(View[] views) {
        // Each later shown view replaces the earlier one, so the last shown one in the array wins
        // when none has focus.
        View recent = null;
        // A null array and null entries are skipped.
        for (View view : views == null ? new View[0] : views) {
            if (view != null && view.isShown()) {
                if (view.hasWindowFocus()) {
                    return view;
                }
                recent = view;
            }
        }
        return recent;
    }

    /** The views of the given class under parent; with includeSubclasses false, of exactly that class. */
    public <T extends View> ArrayList<T> getCurrentViews(Class<T> type, View parent, boolean includeSubclasses) {
        ArrayList<T> found = new ArrayList<>();
        collect(type, parent, includeSubclasses, found);
        return found;
    }

    private static <T extends View> void collect(Class<T> type, View view, boolean includeSubclasses, ArrayList<T> found) {
        if (view == null) {
            return;
        }
        // With includeSubclasses false the class must match exactly, so a subclass of type is left
        // out.
        if (includeSubclasses ? type.isInstance(view) : view.getClass() == type) {
            found.add(type.cast(view));
        }
        // Depth first: a parent comes before its children, and children come in index order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(type, ((ViewGroup) view).getChildAt(i), includeSubclasses, found);
            }
        }
    }
}
