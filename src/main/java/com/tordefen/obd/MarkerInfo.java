/*
 * Mutable marker state whose equality and hash use only the three flags, not the bitmap.
 */
package com.tordefen.obd;

import android.graphics.Bitmap;

/**
 * Keeps information about marker state.
 * 
 */
public class MarkerInfo {
	protected MarkerInfo() {
	}

	boolean selected = false;
	boolean visible = false;
	boolean highlighted = false;

	Bitmap bitmap;


	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MarkerInfo other = (MarkerInfo) obj;
		

		if (highlighted != other.highlighted)
			return false;
		if (selected != other.selected)
			return false;
		if (visible != other.visible)
			return false;
		return true;
	}

	
	@Override
	public int hashCode() {
		
		final int prime = 31;
		int result = 1;
		
		// Uses 1231 for true and 1237 for false; with all three flags false, the result is
		// 1258132.
		result = prime * result + (highlighted ? 1231 : 1237);
		
		result = prime * result + (selected ? 1231 : 1237);
		result = prime * result + (visible ? 1231 : 1237);
		return result;
	}

}
