/*
 * Makes the login panel invisible when its fade-out ends; without this the panel would show again
 * once the animation finishes. Start and repeat events need no handling.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.animation.Animation;

class LoginPanelAnimationListener implements Animation.AnimationListener {
    final StartupFragment startupFragment;

    LoginPanelAnimationListener(StartupFragment startupfragment) {
        startupFragment = startupfragment;
    }

    public void onAnimationEnd(Animation animation) {
        startupFragment.loginPanel.setVisibility(View.INVISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
