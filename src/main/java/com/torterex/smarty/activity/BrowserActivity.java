/*
 * Shows the page at the intent's URL in a WebView with JavaScript and plugins enabled, loading it
 * on every start and stopping it on every stop. Links with http or https schemes, or no scheme,
 * load in the same view; other schemes go to an outside app when one resolves. Setup also checks
 * whether a fixed package is installed, opens its store listing when it is not, and shows the
 * result in a toast.
 */
package com.torterex.smarty.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.ExperienceActivityBase;
import com.torterex.smarty.activity.base.SmartyActivityBase;

public class BrowserActivity extends ExperienceActivityBase
{
	public static final String EXTRA_URL = "extra_url";

	private WebView mBrowser;
	private String mUrl;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.a_browser );

		// Read once, so onStart loads this address each time the screen returns, not the last page
		// visited.
		mUrl = getIntent().getStringExtra( EXTRA_URL );

		setupBrowser();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		mBrowser.loadUrl( mUrl );
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		mBrowser.stopLoading();
	}

	@SuppressLint( "SetJavaScriptEnabled" )
	private void setupBrowser()
	{
		mBrowser = ( WebView ) findViewById( R.id.wv_browser );

		WebSettings settings = mBrowser.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setPluginState( WebSettings.PluginState.ON );
		settings.setLoadsImagesAutomatically( true );

		mBrowser.setWebViewClient( new GoProClient() );
		mBrowser.setWebChromeClient( new WebChromeClient() );

		boolean flashInstalled = false;
		try
		{
			// getApplicationInfo throws NameNotFoundException when the package is absent, which
			// leaves the flag false.
			ApplicationInfo ai = getPackageManager().getApplicationInfo( "com.adobe.flashplayer", 0 );
			if ( ai != null )
			{
				flashInstalled = true;
			}
		}
		catch ( PackageManager.NameNotFoundException e )
		{
		}

		if ( !flashInstalled )
		{
			Intent goToMarket = new Intent( Intent.ACTION_VIEW ).setData( Uri.parse( "market://details?id=com.adobe.flashplayer" ) );
			try
			{
				// If no app can open the store link, the failure is only logged.
				startActivity( goToMarket );
			}
			catch ( ActivityNotFoundException e )
			{
				Log.w( SmartyActivityBase.TAG, "no store app to open: " + goToMarket.getDataString() );
			}
		}

		Toast.makeText( this, "flash installed: " + flashInstalled, Toast.LENGTH_SHORT ).show();
	}

	private class GoProClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			Log.d( SmartyActivityBase.TAG, "load url: " + url );

			// Web links are loaded in this same WebView; other schemes are handed to an app that can handle them.
			// Returning true marks the navigation as handled here.
			Uri uri = Uri.parse( url );
			String scheme = uri.getScheme();
			// Example: a "tel:" link has scheme tel and goes to an app if one resolves; an https
			// link, a link with no scheme, or a non-web link with no app to open it falls through
			// to loadUrl in this view.
			if ( scheme != null && !scheme.equalsIgnoreCase( "http" ) && !scheme.equalsIgnoreCase( "https" ) )
			{
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );
				if ( intent.resolveActivity( getPackageManager() ) != null )
				{
					startActivity( intent );
					return true;
				}
			}
			view.loadUrl( url );
			return true;
		}
	}
}
