/*
 * Popup listing camera modes. Picking one sends a mode change through the gateway and shows
 * progress until a result arrives or a timeout fires, then the popup closes. init must run before
 * the popup is shown: it wires the camera, gateway, adapter, height cap and dismiss cleanup. One
 * Handler, bound to the thread that builds the popup, runs delayed progress steps, result
 * callbacks and model updates. The result receiver points at the popup only between showAtLocation
 * and dismiss.
 */
package com.torterex.smarty.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torterex.android.domain.TargetableResultReceiver;
import com.torterex.internal.domain.camera.CameraModeHelper;
import com.torterex.internal.domain.camera.ControlMode;
import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.adapter.ControlModeAdapter;
import com.torterex.smarty.domain.applogic.UiLogicHelper;
import com.torterex.wsdk.domain.camera.C2Gateway;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.contract.IModelObserver;
import com.torterex.wsdk.service.C2Service;

import java.util.ArrayList;
import java.util.EnumSet;

public class CameraModePopup extends PopupWindow implements IModelObserver<CameraFields>, TargetableResultReceiver.ResultTarget{
	
	private Context mContext;
	private GoProCamera mCamera;
	private C2Gateway mC2Gateway;
	private CameraModeHelper mModeHelper;
	private SmartyProgressBar pd;
	private ControlModeAdapter mCameraModeAdapter;
	private UiLogicHelper mUiLogicHelper;
	
	/**
	 * Messages whose what equals mWhatId (2) are handled, and their obj must be a Runnable. A what
	 * of 256 is the mode change timeout and is handled as a failure while the popup is showing.
	 * mWhatId is read when a message arrives, so it is already 2 even though it is declared below.
	 */
	private Handler mHandler = new Handler() {
		 public void handleMessage(Message m) {
			 
			 if (m.what == mWhatId) {
				 ((Runnable)m.obj).run();
			 } else if (m.what == 256 && isShowing()) {
				 // A timeout that arrives while the popup is open takes the failure path: the
				 // progress bar shows failure and the popup closes 300 ms later. After the popup
				 // closes, the timeout is ignored.
				 onReceiveResult(C2Service.RESULT_FAIL, null);
			 }
		 }
	};
	
	/**
	 * Results are delivered through mHandler, on the thread that created it.
	 */
	private TargetableResultReceiver mC2Receiver = new TargetableResultReceiver(mHandler);

	/**
	 * The same what code tags every progress step, so the dismiss listener can remove all pending
	 * steps with one call.
	 */
	private int mWhatId = 2;
	/**
	 * Stays 0 until the list has been capped once, which limits the layout listener to a single
	 * resize.
	 */
	private int mMaxHeight = 0;


	/**
	 * Camera operation that sends the stored mode with remoteSetMode and returns its result.
	 * setModeToSend must be called before execute, or a null mode is sent.
	 */
	private static class ModeChangeOperation implements GoProCamera.CameraOperation{
		
		private GoProCamera mCamera;
		private CameraModes mModeToSend;

		public ModeChangeOperation(GoProCamera camera) {
			this.mCamera = camera;
		}
		
		@Override
		public boolean execute() {
			return mCamera.remoteSetMode(mModeToSend);
		}

		public void setModeToSend(CameraModes mode) {
			mModeToSend = mode;
		}
		
	}
	
	public CameraModePopup(Context parent) {
		super(LayoutInflater.from(parent).inflate(R.layout.include_mode_popup, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The background drawable and outside touch let a tap outside the window dismiss the
		// popup.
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
		// The receiver is aimed at this popup before it appears and is cleared in dismiss, so
		// onReceiveResult runs only for a shown popup.
		mC2Receiver.setTarget(this);
		if (mCamera != null) {
			// The selection is refreshed from the camera's current mode only once init has
			// supplied a camera.
			updateModeBtns(mCamera.getMode());
		}
		super.showAtLocation(parent, gravity, x, y);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		mC2Receiver.setTarget(null);
	}

	public void init(final GoProCamera camera, Display display, final OnPopupDismissListener onDismissListener) {
		mCamera = camera;
		mC2Gateway = new C2Gateway(mContext, camera);
		mUiLogicHelper = new UiLogicHelper(SmartyApp.getInstance(), camera);
		mModeHelper = new CameraModeHelper(camera);
		
		Point size = new Point();
		display.getSize(size);
		// For example, a screen height of 1920 px and a margin of 200 px cap the list at 1720 px.
		final int maxHeight = size.y -  mContext.getResources().getDimensionPixelSize(R.dimen.height_max_popup_margin);
		
		
		final ListView modeList = ((ListView)(getContentView().findViewById(R.id.list_mode)));
		
		if (modeList.getViewTreeObserver().isAlive()) {
		    // The listener stays registered and runs on every layout pass, but the mMaxHeight
		    // check makes it resize only once.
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
		ArrayList<ControlMode> modes = mUiLogicHelper.getModeControls();
		
		mCameraModeAdapter = new ControlModeAdapter(modeList.getContext(), modes );
		
		mCameraModeAdapter.setOnClickListener(new ControlModeAdapter.OnModeClickedListener() {
			
			@Override
			public void onModeClick(final Checkable btn, final int position) {
				// Taps are ignored while the shutter is on.
				if (!mCamera.isShutterOn()) {
					// The list stays disabled until the dismiss listener enables it again, which
					// blocks a second choice while a change is pending.
					modeList.setEnabled(false);
					btn.setChecked(true);
					ControlMode mode = mCameraModeAdapter.getItem(position);
					mC2Gateway.setMode(mode.getMode(), mC2Receiver);
					// The new selection is shown at once, before the camera confirms it.
					updateModeBtns(mode.getMode());
					// For a tap at time 0, the progress bar appears at 300 ms if the popup is
					// still open, and a timeout message follows at about 5300 ms.
					scheduleProgressBarAction(300, false);
				}
			}
		});
		
		modeList.setAdapter(mCameraModeAdapter);
		// Cleanup closes the progress dialog and removes pending progress steps, so neither the
		// bar nor the timeout fires for a closed popup. It then enables the list again and calls
		// the caller's listener last.
		setOnDismissListener( new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				dismissDialog( pd );
				mHandler.removeMessages(mWhatId);
				modeList.setEnabled(true);
				if (onDismissListener != null){
					onDismissListener.onDismiss();
				}
			}
		});
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch(resultCode){
			case C2Service.RESULT_OK:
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
				break;
			case C2Service.RESULT_FAIL:
				pd.onFail();
				mHandler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						dismiss();			
					}
				}, 300);
				break;
		}
		
	}

	@Override
	public void onDataChanged(final EnumSet<CameraFields> changedFields) {
		// All updates run on the handler's thread because views are changed.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (changedFields.contains(CameraFields.Mode)){
					updateModeBtns(mCamera.getMode());
				}
				if ((changedFields.contains(CameraFields.General)||changedFields.contains(CameraFields.GeneralExtended))){
					// The Video entry shows image level 1 and the VideoPlusPhoto title when the
					// camera is in VideoPlusPhoto, and otherwise level 0 and the Video title.
					boolean photoVideoEnabled = mCamera.getMode() == CameraModes.VideoPlusPhoto;
					boolean changed = mCameraModeAdapter.changeImageLevel( CameraModes.Video, getImageLevel(photoVideoEnabled), mModeHelper.getModeTitleResource(photoVideoEnabled? CameraModes.VideoPlusPhoto:CameraModes.Video));
					boolean continuousShotEnabled = mCamera.getMode() == CameraModes.ContinuousShot;
					// The Photo entry follows the same rule for ContinuousShot. The |= keeps
					// changed true if either entry changed.
					changed |= mCameraModeAdapter.changeImageLevel( CameraModes.Photo, getImageLevel(continuousShotEnabled), mModeHelper.getModeTitleResource(continuousShotEnabled? CameraModes.ContinuousShot:CameraModes.Photo));
					// When the mode list was replaced, the run ends here, which skips both the
					// notify below and the CameraVersion check that would call syncControls again.
					if (syncControls()){
						return;
					}
					
					if (changed) {
						mCameraModeAdapter.notifyDataSetChanged();
					}
				}
				
				if (changedFields.contains(CameraFields.CameraVersion)) {
					syncControls();
				}
					
			}
		});
		
	}

	/**
	 * Asks the helper for the current modes and replaces the adapter's list only when the count
	 * differs. Returns true when it replaced the list.
	 */
	private boolean syncControls() {
		ArrayList<ControlMode> modes = mUiLogicHelper.getModeControls();
		
		boolean result = false;
		
		if( modes.size() != mCameraModeAdapter.getCount()){
			mCameraModeAdapter.setModes(modes);
			result = true;
		}
		return result;
	}

	private void updateModeBtns(final CameraModes cameraMode) {
		mCameraModeAdapter.setSelectedI2CValue(cameraMode);
		mCameraModeAdapter.notifyDataSetChanged();	
	}
	
	/**
	 * Exceptions from dismiss are caught and ignored, so the rest of the dismiss listener still
	 * runs.
	 */
	private void dismissDialog( final Dialog pd ) {
		try {
			pd.dismiss();
		} catch (Exception e) {}
	}
	

	private int getImageLevel(boolean isOn) {
		return isOn ? 1 : 0;
	}
	
	// Shows the progress bar after the delay, then sends a timeout message after a further delay
	private void scheduleProgressBarAction( long delay, final boolean isForced ) {
		
		android.os.Message msg = mHandler.obtainMessage(mWhatId);
		msg.obj = new Runnable() {
			
			@Override
			public void run() {
				
				// If the popup has closed before the delay runs out, nothing happens and the chain
				// stops.
				if (  isShowing()) {
					if( !isForced ) {
						pd.show();
						// The second round is scheduled with isForced true, so when it runs it
						// sends the timeout instead of showing the bar again.
						scheduleProgressBarAction( 5000, true );
					} else {
						mHandler.sendMessage( mHandler.obtainMessage( 256 ));
					}
				}
			}
		};
		mHandler.sendMessageDelayed(msg, delay);
	}
	
/**
 * Called from the popup's dismiss listener after its own cleanup.
 */
public interface OnPopupDismissListener {
void onDismiss();
}
}
