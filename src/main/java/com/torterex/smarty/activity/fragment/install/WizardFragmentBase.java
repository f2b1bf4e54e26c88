/*
 * Shared base for the install-wizard panels. Each panel stores its WizardKey in its arguments
 * through init, reads it back in onCreate, and reports itself to the host activity's
 * OnTransitionListener from onStart. The host activity must implement that listener, or attaching
 * throws. onCreateView places the subclass layout from getLayoutRes inside a common frame through
 * a ViewStub. getAnalyticsKey can name a screen to track each time the panel starts.
 */
package com.torterex.smarty.activity.fragment.install;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * Base class for the panels of the install wizard.
 *
 */
public abstract class WizardFragmentBase extends Fragment
{
	private static final String ARG_KEY = "arg_key";

	protected OnTransitionListener mTransitionListener;
	protected WizardKey mKey;
	
	/**
	 * Panels form a backward-linked chain where each constant's next is the one declared above it,
	 * so getNext from ReleaseNotes walks Disclaimer, ErrorCheck, Upload, StartInstall,
	 * AutoConnectOutcome and then null.
	 */
	public enum WizardKey
	{
		AutoConnectOutcome(null, R.string.ota_title_install_update),
		StartInstall(AutoConnectOutcome, R.string.ota_title_install_update),
		Upload(StartInstall, R.string.ota_title_install_update),
		ErrorCheck(Upload, R.string.ota_title_install_update),
		Disclaimer(ErrorCheck, R.string.ota_title_legal),
		ReleaseNotes(Disclaimer, R.string.ota_title_update);
		
		private final WizardKey mNext;
		private final int mTitleRes;
		
		private WizardKey(WizardKey next, int titleRes)
		{
			mNext = next;
			mTitleRes = titleRes;
		}
		
		public WizardKey getNext()
		{
			return mNext;
		}
		
		public int getTitle()
		{
			return mTitleRes;
		}
	}
	
	/**
	 * Callbacks the host activity supplies; panels reach the camera and the firmware being
	 * installed only through this interface.
	 */
	public interface OnTransitionListener
	{
		public void panelStart(final WizardKey key);
		public void next(final WizardKey from);
		public void exit(final WizardKey result);
		public GoProCamera getCamera();
		public OtaFirmware getFirmware();
	}
	
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		
		// Failing here at attach means later calls through mTransitionListener, such as panelStart
		// in onStart, never meet a host that lacks the callbacks.
		if (activity instanceof OnTransitionListener)
		{
			mTransitionListener = (OnTransitionListener)activity;
		}
		else
		{
			throw new IllegalArgumentException(activity.getClass().getSimpleName() + " must implement the callback: " + OnTransitionListener.class.getSimpleName());
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires init to have run before the fragment was created. With no key, getString gives
		// null and valueOf throws NullPointerException, and an unknown name throws
		// IllegalArgumentException.
		mKey = WizardKey.valueOf(getArguments().getString(ARG_KEY));
	}
	
	/**
	 * Final so every panel keeps the common frame; subclasses supply only the inner layout through
	 * getLayoutRes.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.f_install_wizard_base, container, false);
		ViewStub stub = (ViewStub)result.findViewById(R.id.stub);
		int layout = getLayoutRes();
		stub.setLayoutResource(layout);
		stub.inflate();
		return result;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		String analyticsScreen = getAnalyticsKey();
		// A null key from getAnalyticsKey means the panel is not tracked.
		if (analyticsScreen != null)
		{
			SmartyApp.getTracker().trackView(analyticsScreen);
		}
		mTransitionListener.panelStart(mKey);
	}
	
	/**
	 * Stores the key by enum name, which onCreate turns back with valueOf. It replaces any
	 * arguments set earlier and returns the bundle so callers can add more entries.
	 */
	protected Bundle init(final WizardKey panel)
	{
		Bundle args = new Bundle();
		args.putString(ARG_KEY, panel.name());
		this.setArguments(args);
		return args;
	}
	
	public void onBackPressed()
	{
		Toast.makeText(getActivity(), R.string.back_button_disabled, Toast.LENGTH_SHORT).show();
	}
	
	protected abstract String getAnalyticsKey();
	protected abstract int getLayoutRes();
}
