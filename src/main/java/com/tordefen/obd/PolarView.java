package com.tordefen.obd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Concentric arcs, one for each bar from the outside in: the bar's share of its full length
 * (minValue of maxValue) in its stroke paint, with its label on a block of the bar's colour that
 * ends where the arc starts.
 */
public class PolarView extends View {

    private PaintStyle[] bars = new PaintStyle[0];
    private final RectF bounds = new RectF();
    private final Paint labelBackground = new Paint();

    public PolarView(Context context) {
        this(context, null);
    }

    public PolarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PolarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBars(PaintStyle[] bars) {
        this.bars = bars;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelWidth = 0;
        for (PaintStyle bar : bars) {
            if (bar.label != null) {
                // Room for the widest label plus one stroke width of padding.
                labelWidth = Math.max(labelWidth, bar.getTextPaint().measureText(bar.label) + bar.strokeWidth);
            }
        }
        // The arcs stand at the right; the labels fill the free quarter at the top left.
        float radius = Math.min(Math.min(getWidth(), getHeight()) / 2f, getWidth() - labelWidth);
        // The circle touches the right edge. In a 400 by 300 view with labels 150 wide, the radius
        // is 150 and the centre is at x 250.
        float cx = getWidth() - radius;
        float cy = getHeight() / 2f;
        for (PaintStyle bar : bars) {
            // Each bar takes one stroke width of radius, half before its arc and half after; bars
            // that no longer fit are not drawn.
            radius -= bar.strokeWidth / 2f;
            if (radius <= 0) {
                break;
            }
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // A maxValue of 0 or less draws no arc.
            float share = bar.maxValue <= 0 ? 0 : Math.min(1, bar.minValue / bar.maxValue);
            canvas.drawArc(bounds, -90, 360 * share, false, bar.getStrokePaint());
            if (bar.label != null) {
                float width = bar.getTextPaint().measureText(bar.label);
                labelBackground.setColor(bar.color);
                // The block is one stroke high, centred on the arc's top, and it ends at cx, where
                // the arc starts.
                canvas.drawRect(cx - width - bar.strokeWidth, cy - radius - bar.strokeWidth / 2f, cx, cy - radius + bar.strokeWidth / 2f, labelBackground);
                // Moving the baseline a third of the text size below the arc's line puts the text
                // near the middle of the block.
                canvas.drawText(bar.label, cx - width - bar.strokeWidth / 2f, cy - radius + bar.textSize / 3f, bar.getTextPaint());
            }
            radius -= bar.strokeWidth / 2f;
        }
    }
}
