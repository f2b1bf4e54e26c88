/*
 * Shows the screen where a user links a YouTube account. Once the view exists, it hands the
 * current GoPro user id and the sign-in button id to the sign-in facade. The facade comes from the
 * callbacks held by the GoProAccountFragmentBase superclass.
 */
package com.torterex.smarty.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.fragment.goProAccount.GoProAccountFragmentBase;
import com.torterex.smarty.domain.cloud.GoogleSignInFacade;

/**
 * Shows the option for the user to link his YouTube account.
 */
public class LinkToYouTubeFragment extends GoProAccountFragmentBase {

    public LinkToYouTubeFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_link_to_youtube, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the layout is inflated, so the facade can find the button by the id passed
        // below.
        String goProUserId = SmartyApp.getInstance().getCurrentGoProUser();
        GoogleSignInFacade googleSignInFacade = mCallbacks.getGoogleSignInFacade();
        googleSignInFacade.setGoProUserId(goProUserId);
        googleSignInFacade.setLinkWithYouTubeSignInButtonId(R.id.btn_sign_in_with_google);
    }
}
