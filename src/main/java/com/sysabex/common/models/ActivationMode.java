/*
 * Activation choices; PackageInfo defaults to Widget, and Slider and Manually are deprecated.
 */
package com.sysabex.common.models;

public enum ActivationMode{
	@Deprecated
	Slider, 
	Widget,	
	Shake,
	@Deprecated
	Manually,
	Manual
}
