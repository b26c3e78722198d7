/*
 * Opens the logout confirmation with request code 100; UserContractFragment.onActivityResult logs
 * out when that code comes back with RESULT_OK.
 */
package com.tordefen.obd;

import android.view.View;

class ContractLogoutClickListener implements View.OnClickListener {

	final UserContractFragment fragment; 
	ContractLogoutClickListener(UserContractFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void onClick(View v) {
		
		
		this.fragment.showConfirmDialog(
				fragment.getApp().getString(R.string.confirm),
				fragment.getApp().getString(R.string.ask_logout),
				fragment.getApp().getString(R.string.logout),
				fragment.getApp().getString(R.string.cancel_button),
				100, null);
	}

}
