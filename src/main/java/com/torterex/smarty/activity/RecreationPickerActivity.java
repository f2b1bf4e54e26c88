/*
 * Hosts an activity picker fragment full screen and returns the chosen activity's id and
 * description to the caller as an activity result, then closes. A null selection or an account
 * change while paused both end with RESULT_CANCELED.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.dialog.ActivityPickerDialogFragment;

public class RecreationPickerActivity extends SmartyActivityBase
        implements ActivityPickerDialogFragment.ActivitySelectedListener {
    private static final String TAG = RecreationPickerActivity.class.getSimpleName();
        
    /**
     * The id is read from the launching intent as the previous choice and written back in the
     * result; the name is only written.
     */
    public static final String EXTRA_ACTIVITY_ID = "selected_activity_id";
    public static final String EXTRA_ACTIVITY_NAME = "selected_activity_name";
    public static final int REQUEST_CODE_ACTIVITY_SELECTED = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_product_picker);

        if (savedInstanceState == null) {
            ActivityPickerDialogFragment fragment = ActivityPickerDialogFragment.newInstance(
                // Previously selected return value
                getIntent().getLongExtra(EXTRA_ACTIVITY_ID, 0L), false);
                
            getSupportFragmentManager().beginTransaction()
                .add(R.id.product_picker_root, fragment, "Product_Picker")
                .commit();
        }
    }

	@Override
	protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onActivitySelected(Vertical activity) {
		Log.d(TAG, "onActivitySelected");
		 
	   // A null choice means nothing was picked, so the caller gets a cancel without extras.
	   if (activity == null) {
		   setResult(RESULT_CANCELED);
		   finish();
		   return;
	   }
        
       // Pass result back to parent
       Intent resultIntent = new Intent();
       // For a picked activity with id 5, the result holds 5 under selected_activity_id and its
       // description under selected_activity_name.
       resultIntent.putExtra(EXTRA_ACTIVITY_ID, activity.getVerticalsId());
       resultIntent.putExtra(EXTRA_ACTIVITY_NAME, activity.getDescription());
       setResult(RESULT_OK, resultIntent);
       finish();
	}
}
