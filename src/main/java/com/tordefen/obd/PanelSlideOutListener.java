/*
 * Like PanelSlideEndListener, except that the SOS button's bottom margin drops to 0 when the
 * animation ends, and sosActive is cleared.
 */
package com.tordefen.obd;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

class PanelSlideOutListener implements Animation.AnimationListener {
	final MainFragment fragment;

	PanelSlideOutListener(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.fragment.sosButton
				.getLayoutParams();
		params.bottomMargin = 0;
		this.fragment.sosButton.setLayoutParams(params);
		this.fragment.sosActive = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
