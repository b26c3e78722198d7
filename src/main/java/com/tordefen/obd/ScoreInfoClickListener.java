/*
 * When clicked, shows an info dialog on the behaviour fragment with the score explanation text,
 * passing code 0 and no extra bundle.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class ScoreInfoClickListener implements OnClickListener {
	final BehaviourFragment fragment;
	
	ScoreInfoClickListener(BehaviourFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		fragment.showMessageDialog(fragment.getString(R.string.info), fragment.getString(R.string.score_info), 0, null);
	}

}
