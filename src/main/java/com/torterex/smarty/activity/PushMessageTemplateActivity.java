/*
 * Shows a push message template fragment built from the launching intent's extras, as a floating
 * dialog on large layouts and embedded in a container otherwise, and finishes once the fragment
 * reports it was dismissed. A saved-state flag keeps the fragment from being created twice across
 * recreation.
 */
package com.torterex.smarty.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.PushMessageTemplateFragment;

public class PushMessageTemplateActivity extends SmartyActivityBase
    implements PushMessageTemplateFragment.DismissCallback {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_push_message_template);

        // The action bar is hidden so the template fills the screen; getSupportActionBar returns
        // null when there is none, hence the check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        boolean hasBeenAdded = false;
        if (savedInstanceState != null) {
            hasBeenAdded = savedInstanceState.getBoolean("added");
        }
        
        // onSaveInstanceState always stores true, so any restored state skips this block and the
        // restored fragment is reused.
        if (!hasBeenAdded) {
            Bundle extras = this.getIntent().getExtras();
            DialogFragment frag = PushMessageTemplateFragment.newInstance(extras);
            boolean isTablet = getResources().getBoolean(R.bool.is_large_layout);
            if (isTablet) {
                frag.show(getSupportFragmentManager(), "TemplateFragment");
            } else {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.fragment_container, frag, "TemplateFragment");
                transaction.commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("added", true);
        
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
    }

    @Override
    public void onDismissed() {
        // Closes the activity along with the dismissed template.
        finish();
    }
}
