/*
 * Handles the sign-in screen. onResume finds the views and wires the buttons, which validate the
 * typed email and password and then either show the base class's error banner or lock the UI and
 * start GoProAccountService. Sign in sends the email and password with action "action_sign_in";
 * forgot password sends only the email with "action_forgot_password". disableUI and enableUI
 * toggle both controls, the in-flight flag and the host's spinner together.
 */
package com.torterex.smarty.activity.fragment.goProAccount;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.service.GoProAccountService;

public class GoProAccountSignInFragment extends GoProAccountFragmentBase {

    private Button mBtnSignIn;
    private TextView mTxtForgotPassword;
    private EditText mPassword;
    private AutoCompleteTextView mEmail;

    /**
     * Separate from the base class's protected field of the same name; disableUI, enableUI and
     * onActivityCreated all use this one. It is not written to the saved state, so a new instance
     * starts false.
     */
    private boolean mJakartaRequestInFlight = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Puts the spinner back when this same instance builds its activity again while a request
        // is still marked in flight.
        if (mJakartaRequestInFlight) {
            mCallbacks.showSpinner();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_gopro_add_account_sign_in, container, false);
    }
	
	 @Override
	    public void onResume() {
		 super.onResume();
	     getActivity().setTitle(getString(R.string.gopro_add_account_sign_in));
	      
	      // Views and listeners are looked up again on every resume, so the buttons that disableUI
	      // and enableUI touch are set only after the first onResume.
	      mEmail = (AutoCompleteTextView) getView().findViewById(R.id.txt_email);
		  mPassword = (EditText) getView().findViewById(R.id.txt_password);
		  final TextView txtError = (TextView) getView().findViewById(R.id.txt_error_msg);
		  
		  txtError.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // A tap on the banner reschedules its hide to run at once instead of waiting
	                // out the 3000 ms.
	                hideError(txtError, 0);
	            }
	        });
		  initEmailView(mEmail);

	      mBtnSignIn = (Button) getView().findViewById(R.id.btn_sign_in);
	      mTxtForgotPassword = (TextView) getView().findViewById(R.id.txt_forgot_password);
	                
	      mBtnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String failDialogText = null;

				// Email format is checked first, so a bad email hides any password problem. The
				// password passes if its trimmed length is 8 to 16; e.g. "  abcd1234  " trims to 8
				// and passes, though the untrimmed text is what gets sent.
				if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
					failDialogText = getString(R.string.gopro_account_creation_failure_email_address);
				} else if (mPassword.getText().toString().trim().length() < 8 || 
							mPassword.getText().toString().trim().length() > 16) {
					failDialogText = getString(R.string.gopro_account_creation_failure_password);
				}

				if (failDialogText != null) {
					txtError.setText(failDialogText);
					showError(txtError);
				} else {
                    disableUI();
					Bundle signInBundle = new Bundle();
					signInBundle.putString(getString(R.string.gopro_account_service_key_email), 
							mEmail.getText().toString());
					signInBundle.putString(getString(R.string.gopro_account_service_key_password), 
							mPassword.getText().toString());

					Intent signInIntent = new Intent(getActivity(), GoProAccountService.class);
                    signInIntent.setAction("action_sign_in");
					// Email and password travel in a nested Bundle under the sign-in-user key,
					// while forgot password puts the email straight on the intent.
					signInIntent.putExtra(getString(R.string.gopro_account_service_key_sign_in_user), signInBundle);
					getActivity().startService(signInIntent);
				}
			}
		});

	    mTxtForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
					txtError.setText(getString(R.string.gopro_account_creation_failure_email_address));
					showError(txtError);
				} else {
                    disableUI();
					Intent forgotPasswordIntent = new Intent(getActivity(), GoProAccountService.class);
					forgotPasswordIntent.setAction("action_forgot_password");
					forgotPasswordIntent.putExtra(
							getString(R.string.gopro_account_service_key_email), 
							mEmail.getText().toString());
					getActivity().startService(forgotPasswordIntent);
				}
			}
		});
	    }
	    
	    @Override
	    public void disableUI(){
	        mBtnSignIn.setEnabled(false);
	        mTxtForgotPassword.setEnabled(false);
            mJakartaRequestInFlight = true;
            mCallbacks.showSpinner();
	    }

        @Override
        public void enableUI(){
            mBtnSignIn.setEnabled(true);
            mTxtForgotPassword.setEnabled(true);
            mJakartaRequestInFlight = false;
            mCallbacks.dismissSpinner();
        }

}
