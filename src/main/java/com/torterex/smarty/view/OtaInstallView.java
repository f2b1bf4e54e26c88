/*
 * Inflates the install layout into itself and keeps the install text's enabled state matched to
 * its own.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torterex.smarty.R;

/**
 * view used to display the ota install view.  Extends from FrameLayout
 */
public class OtaInstallView extends FrameLayout {
	private TextView mTxtInstall;

	public OtaInstallView(Context context,AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater.from(context).inflate(R.layout.view_ota_install, this,true);
		mTxtInstall = (TextView) findViewById(R.id.txt_install);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A ViewGroup's setEnabled does not reach its children, so the text is set here.
		mTxtInstall.setEnabled(enabled);
	}

}
