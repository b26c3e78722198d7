/*
 * Picks the action reader that matches a view's type, or its placement in a list.
 */
package com.sysabex.sdk.actions;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class UTViewFactory {
	
	/**
	 * Checks run from most specific to least. A child of an AbsListView always becomes a list
	 * item, CompoundButton is checked before Button, and Button and EditText come before TextView,
	 * since each later type is a superclass of an earlier one. Null gives null, and anything else
	 * gets a CustomViewReader.
	 */
	public static ViewActionReader getViewReader(View view) {
		if (view == null) {
			return null;
		}
		else if (view.getParent() != null && view.getParent() instanceof AbsListView) {
			return new ListViewItemReader(view);
		}
		else if (view instanceof CompoundButton) {
			return new CompoundButtonViewReader((CompoundButton) view);
		}
		else if (view instanceof Button) {
			return new ButtonViewReader((Button) view);
		}
		else if (view instanceof EditText) {
			return new EditTextViewReader((EditText) view);
		}
		else if (view instanceof TextView) {
			return new TextViewReader((TextView) view);
		}
		
		return new CustomViewReader(view);
	}
}
