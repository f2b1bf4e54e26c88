/*
 * One step of the camera-preparation intro. It plays a looping raw video, shows an instruction
 * string, can show a support link, and moves the flow on from its FlowKey when continue is tapped.
 * Setup values come from the newInstance arguments the first time and from saved state after
 * recreation, along with the video position so playback resumes where it stopped. The analytics
 * step event fires only on first creation. While the screen is started the action bar elevation is
 * 0, and it is restored on stop.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;

/**
 * Displays a looping video, a textual instruction and the ability to move forwards.
 *
 */
public class CameraIntroFragment extends OnboardingFragmentBase {
    private static final String TAG = CameraIntroFragment.class.getSimpleName();
    private static final String KEY_FLOW_KEY = "keyFlowKey";
    private static final String KEY_VIDEO_ID = "keyVideoId";
    private static final String KEY_TEXT_ID = "keyTextId";
    private static final String KEY_CURRENT_POSITION = "keyCurrentPosition";
    private static final String KEY_SHOW_SUPPORT_LINK = "keyShowSupportLink";
    private static final String KEY_FIRED_ANALYTICS_EVENT = "keyFiredAnalyticsEvent";
    private VideoView mVideoView;
    private FlowKey mFlowKey;
    private int mVideoId;
    private int mTextId;
    private int mCurrentPostion;
    private View mSupportLinkView;
    private boolean mShowSupportLink;
    private float mElevation;

    /**
     * videoId is a raw resource id that onStart turns into a URI; textId is the string resource
     * for the instructions.
     */
    public static CameraIntroFragment newInstance(FlowKey flowKey, int videoId, int textId, boolean showSupportLink) {
        CameraIntroFragment frag = new CameraIntroFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FLOW_KEY, flowKey);
        args.putInt(KEY_VIDEO_ID, videoId);
        args.putInt(KEY_TEXT_ID, textId);
        args.putBoolean(KEY_SHOW_SUPPORT_LINK, showSupportLink);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays false on first creation; the saved-state branch reads true because
        // onSaveInstanceState always writes true.
        boolean firedAnalyticsEvent = false;

        // Try to get args from the args bundle
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            // Args were passed. Use them.
            mFlowKey = (FlowKey) args.getSerializable(KEY_FLOW_KEY);
            mTextId = args.getInt(KEY_TEXT_ID);
            mVideoId = args.getInt(KEY_VIDEO_ID);
            mShowSupportLink = args.getBoolean(KEY_SHOW_SUPPORT_LINK);

            // Clearing the arguments makes a recreated fragment take the saved-state branch, which
            // also carries the video position and the analytics flag.
            args.clear();
        } else if (savedInstanceState != null) {
            // Instance state was saved on the last attempt. Use it.
            mFlowKey = (FlowKey) savedInstanceState.getSerializable(KEY_FLOW_KEY);
            mTextId = savedInstanceState.getInt(KEY_TEXT_ID);
            mVideoId = savedInstanceState.getInt(KEY_VIDEO_ID);
            mShowSupportLink = savedInstanceState.getBoolean(KEY_SHOW_SUPPORT_LINK);
            mCurrentPostion = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0);
            firedAnalyticsEvent = savedInstanceState.getBoolean(KEY_FIRED_ANALYTICS_EVENT);
        }

        // INTRO1 maps to step 0, INTRO2 to 1 and INTRO3 to 2; any other key leaves step at 0.
        if (!firedAnalyticsEvent) {
            int step = 0;

            switch (mFlowKey) {
                case INTRO1:
                    step = 0;
                    break;
                case INTRO2:
                    step = 1;
                    break;
                case INTRO3:
                    step = 2;
                    break;
            }

            AnalyticsDispatcher.getInstance().dispatch("camera-instruction-step",
                    Analytics.GTM.CameraSetup.getCameraInstructionStepMap(step));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_camera_intro, container, false);

        view.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNext(mFlowKey, null);
            }
        });

        mVideoView = (VideoView) view.findViewById(R.id.videoview);

        TextView instructionsTv = (TextView) view.findViewById(R.id.instructions_tv);
        instructionsTv.setText(mTextId);

        // Set only when requested; onStart treats a non-null view as the signal to show the link
        // and wire its click.
        if (mShowSupportLink)
            mSupportLinkView = view.findViewById(R.id.suppoort_link_tv);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mSupportLinkView != null) {
            mSupportLinkView.setVisibility(View.VISIBLE);
            mSupportLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchBrowserWithSupportWebsite();
                }
            });
        }

        // Draws the video surface above the window rather than behind it.
        mVideoView.setZOrderOnTop(true);

        // Elevation is changed only on Lollipop and later; the value kept here is put back in
        // onStop under the same check, so the two must stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ActionBar actionBar = ((SmartyActivityBase) getActivity()).getSupportActionBar();
            mElevation = actionBar.getElevation();
            actionBar.setElevation(0);
        }

        // Builds an android.resource URI from the package name and the numeric resource id.
        String path = "android.resource://" + getActivity().getPackageName() + "/" + mVideoId;
        mVideoView.setVideoURI(Uri.parse(path));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Seeking after preparation restores the saved position, which is 0 on first
                // creation.
                mp.setLooping(true);
                mVideoView.seekTo(mCurrentPostion);
                mVideoView.start();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ActionBar actionBar = ((SmartyActivityBase) getActivity()).getSupportActionBar();
            actionBar.setElevation(mElevation);
        }
    }

    @Override
    public int getTitleId() {
        return R.string.prepare_your_camera;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_FIRED_ANALYTICS_EVENT, true);   // fired in onCreate.  Avoids this getting fired during orientation changes.
        // The null check covers state saved before onCreateView has created the video view.
        outState.putInt(KEY_CURRENT_POSITION, mVideoView != null ? mVideoView.getCurrentPosition() : 0);
        outState.putBoolean(KEY_SHOW_SUPPORT_LINK, mShowSupportLink);
        outState.putSerializable(KEY_FLOW_KEY, mFlowKey);
        outState.putInt(KEY_VIDEO_ID, mVideoId);
        outState.putInt(KEY_TEXT_ID, mTextId);
    }

    /**
     * Opens the support page in whichever app handles ACTION_VIEW for the link.
     */
    private void launchBrowserWithSupportWebsite() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.vendor.example/support"));
        getActivity().startActivity(i);
    }
}
