/*
 * Runs a camera firmware update as a sequence of wizard panels, each a fragment swapped into one
 * container. A nested navigation map builds every panel up front, keyed by wizard step, and finds
 * the following panel through the key's own ordering. Panels call back into the activity:
 * panelStart records the current step and title, next swaps in the following panel or exits when
 * there is none, and exit either opens the camera list or finishes. Entering the upload step sets
 * the connection gate to None, and Wi-Fi loss is ignored while the start-install panel is current.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.fragment.install.DisclaimerFragment;
import com.torterex.smarty.activity.fragment.install.ErrorCheckFragment;
import com.torterex.smarty.activity.fragment.install.OutcomeFragment;
import com.torterex.smarty.activity.fragment.install.StartInstallFragment;
import com.torterex.smarty.activity.fragment.install.UpdateInfoFragment;
import com.torterex.smarty.activity.fragment.install.UploadingFirmwareFragment;
import com.torterex.smarty.activity.fragment.install.WizardFragmentBase;
import com.torterex.smarty.activity.fragment.install.WizardFragmentBase.WizardKey;
import com.torterex.smarty.domain.applogic.ota.OtaGateway;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.util.EnumMap;
import java.util.Map;

public class InstallWizardActivity extends RemoteActivityBase implements WizardFragmentBase.OnTransitionListener {

	/**
	 * Holds one pre-built fragment per wizard key for the life of the activity. The camera must be
	 * set before initMap runs, because the upload, start-install and outcome panels take its GUID
	 * and the start-install panel also takes its SSID.
	 */
	private static class WizardNavigation {
		private Map<WizardKey, WizardFragmentBase> mWizardPanels = new EnumMap<>(WizardKey.class);
		private GoProCamera mCamera;

		WizardNavigation(GoProCamera camera) {
			mCamera = camera;
			initMap();
		}

		WizardFragmentBase getPanel(WizardKey wizardKey) {
			return mWizardPanels.get(wizardKey);
		}

		/**
		 * Returns null when the key is null or unmapped, or when the key after it has no panel;
		 * next() treats that null as the end of the wizard.
		 */
		WizardFragmentBase getNext(WizardKey wizardKey) {
			WizardFragmentBase fragment = null;

			if (wizardKey != null && mWizardPanels.containsKey(wizardKey)) {

				WizardKey nextKey = wizardKey.getNext();
				fragment = mWizardPanels.get(nextKey);
			}

			return fragment;
		}

		private void initMap() {
			mWizardPanels.put(WizardKey.ReleaseNotes, UpdateInfoFragment.newInstance(WizardKey.ReleaseNotes));
			mWizardPanels.put(WizardKey.Disclaimer, DisclaimerFragment.newInstance(WizardKey.Disclaimer));
			mWizardPanels.put(WizardKey.ErrorCheck, ErrorCheckFragment.newInstance(WizardKey.ErrorCheck));
			mWizardPanels.put(WizardKey.Upload, UploadingFirmwareFragment.newInstance(WizardKey.Upload, mCamera.getGuid
					()));
			mWizardPanels.put(WizardKey.StartInstall, StartInstallFragment.newInstance(WizardKey.StartInstall, mCamera
					.getGuid(), mCamera.getBacPacSSID()));
			mWizardPanels.put(WizardKey.AutoConnectOutcome, OutcomeFragment.newInstance(WizardKey.AutoConnectOutcome, mCamera
					.getGuid()));
		}
	}

	/**
	 * Set by panelStart whenever a panel begins, and read by onWiFiConnectionLost to decide
	 * whether to react.
	 */
	private WizardKey mCurrentPanel;
	private WizardNavigation mNavigation;
	private FragmentManager mFragManager;

	private OtaFirmware mFw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_install_wizard);

		Drawable background = getWindow().getDecorView().getBackground();
		if (background instanceof BitmapDrawable) {
			((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}

		// mCamera comes from the base class and must already be set here, because initMap calls
		// methods on it right away.
		mNavigation = new WizardNavigation(mCamera);
		mFragManager = getSupportFragmentManager();

		// Looked up once per creation and handed to every panel through getFirmware.
		mFw = OtaGateway.getFirmwareForCamera(this, mCamera);

		init();
	}

    @Override
    protected boolean shouldShowRecordingOverlay() {
        return false;
    }

    @Override
    protected boolean shouldShowNoCameraSdCardOverlay() {
        return false;
    }

	@Override
	protected void onWiFiConnectionLost() {
		// While the start-install panel is current, Wi-Fi loss skips the base handling entirely;
		// every other panel gets the default behaviour.
		if (mCurrentPanel != WizardKey.StartInstall) {
			super.onWiFiConnectionLost();
		}
	}

	@Override
	public void panelStart(WizardKey wizardKey) {
		mCurrentPanel = wizardKey;
		setTitle(wizardKey.getTitle());
	}

	@Override
	public void next(WizardKey current) {
		// The test uses the step about to be shown, so the gate switches to None as the upload
		// panel is entered, before its fragment transaction.
		if (current.getNext() == WizardKey.Upload) {
			Log.d(TAG, "set gate to NONE");
			mService.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.None);
		}

		Fragment next = mNavigation.getNext(current);
		if (next == null) {
			exit(current);
			return;
		}
		moveToNext(next);
	}

	@Override
	public void exit(WizardKey current) {
		// A wizard ending on start-install opens the camera list, while ending on any other step
		// only finishes this activity.
		if (current == WizardKey.StartInstall) {
			Intent parent = createNavToParent(CameraListActivity.class);
			startActivity(parent);
		} else {
			finish();
		}
	}

	@Override
	public OtaFirmware getFirmware() {
		return mFw;
	}

	@Override
	public GoProCamera getCamera() {
		return mCamera;
	}

	/**
	 * disable back button
	 */
	@Override
	public void onBackPressed() {
		// do nothing - back button does not close wizard
	}

	/**
	 * The release-notes panel is always first, and it is shown without the slide animation that
	 * moveToNext uses.
	 */
	private void init() {
		FragmentTransaction xact = mFragManager.beginTransaction();
		Fragment updateInfo = mNavigation.getPanel(WizardKey.ReleaseNotes);
		xact.replace(R.id.wrapper_wizard, updateInfo);
		xact.commit();
	}

	/**
	 * commitAllowingStateLoss lets a panel swap go through even if the activity's state has
	 * already been saved, accepting that the swap may be lost on restore.
	 */
	private void moveToNext(Fragment next) {
		FragmentTransaction xact = mFragManager.beginTransaction();
		xact.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

		xact.replace(R.id.wrapper_wizard, next);
		xact.commitAllowingStateLoss();
	}
}
