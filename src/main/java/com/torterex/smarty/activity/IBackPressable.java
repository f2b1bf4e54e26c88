package com.torterex.smarty.activity;

/**
 * Gives a common type for receiving hardware back presses.
 */
public interface IBackPressable
{
	/**
	 * called when hardware back is pressed
	 */
	 public void onBackPressed();
}
