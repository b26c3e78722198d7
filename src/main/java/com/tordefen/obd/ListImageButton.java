package com.tordefen.obd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button in a list row that takes its own clicks and does not show the row as pressed.
 */
public class ListImageButton extends ImageButton {

    public ListImageButton(Context context) {
        super(context);
    }

    public ListImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Pressing the row passes the press on to its children, and this drops it then. A release
        // always goes through, so the button never stays pressed.
        if (pressed && getParent() instanceof android.view.View && ((android.view.View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
