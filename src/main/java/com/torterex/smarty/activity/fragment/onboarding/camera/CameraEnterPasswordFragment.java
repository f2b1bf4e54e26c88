/*
 * Collects the Wi-Fi password for the camera named by an SSID and passes it, with the SSID, to the
 * next flow stage. EditWifiConfigHelper wires the continue button, the password watcher and the
 * error views. An entry that looks like a 4- or 6-digit PIN first swaps the instructions for a PIN
 * message with the camera name in bold, and a repeat shows a PIN error. The SSID and whether the
 * PIN message is showing are kept across recreation through saved state.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.flow.IFlowStage;
import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;
import com.torterex.smarty.domain.applogic.EditWifiConfigHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CameraEnterPasswordFragment extends OnboardingFragmentBase implements IFlowStage
{
    /**
     * The same key is used in the arguments, in the saved state and in the bundle passed to the
     * next stage.
     */
    private static final String KEY_SSID = "keySsid";
    private static final String ARG_PIN_ENTERED_TEXT_SHOWING = "arg_pin_entered_text_showing";
    private static final String FONT_PATH_BOLD = "fonts/PFDinTextPro-Medium.ttf";
    private TextView mTxtInstructions;
    private String mSsid;
    private boolean mPinEnteredTextShowing = false;

    public static CameraEnterPasswordFragment newInstance(String ssid)
    {
        CameraEnterPasswordFragment fragment = new CameraEnterPasswordFragment();
        Bundle args = new Bundle();
        args.putString(KEY_SSID, ssid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleId()
    {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Try to get args from the args bundle
        Bundle args = getArguments();
        // The arguments are cleared after reading, so on recreation they are empty and the
        // saved-state branch runs instead, which also restores the PIN-message flag.
        if (args != null && !args.isEmpty())
        {
            // Args were passed. Use them.
            mSsid = args.getString(KEY_SSID);
            args.clear();
        } else if (savedInstanceState != null)
        {
            // Instance state was saved on the last attempt. Use it.
            mSsid = savedInstanceState.getString(KEY_SSID);
            mPinEnteredTextShowing = savedInstanceState.getBoolean(ARG_PIN_ENTERED_TEXT_SHOWING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.f_camera_enter_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Applies only when the fragment is shown as a dialog, where it removes the dialog's title
        // bar.
        if (getDialog() != null)
        {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        mTxtInstructions = (TextView)view.findViewById(R.id.txt_enter_password_instructions);
        // Restores whichever instruction text was showing before recreation.
        if (mPinEnteredTextShowing)
        {
            setPinEnteredInstructions(mSsid);
        } else
        {
            mTxtInstructions.setText(getString(R.string.camera_onboarding_enter_password_instructions, mSsid));
        }

        Button buttonContinue = (Button)view.findViewById(R.id.btn_enter_password_continue);
        final EditText editTxtPassword = (EditText)view.findViewById(R.id.txt_enter_password);
        final TextView errorMsgTv = (TextView)view.findViewById(R.id.error_msg_tv);
        final View errorContainer = view.findViewById(R.id.error_container);
        final EditWifiConfigHelper helper = new EditWifiConfigHelper(getActivity(), null, new Handler(), 0, 0, null);
        helper.setupValidation(false, buttonContinue, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Listener for an entry that is refused. A PIN-like value gets the explanatory
                // instructions the first time and the PIN error on later attempts.
                if (looksLikeAPin(editTxtPassword.getText().toString()))
                {
                    if (!mPinEnteredTextShowing)
                    {
                        setPinEnteredInstructions(mSsid);
                    } else
                    {
                        errorMsgTv.setText(R.string.camera_onboarding_enter_password_pin_entered_dropdown);
                        helper.showError();
                    }
                } else
                {
                    // The length message is set only when length is the problem; otherwise the
                    // error text is left as it was.
                    if (!helper.isValidLength(editTxtPassword.getText().toString()))
                    {
                        errorMsgTv.setText(R.string.wifi_config_length_warning);
                    }
                    helper.showError();
                }
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Listener that moves on with the SSID and the entered password.
                gotoNext(mSsid, editTxtPassword.getText().toString());
            }
        }, null, errorMsgTv, errorContainer, true);
        editTxtPassword.addTextChangedListener(helper.getPasswordWatcher());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(ARG_PIN_ENTERED_TEXT_SHOWING, mPinEnteredTextShowing);
        outState.putString(KEY_SSID, mSsid);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the bundle for the next stage and passes it to the base class under
     * FlowKey.ENTER_PASSWORD.
     */
    private void gotoNext(String ssid, String password)
    {
        Bundle extras = new Bundle();
        extras.putString(KEY_SSID, ssid);
        // The next flow stage reads the password under this key.
        extras.putString(FlowBundleKeys.PASSWORD, password);
        super.gotoNext(FlowKey.ENTER_PASSWORD, extras);
    }

    // Shows the PIN-entered instructions with the camera name part in bold.
    private void setPinEnteredInstructions(String cameraName)
    {
        String errorText1 = getString(R.string.camera_onboarding_enter_password_instructions_pin_entered_1);
        String errorText2 = getString(R.string.camera_onboarding_enter_password_instructions_pin_entered_2, cameraName);
        String errorText3 = getString(R.string.camera_onboarding_enter_password_instructions_pin_entered_3);

        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(errorText1).append(errorText2).append(errorText3);

        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getActivity().getAssets(),
                FONT_PATH_BOLD));
        // The span starts where part 2 begins. With parts of 10 and 8 characters it covers indices
        // 10 to 16, and SPAN_EXCLUSIVE_INCLUSIVE extends it over text inserted at its end.
        sBuilder.setSpan(typefaceSpan, errorText1.length(), errorText1.length() + errorText2.length() - 1,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        mTxtInstructions.setText(sBuilder, TextView.BufferType.SPANNABLE);
        // Setting the flag here means every path that shows this text, including a restore, is
        // recorded for onSaveInstanceState.
        mPinEnteredTextShowing = true;
    }

    private boolean looksLikeAPin(String password)
    {
        // matches() must consume the whole string, so this holds only for exactly four or exactly
        // six digits: "1234" and "123456" match, while "12345" and "12a4" do not.
        return password.matches("^[0-9]{4}|[0-9]{6}$");
    }
}
