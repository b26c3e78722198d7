/*
 * Animation that shrinks a view's layout height linearly from its starting height to zero and
 * hides it on the last frame.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class CollapseAnimation extends Animation {
	private final View view;
	private final int startHeight;
	final TripListAdapter adapter;

	CollapseAnimation(TripListAdapter adapter,View v, int startHeight) {
		this.adapter=adapter;
		this.view=v;
		this.startHeight=startHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// On the final frame the view is set GONE rather than given height zero; e.g. start 400 at
		// time 0.25 gives 400-100=300.
		if (interpolatedTime==1) {
			view.setVisibility(View.GONE);
		} else {
			view.getLayoutParams().height=startHeight
					-(int)(startHeight*interpolatedTime);
			view.requestLayout();
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
