/*
 * Shows the camera's battery state, either as one battery image or as two labelled batteries when
 * the camera reports itself 3D ready, and keeps it current as the camera model reports changes.
 * The constructor inflates the layout and caches the child views. setCamera must run before any
 * change notice arrives, because the posted work reads the camera and the helpers it creates. Each
 * notice is posted to the UI thread, where visibility is chosen first and the levels are then
 * drawn into whichever battery view is visible.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.common.VersionUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.UiLogicHelper;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IModelObserver;

import java.util.EnumSet;

public class BatteryView extends FrameLayout implements IModelObserver<CameraFields>{

	private View mWrapperDual;
	private TextView mTxtLeft, mTxtRight;
	private ImageView mImgBattery;
	private GoProCamera mCamera;
	private CameraFacade mCameraFacade;
	private UiLogicHelper mUiHelper;
	
	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.include_dual_battery, this, true);
		initChildViews();
	}
	

	/**
	 * Notices may arrive off the UI thread, so both branches post their work. A set holding both
	 * BatteryLevels and BacPac posts two runnables, and each one syncs the levels.
	 */
	@Override
	public void onDataChanged(EnumSet<CameraFields> changedFields) {
		
		if (changedFields.contains(CameraFields.BatteryLevels)) {
			post(new Runnable() {
			    @Override
			    public void run() {
			        syncBatteryLevels();
			    }
			});
		}
		
		if (changedFields.contains(CameraFields.BacPac) || 
			changedFields.contains(CameraFields.SecondaryCamera)||
			changedFields.contains(CameraFields.GeneralExtended)){
			post(new Runnable() {
				
				@Override
				public void run() {
					// INVISIBLE hides the whole view while the camera is off but keeps its space
					// in the layout.
					setVisibility(mCamera.isCameraOn() ? View.VISIBLE : View.INVISIBLE);
					
					boolean dualVisible = mCamera.is3dReady();
					
					// Exactly one of the dual wrapper and the single image is made visible, so
					// syncBatteryLevels afterwards takes a single branch.
					setVisibility(mWrapperDual, dualVisible  ? View.VISIBLE : View.INVISIBLE);
					setVisibility(mImgBattery, !dualVisible  ? View.VISIBLE : View.INVISIBLE);
					syncBatteryLevels();
					return;
			    }
			});
		}
	}


	public void setCamera(GoProCamera camera) {
		mCamera = camera;
		mCameraFacade = new CameraFacade(getContext(), camera);
		mUiHelper = new UiLogicHelper(getContext(), camera);
	}

	
	/**
	 * The single image is checked first, so the dual pair is drawn only when the image is not
	 * visible and the wrapper is. The left label gets the secondary camera's level and the right
	 * label gets the main camera's level.
	 */
	private void syncBatteryLevels(){
		if (mImgBattery.getVisibility() == VISIBLE ) {
			updateBatteryChargingLevel(mImgBattery);
		} else if (mWrapperDual.getVisibility() == VISIBLE   ) {
			mUiHelper.setChargingLevel(getCompoundDrawable(mTxtLeft), mCamera.getSecondaryCameraBatteryLevel());
			mUiHelper.setChargingLevel(getCompoundDrawable(mTxtRight), mCameraFacade.getCameraBatteryLevel());
		}
	}
	
	
	private Drawable getCompoundDrawable(TextView tv){
		// getCompoundDrawables returns left, top, right, bottom, so index 2 is the drawable to the
		// right of the text.
		return tv.getCompoundDrawables()[2];
	}
	
	private void setVisibility(View v, int visibility){
		// The view is only touched when its visibility actually differs from the requested value.
		if (v.getVisibility() != visibility){
			v.setVisibility(visibility);
		}
	}
	
	private void initChildViews() {
		mWrapperDual = findViewById(R.id.wrapper_dual);
		mTxtLeft = (TextView) findViewById(R.id.txt_status_battery);

		// Each battery drawable starts at level 1 until the first camera data is drawn.
		getCompoundDrawable(mTxtLeft).setLevel(1);

		mTxtRight = (TextView) findViewById(R.id.txt_status_battery_secondary);

		getCompoundDrawable(mTxtRight).setLevel(1);

		mImgBattery = (ImageView) findViewById(R.id.img_status_battery);

		mImgBattery.getDrawable().setLevel(1);

	}
	
	/**
	 * On Lollipop or later, a facade battery level of 4 shows an animated charging image. Any
	 * other level, or an older platform, shows a level drawable set through the helper.
	 */
	private void updateBatteryChargingLevel(final ImageView batteryView) {
		if (VersionUtil.hasLollipop() && mCameraFacade.getCameraBatteryLevel() == 4) {
			// The image is swapped only when it is not already an animation, so repeated syncs
			// keep the running animation instead of restarting it.
			if (!(batteryView.getDrawable() instanceof AnimationDrawable)) {
				batteryView.setImageResource(R.drawable.battery_charging);
			}
			AnimationDrawable charging = (AnimationDrawable) batteryView.getDrawable();
			if (!charging.isRunning()) {
				charging.start();
			}
		} else {
			// The level drawable is set again on every call, which also replaces a charging
			// animation left from an earlier sync.
			batteryView.setImageResource(R.drawable.level_battery);
			mUiHelper.setChargingLevel(batteryView.getDrawable(), mCameraFacade.getCameraBatteryLevel());
		}

	}
}
