/*
 * Provides the shared base for the account fragments. It binds to the host activity through
 * IGoProAccountCallbacks on attach and drops it on detach, and offers empty enableUI and disableUI
 * hooks for subclasses. It also fills an email field with a dropdown of account names and slides a
 * TextView error banner in and out. showError always ends by calling hideError, which reuses one
 * hide Runnable kept in the banner's view tag, so each new error restarts the countdown instead of
 * queuing another.
 */
package com.torterex.smarty.activity.fragment.goProAccount;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.cloud.GoogleSignInFacade;

import retrofit.RetrofitError;

public class GoProAccountFragmentBase extends Fragment {

    /**
     * Contract the host activity must implement; onAttach casts the activity to it, so a host
     * without it fails at attach time rather than on first use.
     */
    public interface IGoProAccountCallbacks {
        String KEY_RESULT_BUNDLE = "result_bundle";
        String KEY_HAS_YOUTUBE_CHANNEL = "has_youtube_channel";

        void onWelcome();
        void onSignInClicked();
        void onCreateClicked();
        void onFailure(String message);
        void onRetrofitError(RetrofitError e);
        void finishOk(String token);
        void finishOk(Bundle result);
        void finishFail();
        void addOrRefreshAccount(String name,String email,String password,String token,String refreshToken);
        GoogleSignInFacade getGoogleSignInFacade();
        void showOkDialog(final String title, final String message);
        void showTwoButtonDialog(final String title,
                                 final String message,
                                 final boolean isCancelable,
                                 final boolean isHorizontal,
                                 final String positiveButtonText,
                                 final String negativeButtonText,
                                 final DialogInterface.OnClickListener callback);
        void dismissSpinner();
        void showSpinner();
    }

    /**
     * Set in onAttach and cleared in onDetach, so it may only be used while the fragment is
     * attached.
     */
    protected IGoProAccountCallbacks mCallbacks;
    protected boolean mJakartaRequestInFlight = false;


    private static final int ERROR_MESSAGE_LENGTH = 3000;
    private static final int ERROR_MESSAGE_ANIMATION_LENGTH = 500;
    /**
     * Last slide-out animator started by a hide Runnable, kept so showError can stop a banner that
     * is leaving; it is shared by every banner of this fragment.
     */
    private ObjectAnimator mHideAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallbacks = (IGoProAccountCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's text so the message names the host that lacks the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement IGoProAccountCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Allow the activity to be released to prevent memory leaks.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Empty here; GoProAccountSignInFragment overrides both to toggle its buttons, its in-flight
     * flag and the spinner.
     */
    public void enableUI(){
    }
    
    public void disableUI(){
    }

    /**
     * Shows one dropdown row per account name using listitem_users, and opens the list when the
     * field gains focus or is tapped while focused and empty.
     */
    protected void initEmailView(final AutoCompleteTextView emailView) {
        String[] emails = AccountManagerHelper.getAccountNames(getActivity());
        ArrayAdapter<String> emailStrings = new ArrayAdapter<String>(getActivity(), R.layout.listitem_users, emails);
        emailStrings.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        emailView.setAdapter(emailStrings);
        emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (emailView.hasFocus()) {
                    emailView.showDropDown();
                }
            }
        });

        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only reopens the list while the field is focused and still empty, so it
                // does not pop up over typed text.
                if (emailView.hasFocus() && emailView.getText().length() == 0) {
                    emailView.showDropDown();
                }
            }
        });
    }

    /**
     * Slides the banner down from its own height above to y=0 over 500 ms, then schedules the
     * slide out after 3000 ms. If the banner is already visible, only the hide timer restarts, so
     * repeated errors keep it on screen. A banner that is sliding out is stopped, and so hidden,
     * and slides in again.
     */
    protected void showError(final TextView errorMessage) {
        // The target check keeps a new error from stopping the slide-out of some other banner held
        // in the shared mHideAnimator.
        if (mHideAnimator != null && mHideAnimator.isRunning() && mHideAnimator.getTarget() == errorMessage) {
            mHideAnimator.cancel();
        }
        if (errorMessage.getVisibility() == View.INVISIBLE) {
            Runnable showError = new Runnable() {
                @Override
                public void run() {
                    // Runs from y = -height to 0, e.g. from -48 to 0 for a 48 px banner, so it
                    // drops in from just above its final place.
                    ObjectAnimator animatorOnScreen = ObjectAnimator.ofFloat(errorMessage, "y",
                            -1*errorMessage.getHeight(), 0f).setDuration(ERROR_MESSAGE_ANIMATION_LENGTH);
                    animatorOnScreen.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Visible only once movement starts, so the banner never flashes at
                            // its laid-out spot first.
                            errorMessage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animatorOnScreen.start();
                }
            };

            // Posted to the view's queue, so getHeight is read when the Runnable runs on the UI
            // thread rather than at call time.
            errorMessage.post(showError);
        }
        // Runs whether or not the banner was already showing, so the 3000 ms countdown always
        // starts from the latest error.
        hideError(errorMessage, ERROR_MESSAGE_LENGTH);
    }

    /**
     * Slides the banner out after delay milliseconds; a delay of 0 runs it on the next pass of the
     * view's queue. The Runnable is made once per TextView and cached in its tag, so that tag must
     * hold nothing else, as it is cast to Runnable.
     */
    protected void hideError(final TextView errorMessage, int delay) {
        Runnable hideRunnable;
        Object tag = errorMessage.getTag();

        if (tag != null) {
            hideRunnable = (Runnable) tag;
            // Drops the pending hide so the banner never has two queued; the repost below sets the
            // new deadline.
            errorMessage.removeCallbacks(hideRunnable);
        } else {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator animatorOffScreen = ObjectAnimator.ofFloat(errorMessage, "y",
                            0f, -1*errorMessage.getHeight()).setDuration(ERROR_MESSAGE_ANIMATION_LENGTH);
                    animatorOffScreen.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // INVISIBLE is the state showError tests to decide whether to slide in
                            // again; Android also calls onAnimationEnd after a cancel, so a
                            // stopped slide-out lands here too.
                            errorMessage.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    // Stored before start so a later showError can cancel this slide-out.
                    mHideAnimator = animatorOffScreen;
                    animatorOffScreen.start();
                }
            };

            errorMessage.setTag(hideRunnable);

        }
        errorMessage.postDelayed(hideRunnable, delay);

    }
}
