/*
 * One scripted step, either a touch at dp coordinates or a key press. The four-argument
 * constructor sets UseUp to true.
 */
package com.sysabex.sdk.automation;

public class TestAction {

    public static final int TOUCH_EVENT = 1;
    public static final int KEY_EVENT = 2;

    public int EVENT_TYPE;

    public float X;
    public float Y;
    /**
     * Read only for KEY_EVENT, while X and Y are read only for TOUCH_EVENT.
     */
    public int KeyKode;
    public boolean UseUp;

    public TestAction(int type, float x, float y, int keyCode) {
        this(type, x, y, keyCode, true);
    }

    public TestAction(int type, float x, float y, int keyCode, boolean useUp) {
        EVENT_TYPE = type;

        X = x;
        Y = y;

        KeyKode = keyCode;

        UseUp = useUp;
    }
}
