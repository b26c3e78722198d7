/*
 * Paints a flat button background that changes colour with the view state. The constructor stores
 * both colours and registers two inner drawables with StateListDrawable. The normal one fills with
 * the enabled colour and, after setBottomBorder, also strokes a line along the bottom edge; the
 * pressed one fills with the pressed colour.
 */
package com.sysabex.sdk.utility;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonDrawable extends StateListDrawable {

	/**
	 * Stays null until setBottomBorder is called, and while null no border is drawn.
	 */
	Integer _bottomBorder = null;

	int _enabledColor;
	int _pressedColor;

	private Drawable _normalState = new Drawable() {

		@Override
		public void draw(Canvas canvas) {

			canvas.drawColor(_enabledColor);

			Rect rect = getBounds();

			Point p1 = new Point(rect.right, rect.bottom);
			// Both points lie on rect.bottom, so the path is a horizontal line from x 0 to the
			// right edge.
			Point p2 = new Point(0, rect.bottom);

			if (_bottomBorder != null) {

				Path path = new Path();
				path.moveTo(p2.x, p2.y);

				path.lineTo(p1.x, p1.y);
				path.close();

				Paint paint = new Paint();
				paint.setColor(_bottomBorder);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);

				canvas.drawPath(path, paint);
			}
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public int getOpacity() {
			return 255;
		}
	};

	private Drawable _pressedState = new Drawable() {

		@Override
		public void draw(Canvas canvas) {
			canvas.drawColor(_pressedColor);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public int getOpacity() {
			return 255;
		}
	};

	public ButtonDrawable(int enabledColor, int pressedColor) {
		this._enabledColor = enabledColor;
		this._pressedColor = pressedColor;
		// A negative attribute means "not in that state", so enabled and not pressed picks the
		// normal drawable.
		addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, _normalState);
		addState(new int[] { android.R.attr.state_pressed }, _pressedState);
	}

	public void setBottomBorder(int color) {
		_bottomBorder = color;
	}
}
