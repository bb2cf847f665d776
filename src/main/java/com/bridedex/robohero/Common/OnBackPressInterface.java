/*
 * Single-method callback for whatever handles a back press.
 */
package com.bridedex.robohero.Common;

public interface OnBackPressInterface {
	public void onBackPress();
}
