/*
 * Callback type with a single method, onUpdate, for implementers to refresh.
 */
package com.tordefen.obd;

public interface Refreshable {
	
	void onUpdate();
}
