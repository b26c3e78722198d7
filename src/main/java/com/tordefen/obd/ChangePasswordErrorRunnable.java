/*
 * Shows a password-change failure as an alert on the task's fragment, putting the task result's
 * toString text into the password_error string.
 */
package com.tordefen.obd;

class ChangePasswordErrorRunnable implements Runnable {
	private final Object result;
	final ChangePasswordTask task;
	
	ChangePasswordErrorRunnable(ChangePasswordTask t, Object r){
		task = t;
		result = r;
	}
	
	@Override
	public void run() {
        task.fragment.showMessageDialog(task.fragment.getString(R.string.alert), task.fragment.getString(R.string.password_error,result.toString()),0,null);
	}

}
