/*
 * Click handler on BehaviourFragment that shows an info dialog with the polar_info text from the
 * fragment's own strings.
 */
package com.tordefen.obd;

import android.view.View;

class PolarInfoClickListener
        implements View.OnClickListener {
    final BehaviourFragment fragment;

    PolarInfoClickListener(BehaviourFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showMessageDialog(fragment.getString(R.string.info), fragment.getString(R.string.polar_info), 0, null);
    }
}
