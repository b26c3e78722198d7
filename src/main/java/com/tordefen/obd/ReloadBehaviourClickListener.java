/*
 * Binds a click to a reload of the BehaviourFragment given at construction; what the true argument
 * selects is decided inside BehaviourFragment.loadData.
 */
package com.tordefen.obd;

import android.view.View;

/**
 * Passes clicks to BehaviourFragment.loadData with true.
 */
class ReloadBehaviourClickListener implements View.OnClickListener {
	final BehaviourFragment parent;

	ReloadBehaviourClickListener(BehaviourFragment behaviourFragment) {
		parent = behaviourFragment;
	}

	@Override
	public void onClick(View v) {
		parent.loadData(true);
	}
}
