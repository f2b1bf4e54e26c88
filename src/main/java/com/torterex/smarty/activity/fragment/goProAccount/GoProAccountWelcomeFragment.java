package com.torterex.smarty.activity.fragment.goProAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.smarty.R;

/**
 * First screen of the account wizard: its buttons go to the sign-in or the create-account screen.
 */
public class GoProAccountWelcomeFragment extends GoProAccountFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_gopro_add_account_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onSignInClicked();
            }
        });
        view.findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onCreateClicked();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so coming back from the other screens restores this title.
        getActivity().setTitle(getString(R.string.gopro_add_account_welcome));
    }
}
