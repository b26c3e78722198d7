package com.tordefen.obd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring gauge: a grey ring with an arc of the line colour over current/max of it. A new value is
 * reached in steps, one each frame; the immediate variant jumps to it.
 */
public class CircleView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /** A speed gauge needs no maximum of its own: 240 km/h. */
    private int maxValue = 240;
    private int currentValue;
    private float shownValue;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.RED);
        setLineWidth(20);
    }

    public void setLineColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setLineWidth(int width) {
        ringPaint.setStrokeWidth(width);
        arcPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setCurrentValue(int value) {
        currentValue = value;
        invalidate();
    }

    public void setCurrentValueImmediate(int value) {
        currentValue = value;
        shownValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke lies outside the path, so the ring is inset by it to stay inside the
        // view.
        float inset = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawOval(bounds, ringPaint);
        // Each frame closes an eighth of the gap, at least 1, and never passes the target. From 0
        // to 80 it shows 10, then 18.75, then 26.4, until it lands on 80.
        if (shownValue != currentValue) {
            float step = Math.max(1, Math.abs(currentValue - shownValue) / 8);
            shownValue = shownValue < currentValue ? Math.min(currentValue, shownValue + step) : Math.max(currentValue, shownValue - step);
            // Keeps drawing each frame until the shown value reaches the current one.
            postInvalidateOnAnimation();
        }
        // A maximum of 0 or less draws no arc. Values below 0 or above the maximum give an empty
        // or a full ring.
        float share = maxValue <= 0 ? 0 : Math.min(1, Math.max(0, shownValue / maxValue));
        // -90 starts the arc at the top, and it runs clockwise.
        canvas.drawArc(bounds, -90, 360 * share, false, arcPaint);
    }
}
