/*
 * Wraps an activity's previous Window.Callback and forwards every call to it, logging and
 * reporting user actions along the way. Each touch goes first to a gesture detector, then to the
 * previous callback. Only after that is an ACTION_DOWN resolved to the touchable view under the
 * finger, or to a bare tap, and reported through an action reader. Back-key presses are reported
 * as a "back" action, the first scroll of each gesture is logged, and focus changes are logged.
 * Return values from the previous callback pass through untouched.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.sysabex.common.utils.DeviceState;
import com.sysabex.sdk.actions.ActivityActionReader;
import com.sysabex.sdk.actions.TapActionReader;
import com.sysabex.sdk.actions.UTViewFactory;
import com.sysabex.sdk.actions.ViewActionReader;

import java.util.ArrayList;

class UTCallBack implements Window.Callback {
    private static final String TAG = "SYSABEX";
    private Activity mActivity;
    /**
     * Receives every call after this wrapper's own work, and all return values come from it; if it
     * is null, every dispatch throws.
     */
    private Window.Callback mOldCallback;
    /**
     * The decor view is read once in the constructor; its touchables are searched on every
     * ACTION_DOWN.
     */
    private View mDecoreView;

    private GestureDetector mGestureDetector;

    /**
     * Lets only the first onScroll of a gesture log. onScroll clears it, and dispatchTouchEvent
     * sets it again on ACTION_UP.
     */
    boolean mCanSendSclollActivity = true;

    GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mCanSendSclollActivity) {
                mCanSendSclollActivity = false;
                Log.i(TAG, "onScroll::MotionEvent::X1:" + e1.getX() + "::Y1:" + e1.getY());
                Log.i(TAG, "onScroll::MotionEvent::X2:" + e2.getX() + "::Y2:" + e2.getY());
            }
            // Returning false marks the scroll as unconsumed; dispatchTouchEvent ignores the
            // detector's result either way.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

    };

    public UTCallBack(Activity activity, Window.Callback oldCallback) {
        this.mOldCallback = oldCallback;
        this.mActivity = activity;
        mDecoreView = this.mActivity.getWindow().getDecorView();
        mGestureDetector = new GestureDetector(activity, mSimpleOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mSimpleOnGestureListener);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mOldCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN counts, so a press and its release are logged once. Auto-repeats of a
        // held key also arrive as ACTION_DOWN and are logged each time.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "Key pressed with code - "+event.getKeyCode());
            // Back is reported before the previous callback sees the key, so it is recorded even
            // if the activity closes in response.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                trackBackActivity(mActivity);
        }
        return mOldCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mOldCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mOldCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees the event before the app's views, so scroll logging does not depend on
        // whether a view consumes the touch.
        mGestureDetector.onTouchEvent(event);
        boolean res = mOldCallback.dispatchTouchEvent(event);

        // Runs after forwarding, so the views handle the touch first and reporting cannot change
        // res.
        processEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP)
            mCanSendSclollActivity = true;

        return res;
    }

    private void processEvent(InputEvent event) {
        if (event instanceof MotionEvent)
            processMotionEvent((MotionEvent) event);
    }

    private void processMotionEvent(MotionEvent event) {
        // Unmasked getAction equals ACTION_DOWN only for the first finger; later fingers arrive as
        // ACTION_POINTER_DOWN and are not reported.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touchables come in view-tree order, so when views overlap, the earliest match wins.
            ArrayList<View> list = mDecoreView.getTouchables();
            View v = null;
            MotionEvent downEvent = event;

            int x = (int) downEvent.getX();
            int y = (int) downEvent.getY();

            Rect r = new Rect();

            // first touchable view whose visible area contains the touch point
            for (View iv : list) {
                // Views whose filterTouchesWhenObscured setting rejects this event are skipped.
                if (iv.onFilterTouchEventForSecurity(downEvent)) {
                    iv.getGlobalVisibleRect(r);
                    if (r.contains(x, y)) {
                        v = iv;
                        break;
                    }
                }
            }

            // With no touchable under the point, a "tap" is reported at the same integer point
            // along with the value of DeviceState.getOrientation.
            if (v == null) {
                TapActionReader reader = new TapActionReader(DeviceState.getOrientation(mActivity),
                        new android.graphics.Point((int) downEvent.getX(), (int) downEvent.getY()));
                reader.setParent(mActivity);
                reader.performAction("tap");
            } else {
                try {
                    // index of the view among preceding touchables of the same class
                    int pos = 0;

                    for (View iv : list) {
                        if (iv.equals(v)) {
                            break;
                        }
                        // Views are matched by simple class name, so same-named classes from
                        // different packages count together. Example: with touchables [Button,
                        // TextView, Button] and v the second Button, pos is 1.
                        if (iv.getClass().getSimpleName().equals(v.getClass().getSimpleName()))
                            pos++;
                    }

                    // When the factory returns null, nothing is reported for this touch.
                    ViewActionReader vah = UTViewFactory.getViewReader(v);
                    if (vah != null) {
                        vah.setParent(mActivity);
                        vah.setItemNumber(pos);
                        vah.performAction("touch");
                    }
                } catch (Exception ex) {
                    // Reporting failures are printed and swallowed, so the touch dispatch that
                    // already happened is unaffected.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        this.mOldCallback.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        this.mOldCallback.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        this.mOldCallback.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        this.mOldCallback.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return mOldCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return mOldCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mOldCallback.dispatchTrackballEvent(event);
    }

    @Override
    public void onDetachedFromWindow() {
        mOldCallback.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return mOldCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return mOldCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mOldCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        return mOldCallback.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return mOldCallback.onSearchRequested();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        mOldCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mOldCallback.onWindowFocusChanged(hasFocus);
        Log.i(TAG, mActivity.getLocalClassName()+" "+(hasFocus?"gain a focus":"lost a focus"));
    }

    @Override
    public ActionMode onWindowStartingActionMode(
            android.view.ActionMode.Callback callback) {
        return mOldCallback.onWindowStartingActionMode(callback);
    }

    /**
     * This overload and onSearchRequested(SearchEvent) exist in Window.Callback only from API
     * level 23; they are forwarded like the rest.
     */
    @Override
    public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
        return mOldCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
        return mOldCallback.onSearchRequested(searchEvent);
    }

    /**
     * Reports a "back" action with the value of DeviceState.getOrientation. Any exception is
     * printed, so the key still reaches the previous callback.
     */
    private void trackBackActivity(Activity a) {
        try {
            ActivityActionReader activityReader = new ActivityActionReader(
                    DeviceState.getOrientation(a));
            activityReader.setParent(a);
            activityReader.performAction("back");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
