/*
 * Shows a yes/no fork screen in the onboarding flow. Both buttons write FIRST_TIME_CONNECTED into
 * one shared Bundle, true for yes and false for no, and then advance the flow with the same
 * INTRO_HERO4_SESSION_FORK key. The next stage can therefore be told apart only by that flag, not
 * by the key.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.flow.IFlowStage;
import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;

public class CameraIntroHero4SessionFragment extends OnboardingFragmentBase implements IFlowStage {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root element's layout parameters from the XML are
        // not applied to the returned view.
        return inflater.inflate(R.layout.f_camera_intro_hero4session_fork, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // populate a common bundle to send to different views
        final Bundle extras = new Bundle();

        View noBtn = view.findViewById(R.id.no_btn);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners share one Bundle, so each tap overwrites the same key and the
                // flow receives only the most recent choice.
                extras.putBoolean(FlowBundleKeys.FIRST_TIME_CONNECTED, false);
                gotoNext(FlowKey.INTRO_HERO4_SESSION_FORK, extras);
            }
        });

        View yesBtn = view.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extras.putBoolean(FlowBundleKeys.FIRST_TIME_CONNECTED, true);
                gotoNext(FlowKey.INTRO_HERO4_SESSION_FORK, extras);
            }
        });
    }

    @Override
    public int getTitleId() {
        // Title shown for this stage of the flow.
        return R.string.hero4_session_setup;
    }
}
