/*
 * Lets the user pick media from a user's full cloud library by hosting the library fragment with
 * action mode already started. The fragment reference is created on first launch and looked up by
 * tag after recreation, and both the back button and an account change while paused end action
 * mode before finishing.
 */
package com.torterex.smarty.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaFragment;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;

/**
 * This activity shows a list of media from which videos or photos can be selected.
 */
public class SelectMediaActivity extends SmartyActivityBase {

	public static final String EXTRA_GOPRO_USER_ID = "EXTRA_GOPRO_USER_ID";
	public static final String EXTRA_START_ACTION_MODE = "EXTRA_START_ACTION_MODE";
	public static final String EXTRA_MEDIA_SELECTED = "EXTRA_MEDIA_SELECTED";
	private MediaLibraryCloudMediaFragment mMyMediaFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_approll_content);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.gopro_blue2));
	
		if (savedInstanceState == null) {
			
                final String goproUserId = getIntent().getStringExtra(EXTRA_GOPRO_USER_ID);
                
                Bundle bundle = new Bundle();
                // Passed to the fragment so it opens already in selection action mode.
                bundle.putBoolean(EXTRA_START_ACTION_MODE, true);
                
                mMyMediaFragment = MediaLibraryCloudMediaFragment.newSmartCollectionInstance(goproUserId, CloudMediaCollectionType.ALL_MEDIA, bundle);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, mMyMediaFragment, "Selecting_Media").commit();
        } else {
        	// The tag must match the one used when the fragment was added at first launch.
        	mMyMediaFragment = (MediaLibraryCloudMediaFragment)getSupportFragmentManager().findFragmentByTag("Selecting_Media");
        }
	}

	@Override
	protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
		mMyMediaFragment.finishActionMode();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the selection and the activity together, ending action mode before the
		// screen goes away.
		mMyMediaFragment.finishActionMode();
		finish();
	}
}
