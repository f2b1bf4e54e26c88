/*
 * Shows a bundled HTML asset, named by a string resource, in a WebView with built-in zoom controls
 * and the standard background color; the window's view tree is cleared before finishing, and user
 * changes are ignored.
 */
package com.torterex.smarty.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;

public class AboutScreenActivity extends SmartyActivityBase
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.aboutscreen );

		setTitle( getString( R.string.about_gopro_app ) );

		WebView wv = ( WebView )findViewById( R.id.aboutWebView );

		wv.setBackgroundColor( getResources().getColor( R.color.bg_standard ) );
		wv.getSettings().setBuiltInZoomControls( true );
		wv.loadUrl( "file:///android_asset/" + getString( R.string.license_agreement_file_name ) );
	}

	@Override
	public void finish()
	{
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		view.removeAllViews();
		super.finish();
	}

	@Override
	protected void onGoProUserChangedWhilePaused( String newGoProUserId )
	{
		// we don't care

	}
}
