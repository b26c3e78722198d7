/*
 * Reports actions on an EditText and records its current text. Password fields are recorded as a
 * run of asterisks of the same length, so only the length reaches the log and tracker.
 */
package com.sysabex.sdk.actions;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public class EditTextViewReader extends ViewActionReader {

	public EditTextViewReader(EditText view) {
		super(view);
		mElementTag = "edit_text";
	}

	@Override
	public void performAction(String actionName) {
		
		BaseActionReader.EventTrackInfo trackInfo = getTrackInfo();
		trackInfo.mAction = actionName;
		EditText editText = (EditText)mView;
		String text = editText.getText().toString();
		trackInfo.mText = isPasswordInput(editText) ? maskText(text) : text;
		String log = trackInfo.serialize();
		
		trackAction(log);
	}

	/**
	 * A field counts as a password if it hides its text with PasswordTransformationMethod, or if
	 * its input class and variation form one of the four password combinations.
	 */
	private static boolean isPasswordInput(EditText view) {
		if (view.getTransformationMethod() instanceof PasswordTransformationMethod) {
			return true;
		}
		// Only class and variation bits are kept, so extra flags such as no-suggestions do not
		// stop a password field from matching.
		int variation = view.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
		return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				|| variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
				|| variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
				|| variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}

	/**
	 * For example, "abc1" becomes "****" and an empty string stays empty.
	 */
	private static String maskText(String text) {
		StringBuilder masked = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			masked.append('*');
		}
		return masked.toString();
	}
}
