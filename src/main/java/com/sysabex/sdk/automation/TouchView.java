/*
 * Full-screen overlay layout that marks a touch point with a small circle. init adds a 30x30 px
 * child whose top-left corner sits at (x, y), backed by the circle drawable, and keeps it as
 * mCircle.
 */
package com.sysabex.sdk.automation;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.sysabex.lib.R;

public class TouchView extends FrameLayout {

    public TouchView(Context context) {
        super(context);
    }

    public View getCircle() {
        return mCircle;
    }

    private View mCircle;

    /**
     * Each call adds another circle, and mCircle then points to the latest one.
     */
    public void init(float x, float y) {
        TouchView touchView = new TouchView(this.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(30, 30);
        touchView.setLayoutParams(params);
        touchView.setX(x);
        touchView.setY(y);
        touchView.setBackgroundResource(R.drawable.circle);

        this.addView(touchView);

        mCircle = touchView;
    }

}
