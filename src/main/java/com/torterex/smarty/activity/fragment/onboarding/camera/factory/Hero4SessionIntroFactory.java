/*
 * Returns a new Hero 4 Session intro fragment each time.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.onboarding.camera.CameraIntroHero4SessionFragment;

public class Hero4SessionIntroFactory extends FlowFactory{

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        // The extras are ignored, since this step needs no input.
        return new CameraIntroHero4SessionFragment();
    }
}
