/*
 * Builds a dark, vertical layout that fills its parent and shows two images, a message and one
 * action button. The four-argument constructor stores the message, button label and callback, then
 * setupContentView lays out the screen and takes focus so that key events reach onKeyDown. Images
 * are decoded from density-specific asset folders read through LibraryInfoDownloader. The back key
 * is routed to an optional listener set with setListener.
 */
package com.sysabex.sdk.utility;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.common.utils.api.ApiHelper;
import com.sysabex.sdk.tools.LibraryInfoDownloader;

public class LockScreen extends LinearLayout {

	public interface OnBackPressed {
		public void onBackPressed();
	}

	private OnBackPressed mListener;
	private String mText;
	private String mButtonText;
	private String mFolder;

	Runnable mCallback;

	/**
	 * This constructor builds no content; only the four-argument constructor calls
	 * setupContentView.
	 */
	public LockScreen(Context context) {
		super(context);
	}

	public LockScreen(Context context, String text, String btnText, Runnable callback) {
		super(context);
		mText = text;
		mButtonText = btnText;
		mCallback = callback;

		// Setup reads mText, mButtonText and mCallback, so those fields are assigned first.
		setupContentView();
	}

	private void addButton() {

		Button button = new Button(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		params.topMargin = dpiToPixel(15.f);

		params.leftMargin = dpiToPixel(20.f);
		params.rightMargin = dpiToPixel(20.f);

		button.setLayoutParams(params);

		ButtonDrawable drawable = new ButtonDrawable(Color.rgb(34, 144, 195), Color.rgb(11, 104, 147));

		ApiHelper.getInstance().setBackgroundDrawable(button, drawable);

		button.setTextColor(Color.WHITE);

		button.setPadding(dpiToPixel(10), dpiToPixel(7), dpiToPixel(10), dpiToPixel(7));

		button.setText(mButtonText);

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mCallback.run();
			}
		});

		addView(button);

	}

	private void addErrorText() {
		TextView errorText = new TextView(getContext());
		errorText.setText(mText);

		errorText.setTextColor(Color.WHITE);
		errorText.setGravity(Gravity.CENTER_HORIZONTAL);

		LayoutParams params = createLayoutParams();
		params.setMargins(dpiToPixel(20), 0, dpiToPixel(20), 0);
		errorText.setLayoutParams(params);

		addView(errorText);
	}

	private void addImage(String imageName) {
		ImageView image = new ImageView(getContext());
		image.setImageBitmap(getBitmap(imageName));

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins(0, dpiToPixel(20), 0, dpiToPixel(20));
		image.setLayoutParams(params);

		addView(image);
	}

	private LayoutParams createLayoutParams() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		return params;
	}

	private int dpiToPixel(float dpi) {
		// Converts dp to pixels using the device display metrics, then truncates; for example, 20
		// dp at density 1.5 gives 30 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, DeviceInfo.getMetric(getContext()));
	}

	private String folder(Context context) {
		// The path is cached in mFolder, so the density is read only once per view.
		if (null != mFolder)
			return mFolder;

		mFolder = "utres/";

		// Only low, medium and high densities get their own folders; any other value falls to
		// ultra/, so densityDpi 320 yields utres/ultra/.
		switch (DeviceInfo.getMetric(context).densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			mFolder += "low/";
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			mFolder += "medium/";
			break;

		case DisplayMetrics.DENSITY_HIGH:
			mFolder += "high/";
			break;

		default:
			mFolder += "ultra/";
			break;
		}

		return mFolder;
	}

	private Bitmap getBitmap(final String assetName) {

		InputStream is = LibraryInfoDownloader.getResourceStream(getContext(), folder(getContext()) + assetName);
		// If decoding fails, BitmapFactory returns null and the ImageView shows no image.
		return BitmapFactory.decodeStream(is);
	}

	private void initContentLayout() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		int padding = dpiToPixel(55.f);
		setPadding(0, padding, 0, 0);

		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);

		setBackgroundColor(Color.rgb(51, 51, 51));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed only when a listener is set; otherwise the key goes to the default
		// LinearLayout handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && null != mListener) {
			mListener.onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void setupContentView() {

		initContentLayout();

		// The view must hold focus for onKeyDown to receive the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// Because the layout is vertical, the order of these calls is the top-to-bottom order on
		// screen.
		addImage("lock.png");
		addImage("logo.png");
		addErrorText();
		addButton();
	}

	public void setListener(OnBackPressed listener) {
		mListener = listener;
	}

}
