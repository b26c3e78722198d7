/*
 * When its animation ends, raises the SOS button to a 112 dp bottom margin and clears sosActive.
 * The button's layout params must be RelativeLayout params, or the cast fails.
 */
package com.tordefen.obd;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.tordefen.obd.util.AppUtils;

class PanelSlideEndListener implements Animation.AnimationListener {
	final MainFragment fragment;

	PanelSlideEndListener(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.fragment.sosButton
				.getLayoutParams();
		params.bottomMargin = AppUtils.dpToPx(112);
		this.fragment.sosButton.setLayoutParams(params);
		this.fragment.sosActive = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
