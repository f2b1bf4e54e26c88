/*
 * Shows what is stored on the SD card, plus the video timer and remaining-video text, for either
 * one camera or a 3D-ready camera pair, and refreshes when it is notified of camera field changes.
 * The constructor inflates the layout into this view and caches its six TextViews. setCamera must
 * be called before any notification arrives, because both update runnables and the BacPac check
 * read mCamera and mCameraFacade. onDataChanged posts the single-camera or dual-camera runnable,
 * choosing by is3dReady at that moment. A BacPac change separately shows or hides the two on-card
 * views.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.contract.IModelObserver;

import java.util.EnumSet;

public class SdCardStatusView extends RelativeLayout implements IModelObserver<CameraFields> {
    /**
     * The two Status views hold the countdown timer and the videos-remaining text, the two OnCard
     * views hold the card-content text, and the two camera labels are shown only in the dual
     * layout.
     */
    private TextView mStatusFirst;
    private TextView mOnCardFirst;
    private TextView mOnCardSecond;
    private TextView mStatusSecond;
    private TextView mFirstCamera;
    private TextView mSecondCamera;

    /**
     * Null until setCamera; read by both update runnables and by the BacPac check.
     */
    private GoProCamera mCamera;
    private CameraFacade mCameraFacade;

    public SdCardStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated children become children of this RelativeLayout;
        // that is why initChildViews can find them with findViewById on this view.
        inflater.inflate(R.layout.include_sdcard_status, this, true);
        initChildViews();
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        // Any one of these five fields triggers a full rebuild of the texts and visibilities. The
        // layout is chosen again on each notification, so a change in 3D readiness switches
        // layouts on the next matching notification.
        if (changedFields.contains(CameraFields.Mode)
            || changedFields.contains(CameraFields.General)
            || changedFields.contains(CameraFields.GeneralExtended)
            || changedFields.contains(CameraFields.SecondaryCamera)
            || changedFields.contains(CameraFields.CameraVersion)) {

            // post queues the runnable on this view's message queue, so the view changes run on
            // the UI thread. The same Runnable instance is reused for every post.
            post(mCamera.is3dReady() ? mUpdateValuesDualCamera : mUpdateValuesSingleCamera);
        }

        // This check is independent of the one above, so one notification can post both runnables.
        // When it does, this runnable runs second, and its visibility setting wins for both
        // on-card views.
        if (changedFields.contains(CameraFields.BacPac)) {
            post(new Runnable() {
                @Override
                public void run() {

                    final boolean isCameraReady = mCamera.isCameraAttached()
                            && mCamera.isCameraOn();

                    // GONE also removes the views from the RelativeLayout's measurement, not just
                    // from drawing.
                    final int visibility = isCameraReady ? VISIBLE : GONE;

                    mOnCardFirst.setVisibility(visibility);
                    mOnCardSecond.setVisibility(visibility);
                }
            });
        }
    }

    public void setCamera(GoProCamera camera) {
        mCamera = camera;
        // A new facade is built on each call and bound to the application instance, so the facade
        // always matches the camera passed last.
        mCameraFacade = new CameraFacade(SmartyApp.getInstance(), camera);
    }

    private void initChildViews() {
        mOnCardFirst = (TextView) findViewById(R.id.txt_on_card);
        mOnCardSecond = (TextView) findViewById(R.id.txt_on_card_second);
        mStatusSecond = (TextView) findViewById(R.id.txt_video_remaining);
        mStatusFirst = (TextView) findViewById(R.id.txt_video_timer);
        mFirstCamera = (TextView) findViewById(R.id.txt_first_camera);
        mSecondCamera = (TextView) findViewById(R.id.txt_second_camera);
    }

    private void setupTextViewSingle(TextView textView) {
        // COMPLEX_UNIT_PX is used because getDimensionPixelSize has already converted the
        // dimension to pixels; passing the value as sp would scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_medium));
    }

    private void setupTextViewDual(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_small));
    }

    /**
     * Single layout: both camera labels and the second on-card view are hidden, and the remaining
     * views use the medium text size.
     */
    private Runnable mUpdateValuesSingleCamera = new Runnable() {

        @Override
        public void run() {
            mFirstCamera.setVisibility(View.GONE);
            mSecondCamera.setVisibility(View.GONE);
            mOnCardSecond.setVisibility(View.GONE);

            setupTextViewSingle(mOnCardFirst);
            setupTextViewSingle(mStatusFirst);
            setupTextViewSingle(mStatusSecond);

            final boolean isCameraVideo = mCamera.isVideoModeEnabled();
            // The status lines show only in video mode with an SD card present. In photo mode, for
            // example, both are set to GONE, and their old text is left in place but not shown.
            final int visibility = isCameraVideo && !mCameraFacade.isSDMissing() ?
                    View.VISIBLE : View.GONE;

            mStatusSecond.setVisibility(visibility);
            mStatusFirst.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                mStatusSecond.setText(mCameraFacade.getVideosAvailableDetail());
                mStatusFirst.setText(mCameraFacade.getCountDownTimerAsString(true));
            }

            // The card-content text is refreshed whether or not the status lines are visible.
            mOnCardFirst.setText(mCameraFacade.getContentOnCardExpanded());
        }
    };

    /**
     * Dual layout: all four text views and both camera labels are shown at the small text size.
     */
    private Runnable mUpdateValuesDualCamera = new Runnable() {

        @Override
        public void run() {
            mFirstCamera.setVisibility(View.VISIBLE);
            mSecondCamera.setVisibility(View.VISIBLE);
            mOnCardFirst.setVisibility(View.VISIBLE);
            mOnCardSecond.setVisibility(View.VISIBLE);

            setupTextViewDual(mOnCardFirst);
            setupTextViewDual(mStatusFirst);
            setupTextViewDual(mOnCardSecond);
            setupTextViewDual(mStatusSecond);

            final boolean isCameraVideo = mCamera.isVideoModeEnabled();
            final int visibility = isCameraVideo && !mCameraFacade.isSDMissing() ?
                    View.VISIBLE : View.GONE;

            mStatusFirst.setVisibility(visibility);
            mStatusSecond.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                // In this layout the second status view gets the expanded video details, and the
                // first gets the primary timer joined to the secondary camera's available-video
                // text with " / ".
                mStatusSecond.setText(mCameraFacade.getVideoDetailsExpanded());
                mStatusFirst.setText(mCameraFacade.getCountDownTimerAsString(true) + " / " + mCameraFacade.getSecondaryVideosAvailableDetail());

                // The layout params object is changed in place and then set back at the end of
                // this block, so the view picks up the new margin.
                RelativeLayout.LayoutParams textParam = (RelativeLayout.LayoutParams) mStatusSecond.getLayoutParams();

                if (mCamera.getMode() == CameraModes.DualHero) {
                    mStatusFirst.setVisibility(GONE);
                    // In DualHero mode the timer line is hidden, and the details line is moved
                    // right past the second on-card view. getRight comes from the last layout
                    // pass. For example, a right edge of 200 px and a margin of 16 px give a
                    // leftMargin of 216; before the first layout pass, getRight is 0.
                    textParam.leftMargin = mOnCardSecond.getRight() + (int) getResources().getDimension(R.dimen.margin_left_detail_sdcontents);

                } else {
                    // In other dual modes the margin is reset, so a shift left over from an
                    // earlier DualHero pass is undone.
                    textParam.leftMargin = 0;
                }

                mStatusSecond.setLayoutParams(textParam);
            }

            // The primary camera's content goes to the second on-card view and the secondary
            // camera's content to the first.
            mOnCardSecond.setText(mCameraFacade.getContentOnCardExpanded());
            mOnCardFirst.setText(mCameraFacade.getSecondaryContentOnCardExpanded());
        }
    };
}
