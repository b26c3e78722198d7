/*
 * Bundles the stroke and text settings of one drawn style with a min and max value, and builds
 * matching Paint objects lazily. Each getter builds its paint from the fields as they stand on the
 * first call and returns that cached paint afterwards. Later field changes show only after the
 * public paint field is reset to null.
 */
package com.tordefen.obd;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class PaintStyle {
	public int color;
	public int strokeWidth;
	
	public float maxValue;
	public float minValue;
	
	public int textSize;
	
	public int textColor;
	
	public String label;
	
	public PaintStyle() {
		// The default range is 0 to 10000; the other fields keep Java defaults, such as 0 colours
		// and a null label.
		maxValue = 10000;
		minValue = 0;
	}
	public PaintStyle(int color, int strokeWidth, float maxValue, float minValue, int textSize, int textColor, String label) {
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.textSize = textSize;
		this.textColor = textColor;
		this.label = label;
	}
	
	public Paint strokePaint;
	public Paint getStrokePaint() {
		if(strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(color);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setStyle(Paint.Style.STROKE);
		}
		return strokePaint;
	}
	
	public Paint textPaint;
	public Paint getTextPaint() {
		if(textPaint == null) {
			textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			textPaint.setAntiAlias(true);
			textPaint.setColor(textColor);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return textPaint;
	}
}
