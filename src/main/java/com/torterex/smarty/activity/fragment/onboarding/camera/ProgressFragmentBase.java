package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Dialog;
import android.os.Bundle;

import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;

/**
 * Base of the onboarding stages shown as a progress dialog, which the flow closes when it moves
 * on.
 */
public abstract class ProgressFragmentBase extends OnboardingFragmentBase {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside does not close the progress; the next stage does.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
