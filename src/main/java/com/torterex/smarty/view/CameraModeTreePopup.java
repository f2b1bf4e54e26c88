/*
 * Popup that hosts a ModeSelectorView, which handles mode choice itself. The popup forwards show
 * and dismiss to the selector as onStart and onStop, and closes itself 300 ms after a mode is
 * picked. init must run before the popup is shown: it passes the camera to the selector, caps the
 * list height to the screen, and sets the dismiss cleanup. Its handler also turns what codes 256
 * and 512 into a failed or successful progress display followed by dismissal.
 */
package com.torterex.smarty.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torterex.internal.domain.camera.ControlMode;
import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.wsdk.domain.camera.GoProCamera;

public class CameraModeTreePopup extends PopupWindow{
	
	private Context mContext;
	private GoProCamera mCamera;
	private SmartyProgressBar pd;
	
	/**
	 * A what of 2 carries a Runnable in obj. A what of 256 marks failure and closes the popup
	 * after 300 ms. A what of 512 marks success and waits 300 ms only when the progress bar is
	 * visible.
	 */
	private Handler mHandler = new Handler() {
		 public void handleMessage(Message m) {
			 
			 if (m.what == mWhatId) {
				 ((Runnable)m.obj).run();
			 } else if (m.what == 256){
				 pd.onFail();
				 mHandler.postDelayed(new Runnable() {				
						@Override
						public void run() {
							dismiss();			
						}
					}, 300);
			} else if (m.what == 512){
				pd.onSuccess();
				if (pd.isShowing()) {
					mHandler.postDelayed(new Runnable() {				
						@Override
						public void run() {
							dismiss();			
						}
					}, 300);
				} else {
					dismiss();
				}
			}
		 }
	};

	private int mWhatId = 2;
	/**
	 * Stays 0 until the list has been capped once, so the resize happens a single time.
	 */
	private int mMaxHeight = 0;

	public CameraModeTreePopup(Context parent) {
		super(LayoutInflater.from(parent).inflate(R.layout.include_mode_tree_popup, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.border_controls_dialog));
	    setOutsideTouchable(true);
	    setTouchable(true);
	    getContentView().setFocusable(true); 

	    setFocusable(true);
	    mContext = parent;
	    pd = new SmartyProgressBar(parent);
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// The popup is shown before onStart runs. The content view must be a ModeSelectorView for
		// this cast and the one in init to succeed.
		super.showAtLocation(parent, gravity, x, y);
		((ModeSelectorView)getContentView()).onStart();
	}
	
	public void init(final GoProCamera camera, Display display, final OnPopupDismissListener onDismissListener) {
		mCamera = camera;
		
		final ModeSelectorView modeSelector = (ModeSelectorView)getContentView();
		modeSelector.setCamera(mCamera);
		modeSelector.setModeSelectedListener(new ModeSelectorView.OnModeSelected() {
			
			@Override
			public void onModeSelected(final ControlMode mode) {
				// The isShowing check covers the case where the popup was already dismissed during
				// the 300 ms delay.
				mHandler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						if (isShowing()) {
							dismiss();	

						}
					}
				}, 300);
			}
		});
		
		Point size = new Point();
		display.getSize(size);
		final int maxHeight = size.y -  mContext.getResources().getDimensionPixelSize(R.dimen.height_max_popup_margin);
		
		
		// The list is found through the platform list id inside the selector's layout.
		final ListView modeList = ((ListView)(getContentView().findViewById(android.R.id.list)));
		
		if (modeList.getViewTreeObserver().isAlive()) {
		    modeList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
		        public void onGlobalLayout() {
		            
		        	// Limit the list height to the screen height minus a margin
		        	if (mMaxHeight == 0 && modeList.getHeight() > maxHeight){
		        		
		    			ViewGroup.LayoutParams params = modeList.getLayoutParams();
		    			params.height = maxHeight;
		    			modeList.setLayoutParams(params);
		    			mMaxHeight = maxHeight;
		        	}
		            

		        }
		    });
		}
		setOnDismissListener( new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// onStop pairs with the onStart called in showAtLocation.
				modeSelector.onStop();
				dismissDialog( pd );
				// Removes only progress steps tagged with what 2. Messages already posted with 256
				// or 512 stay queued.
				mHandler.removeMessages(mWhatId);
				modeList.setEnabled(true);
				if (onDismissListener != null){
					onDismissListener.onDismiss();
				}
			}
		});
	}

	private void dismissDialog( final Dialog pd ) {
		try {
			pd.dismiss();
		} catch (Exception e) {}
	}
	
	public interface OnPopupDismissListener {
		void onDismiss();
	}
	
}
