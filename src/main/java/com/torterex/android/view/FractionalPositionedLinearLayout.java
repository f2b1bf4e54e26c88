/*
 * Lets callers read and set the horizontal position as a fraction of the view's own width. For
 * example, 0.5 on a 400-pixel-wide view gives x = 200, and a zero-width view is placed at and
 * reads 0.
 */
package com.torterex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FractionalPositionedLinearLayout extends LinearLayout {
	public FractionalPositionedLinearLayout(Context context) {
		super(context);
	}

	public FractionalPositionedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float getXFraction() {
		int width = getWidth();
		return width == 0 ? 0 : getX() / width;
	}
	
	public void setXFraction(float xFraction) {
		int width = getWidth();
		setX(width > 0 ? width * xFraction : 0);
	}
}
