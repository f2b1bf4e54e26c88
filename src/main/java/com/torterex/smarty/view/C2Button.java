/*
 * Button with an extra drawable state, state_camera_found, that state-list resources on the button
 * can match. setCameraFound stores the flag and calls refreshDrawableState only when the value
 * changes, which makes Android rebuild the state through onCreateDrawableState.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.torterex.smarty.R;

public class C2Button extends Button {
	private static final int[] STATE_CAMERA_FOUND = { R.attr.state_camera_found };
	
	private boolean mCameraFound;
	
	public C2Button(Context context) {
		super(context);
	}

	public C2Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
	    // One extra slot is reserved because mergeDrawableStates writes the custom state into the
	    // returned array.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	    
	    if (mCameraFound) {
	        mergeDrawableStates(drawableState, STATE_CAMERA_FOUND);
	    }
	    
	    return drawableState;
	}
	
	public void setCameraFound(boolean cameraFound){
		if (mCameraFound != cameraFound){
			this.mCameraFound = cameraFound;
			refreshDrawableState();
		}
	}
	
	public boolean isCameraFound(){
		return mCameraFound;
	}

}
