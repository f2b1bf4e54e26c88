package com.torterex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that allows x translation (sliding) using a fraction 
 * of the layout's width rather than an absolute measure, providing for 
 * consistent behavior regardless of container size.
 * <p>
 * Defines a {@link #setXFraction(float)} and {@link #getXFraction()} 
 * which should be used instead of calling {@link #setX(float)} and {@link #getX()}
 * directly.
 */
public class FractionalPositionedFrameLayout extends FrameLayout {
	public FractionalPositionedFrameLayout(Context context) {
		super(context);
	}

	public FractionalPositionedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float getXFraction() {
		int width = getWidth();
		// Before layout the width is 0, so this reports 0 instead of dividing by zero.
		return width == 0 ? 0 : getX() / width;
	}
	
	public void setXFraction(float xFraction) {
		int width = getWidth();
		// Example: width 400 and fraction 0.5 place the view at x = 200. An unmeasured view goes
		// to x = 0 whatever the fraction.
		setX(width > 0 ? width * xFraction : 0);
	}
	
}
