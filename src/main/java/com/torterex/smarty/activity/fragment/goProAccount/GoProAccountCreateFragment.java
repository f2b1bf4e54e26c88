/*
 * Shows the account sign-up form, checks its fields locally and hands a valid sign-up to
 * GoProAccountService as an intent. onCreateView finds the fields and restores whether the
 * password is masked. onResume sets the title and wires up the mask toggle, the clickable terms
 * and privacy links, the error label and the create button, then logs a tracking event. disableUI
 * and enableUI set the base class's in-flight flag and drive the spinner through mCallbacks, and
 * onActivityCreated shows the spinner again when a request was still in flight.
 */
package com.torterex.smarty.activity.fragment.goProAccount;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.torterex.common.GPCommon;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.service.GoProAccountService;

public class GoProAccountCreateFragment extends GoProAccountFragmentBase {

    private static final String KEY_PASSWORD_SHOWING = "key_password_showing";
    
    /**
     * Character offsets into the gopro_add_account_terms_of_use string that bound the two
     * clickable links; they must match that text and every translation of it, and setSpan throws
     * IndexOutOfBoundsException if the text is shorter than an end offset such as 91.
     */
    private static final int TERMS_OF_USE_SPAN_START = 60;
    private static final int TERMS_OF_USE_SPAN_END = 72;
    
    private static final int PRIVACY_POLICY_SPAN_START = 77;
    private static final int PRIVACY_POLICY_SPAN_END = 91;

    /**
     * Child indexes of the TextSwitcher: the code keeps child 1 displayed while the password is
     * masked and child 0 while it is shown as plain text.
     */
    private static final int TEXT_SWITCHER_HIDE = 0;
    private static final int TEXT_SWITCHER_SHOW = 1;

    private AutoCompleteTextView mFirstName;
    private AutoCompleteTextView mLastName;
    private AutoCompleteTextView mEmail;
    private AutoCompleteTextView mPassword;
    
    private CheckBox mChkbxTermsAndConditions;
    private CheckBox mChkbxNewsletter;
    private Button mBtnCreateAccount;
    private TextView mTxtTermsAndConditions;
    private TextSwitcher mShowHidePassword;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A request started before the fragment was recreated may still be running, so the spinner
        // is brought back up.
        if (mJakartaRequestInFlight) {
            mCallbacks.showSpinner();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_gopro_add_account_create, container, false);
        
        mFirstName = (AutoCompleteTextView) rootView.findViewById(R.id.txt_first_name);
        mLastName = (AutoCompleteTextView) rootView.findViewById(R.id.txt_last_name);
        mEmail = (AutoCompleteTextView) rootView.findViewById(R.id.txt_email);
        mPassword = (AutoCompleteTextView) rootView.findViewById(R.id.txt_password);
        mShowHidePassword = (TextSwitcher) rootView.findViewById(R.id.txt_switcher_show_hide_password);
        mChkbxNewsletter = (CheckBox) rootView.findViewById(R.id.chkbx_newsletter);
        mChkbxTermsAndConditions = (CheckBox) rootView.findViewById(R.id.chkbx_terms_and_conditions);
    
        // With no saved state the field keeps the transformation from its layout; masking is
        // applied here only when child 1 was saved.
        int passwordShowing = TEXT_SWITCHER_HIDE;
        if (savedInstanceState != null) {
            passwordShowing = savedInstanceState.getInt(KEY_PASSWORD_SHOWING, TEXT_SWITCHER_HIDE);
        }

        if (passwordShowing == TEXT_SWITCHER_SHOW) {
            mShowHidePassword.setDisplayedChild(TEXT_SWITCHER_SHOW);
            mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.gopro_add_account_create));
        // Listeners are set in onResume, so they are attached again on each resume; getView() is
        // used because the view exists by this point.
        mShowHidePassword.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextSwitcher switcher = (TextSwitcher) v;
                if (switcher.getDisplayedChild() == TEXT_SWITCHER_SHOW) {
                    mPassword.setTransformationMethod(null);
                    switcher.setDisplayedChild(TEXT_SWITCHER_HIDE);
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    switcher.setDisplayedChild(TEXT_SWITCHER_SHOW);
                }

                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                mPassword.setSelection(mPassword.length());
            }
        });
        
        mTxtTermsAndConditions = (TextView) getView().findViewById(R.id.txt_terms_and_conditions);
        
        SpannableString termsAndConditions = new SpannableString(getString(R.string.gopro_add_account_terms_of_use));
        ClickableSpan termsOfUseClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openBrowser(getString(R.string.gopro_add_account_terms_of_use_url));
            }
                    
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.clickable_onboarding_text));
                ds.setUnderlineText(false);
            }
        };
        
        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openBrowser(getString(R.string.gopro_add_account_privacy_policy_url));
            }
                    
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.clickable_onboarding_text));
                ds.setUnderlineText(false);
            }
        };
        
        /* Make the terms of use and privacy policy parts of the text clickable */
        termsAndConditions.setSpan(termsOfUseClickableSpan, TERMS_OF_USE_SPAN_START, TERMS_OF_USE_SPAN_END,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsAndConditions.setSpan(privacyPolicyClickableSpan, PRIVACY_POLICY_SPAN_START, PRIVACY_POLICY_SPAN_END,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtTermsAndConditions.setText(termsAndConditions);
        // LinkMovementMethod is needed for taps on the ClickableSpans to reach their onClick
        // methods.
        mTxtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView txtError = (TextView) getView().findViewById(R.id.txt_error_msg);
        txtError.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideError(txtError, 0);
            }
        });
        
        initEmailView(mEmail);
        
        mBtnCreateAccount = (Button) getView().findViewById(R.id.btn_create);
        mBtnCreateAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String errorMessage = null;
                
                // Checks run in order and only the first failure is reported; for example, an
                // empty first name hides any email or password problem.
                if (mFirstName.getText().toString().trim().equals("")){
                    errorMessage = getString(R.string.gopro_account_creation_failure_first_name);
                } else if (mLastName.getText().toString().trim().equals("")) {
                    errorMessage = getString(R.string.gopro_account_creation_failure_last_name);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                    errorMessage = getString(R.string.gopro_account_creation_failure_email_address);
                } else if ((mPassword.getText().toString().trim().length() < 8) || (mPassword.getText().toString().trim().length() > 16)) {
                    errorMessage = getString(R.string.gopro_account_creation_failure_password);
                } else if (!mChkbxTermsAndConditions.isChecked()){
                    errorMessage = getString(R.string.gopro_account_creation_failure_terms_and_conditions);
                }
                                
                if (errorMessage != null) {
                    txtError.setText(errorMessage);
                    showError(txtError);
                } else {
                    // disableUI disables the button and marks a request in flight before the
                    // service starts, so the button cannot send a second request meanwhile.
                    disableUI();
                    Bundle create_new_user_bundle = new Bundle();
                    // The keys come from string resources that the service must read with the same
                    // names; the whole bundle is nested under a single extra on the intent.
                    create_new_user_bundle.putString(getString(R.string.gopro_account_service_key_email), mEmail.getText().toString());
                    create_new_user_bundle.putString(getString(R.string.gopro_account_service_key_password), mPassword.getText().toString());
                    create_new_user_bundle.putString(getString(R.string.gopro_account_service_key_first_name), mFirstName.getText().toString());
                    create_new_user_bundle.putString(getString(R.string.gopro_account_service_key_last_name), mLastName.getText().toString());
                    create_new_user_bundle.putBoolean(getString(R.string.gopro_account_service_key_newsletter), mChkbxNewsletter.isChecked());
                    
                    Intent create_new_user_intent = new Intent(getActivity(), GoProAccountService.class) ;
                    create_new_user_intent.setAction("action_create_new_user") ;
                    create_new_user_intent.putExtra(getString(R.string.gopro_account_service_key_create_new_user), create_new_user_bundle);
                    getActivity().startService(create_new_user_intent);
                }
            }
        });
        // Runs on every resume, so coming back to this screen logs another Start event.
        SmartyApp.getTracker().trackEvent("Create Account", "Start", "", 0L);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the displayed child is enough to restore masking, because onCreateView maps child
        // 1 back to a masked field.
        outState.putInt(KEY_PASSWORD_SHOWING, mShowHidePassword.getDisplayedChild());
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Called from the create button before the service starts; the in-flight flag it sets is read
     * again in onActivityCreated after recreation.
     */
    @Override
    public void disableUI() {
        mBtnCreateAccount.setEnabled(false);
        mJakartaRequestInFlight = true;
        mCallbacks.showSpinner();
    }
    
    @Override
    public void enableUI() {
        mBtnCreateAccount.setEnabled(true);
        mJakartaRequestInFlight = false;
        mCallbacks.dismissSpinner();
    }
    
    /**
     * Open a web browser with the GoPro privacy policy or terms of use page in it.
     * Shows a toast with the url if no browser is available.
     *
     * @param url The page to open.
     * @return true if browser opened successfully.
     */
    private boolean openBrowser(String url) {
        boolean result = true;
        
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        
        // The availability check comes first because startActivity throws
        // ActivityNotFoundException when no activity can handle the intent.
        if (!GPCommon.isIntentAvailable(getActivity(), intent)) {
            Toast.makeText(getActivity(), "Visit " + url + " for more info", Toast.LENGTH_LONG).show();
            result = false;
        } else {
            startActivity(intent);
        }
        return result;
    }
}
