/*
 * Displays the app's privacy policy, a local HTML asset, in a zoomable WebView inside the
 * about-screen layout, and does nothing when the signed-in account changes while paused.
 */
package com.torterex.smarty.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;

public class PrivacyPolicyScreenActivity extends SmartyActivityBase {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.aboutscreen);
        
        setTitle(getString(R.string.privacy_gopro_app));
        
        WebView wv = (WebView) findViewById(R.id.aboutWebView);
        wv.setBackgroundColor(getResources().getColor(R.color.bg_standard));
        wv.getSettings().setBuiltInZoomControls(true);
        // The page is read from the app's bundled assets rather than fetched over the network.
        wv.loadUrl("file:///android_asset/privacy_policy.html");
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
        // Do Nothing.
    }
}
