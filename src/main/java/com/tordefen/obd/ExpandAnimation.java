/*
 * Animation that grows a view's layout height linearly from zero to a target height, laying out
 * the view again each frame.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ExpandAnimation extends Animation {
	private final View view;
	private final int targetHeight;
	final TripListAdapter adapter;

	ExpandAnimation(TripListAdapter adapter, View v, int targetHeight) {
		this.adapter=adapter;
		this.view=v;
		this.targetHeight=targetHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The final frame uses the exact target so truncation cannot leave it short; e.g. target
		// 400 at time 0.5 gives 200.
		view.getLayoutParams().height=interpolatedTime==1
				?targetHeight
				:(int)(targetHeight*interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
