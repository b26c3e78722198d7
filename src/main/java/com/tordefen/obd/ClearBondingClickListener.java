/*
 * Asks for confirmation before clearing the bond table. OK returns request code 999, which leads
 * the fragment to startRefresh, and that clears the table off the UI thread and then reloads.
 */
package com.tordefen.obd;

import android.view.View;

class ClearBondingClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;
	
	ClearBondingClickListener(ObdSettingsFragment f) {
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		fragment.showConfirmDialog(fragment.getString(R.string.confirm), fragment.getString(R.string.confirm_clear_bond_table), fragment.getString(R.string.proceed),
				fragment.getString(R.string.cancel_button), 999, null);
	}
}
