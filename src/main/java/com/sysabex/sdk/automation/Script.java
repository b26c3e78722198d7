/*
 * Replays a list of TestAction steps against the app's most recent window decor view, one action
 * per doStep call. Key actions dispatch a single key-down. Touch actions convert dp coordinates to
 * pixels, dispatch a down event and show a circle overlay at that spot. After 300 ms they
 * optionally dispatch the up event and remove the overlay. mCounter is the shared cursor, so
 * hasNextStep must be true before each doStep.
 */
package com.sysabex.sdk.automation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sysabex.sdk.utility.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class Script implements IScript {

    private final ViewHelper mViewFetcher = new ViewHelper();

    /**
     * Must hold only TestAction objects, since doStep casts each element.
     */
    private List mActions = new ArrayList();

    /**
     * Index of the next action; it is advanced before dispatch, so a step is never retried.
     */
    private int mCounter;

    private Context mContext;

    public Script(List actions, Context context) {
        mActions = actions;
        mContext = context;
    }

    private void executeKeyTouch(TestAction action) {
        // Only ACTION_DOWN is sent; no matching key-up follows.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, action.KeyKode);
        getView().dispatchKeyEvent(keyEvent);
    }

    private void executeTouch(final TestAction action) {
        final View view = getView();

        long downtime = SystemClock.uptimeMillis();
        long eventtime = SystemClock.uptimeMillis() + 100;

        Resources r = mContext.getResources();
        // dp to px is the value times display density, e.g. X = 50 at density 2.0 gives 100 px.
        final float x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, action.X, r.getDisplayMetrics());
        final float y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, action.Y, r.getDisplayMetrics());

        // 1st step
        MotionEvent motionEvent = MotionEvent.obtain(downtime, eventtime,
                MotionEvent.ACTION_DOWN, x, y, 0);

        // Events go straight to the decor view, so the overlay added below never intercepts them.
        view.dispatchTouchEvent(motionEvent);

        final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        final TouchView touchView = new TouchView(mContext);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;

        // The circle is placed in screen coordinates, so y is shifted up by the fixed title-bar
        // estimate, e.g. y = 200 px at a density outside the listed cases gives 140.
        touchView.init(x, y - getTitleBar());

        wm.addView(touchView, params);

        // new Handler() binds to the calling thread's looper, which is the main looper under
        // ScriptExecutor; the 300 ms delay is how long the press is held and the circle shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // With UseUp false the press is left down and only the overlay is removed.
                if (action.UseUp) {
                    MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, x, y, 0);

                    view.dispatchTouchEvent(motionEvent);
                }

                // Swallowing the error keeps a failed removal from throwing out of the posted
                // runnable.
                try {
                    wm.removeViewImmediate(touchView);
                } catch (Exception e) {
                    // ignore removal failure
                }
            }
        }, 300);

    }

    /**
     * Returns a fixed pixel offset per density bucket: 24 for low, 32 for medium, 48 for high, and
     * 60 for any other value.
     */
    private int getTitleBar() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return 24;
            case DisplayMetrics.DENSITY_HIGH:
                return 48;
            case DisplayMetrics.DENSITY_MEDIUM:
                return 32;
            default:
                return 60;
        }

    }

    private View getView() {
        View[] views = mViewFetcher.getWindowDecorViews();

        return mViewFetcher.getRecentDecorView(views);
    }

    @Override
    public void doStep() {
        // The post-increment reads the current action and moves the cursor at once; calling this
        // when hasNextStep is false throws from List.get, and unknown event types are consumed
        // with no effect.
        TestAction action = (TestAction) mActions.get(mCounter++);

        switch (action.EVENT_TYPE) {
            case TestAction.KEY_EVENT:
                executeKeyTouch(action);
                break;
            case TestAction.TOUCH_EVENT:
                executeTouch(action);
                break;
        }
    }

    @Override
    public boolean hasNextStep() {
        return mCounter < mActions.size();
    }
}
