/*
 * Sets the fragment's SOS panel to GONE when the animation it listens to ends; start and repeat do
 * nothing.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.animation.Animation;

class HideOnEndListener implements Animation.AnimationListener {
	final MainFragment fragment;

	HideOnEndListener(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.fragment.sosPanel.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
