/*
 * Hosts one progress fragment that saves or shares media from a remote camera, and routes back
 * presses, gate-service connection and dialog answers to it. onCreate reuses the fragment kept
 * under FRAG_TAG, or asks getFragment for a new one. getFragment picks a relay-share fragment
 * (photo or video) or a clip fragment from intent extras, and records the media word that dialog
 * messages use. A back press goes to the fragment first, and the fragment answers through
 * onBackPressedNeedsToWait; a wait answer shows a confirm dialog. A failed save shows a retry
 * dialog. Analytics events take "share-" or "clip-" names from the relay flag.
 */
package com.torterex.smarty.activity.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment2;
import com.torterex.smarty.activity.fragment.clipAndShare.ClipAndShareProgressFragmentBase;
import com.torterex.smarty.activity.fragment.clipAndShare.ClipProgressFragment;
import com.torterex.smarty.activity.fragment.clipAndShare.IClipAndShareCallbacks;
import com.torterex.smarty.activity.fragment.clipAndShare.RelayShareProgressFragment;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.smarty.view.ClipViewLayout;

public class ClipVideoRemoteActivity extends RemoteActivityBase implements ClipAndShareProgressFragmentBase.ShareCallbacks, SimpleDialogFragment2.SimpleDialogFragmentListener, IClipAndShareCallbacks {

    public static final String TAG = ClipVideoRemoteActivity.class.getSimpleName();
    public static final String EXTRA_CLIP_START_POSITION = "EXTRA_CLIP_START_POSITION";
    public static final String EXTRA_CLIP_LENGTH = "EXTRA_CLIP_LENGTH";
    public static final String EXTRA_PROGRESS_SOURCE_URI = "EXTRA_PROGRESS_SOURCE_URI";
    public static final String BUNDLE_EXTRA_INPUT_TAG = "bundle_extra_input_tag";

    //the remote base URI
    public static final String EXTRA_REMOTE_URI_BASE = "extra_remote_uri_base";
    //the remote thumb URI
    public static final String EXTRA_REMOTE_THUMBNAIL_URI = "extra_remote_thumbnail_uri";
    //is this relay share or camera share
    public static final String EXTRA_RELAY_SHARE = "extra_relay_share";
    //the thumbnail ID for relay share
    public static final String EXTRA_THUMBNAIL_ID = "extra_thumbnail_id";
    //is it a still
    public static final String EXTRA_IS_STILL = "extra_is_still";
    //what's the total length of the thing we're creating (for progress bar purposes)
    public static final String EXTRA_PROGRESS_SOURCE_LENGTH = "extra_progress_source_length";

    /**
     * These values are stored in each dialog's input bundle under BUNDLE_EXTRA_INPUT_TAG, so the
     * shared OK and Cancel callbacks can tell which dialog was answered; Bundle.getInt returns 0
     * for a missing key, so an untagged dialog would be handled as the wait dialog.
     */
    public static final int BUNDLE_EXTRA_WAIT_TO_BACK_DIALOG = 0;
    public static final int BUNDLE_EXTRA_FAIL_DIALOG = 1;
    /**
     * The fragment is added under this tag, so after recreation onCreate finds the restored
     * fragment instead of adding a second one on top.
     */
    private static final String FRAG_TAG = "frag_tag_clip_video";
    private static final String ARG_MEDIA_TYPE_STRING  ="arg_media_type_string";

    private ClipAndShareProgressFragmentBase mCurrentFragment;
    /**
     * Holds the localized "photo" or "video" word that goes into both dialog messages.
     */
    private String mMediaTypeString = "";
    private boolean mIsRelayShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_clip_progress);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (savedInstanceState != null) {
            // Restored here because getFragment, which normally sets this word, is skipped when
            // the fragment survives recreation.
            mMediaTypeString = savedInstanceState.getString(ARG_MEDIA_TYPE_STRING);
        }

        FragmentManager mgr = getSupportFragmentManager();
        mCurrentFragment = (ClipAndShareProgressFragmentBase) mgr.findFragmentByTag(FRAG_TAG);
        // Read on every creation, not just the first: getFragment branches on it, and the
        // analytics callbacks need it even when the fragment was restored.
        mIsRelayShare = getIntent().getBooleanExtra(EXTRA_RELAY_SHARE, false);

        // Null on a first start; after recreation the FragmentManager has restored the tagged
        // fragment, and building another would duplicate the job.
        if (mCurrentFragment == null) {

            mCurrentFragment = getFragment();
            mgr.beginTransaction().add(R.id.fragment_container, mCurrentFragment, FRAG_TAG).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_MEDIA_TYPE_STRING, mMediaTypeString);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a fresh fragment from the intent extras and sets mMediaTypeString as a side effect.
     * onCreate calls it, and so does the retry in the failure dialog, so a retry repeats the same
     * job and sends another "started" analytics event.
     */
    private ClipAndShareProgressFragmentBase getFragment(){
        ClipAndShareProgressFragmentBase frag;

        if (mIsRelayShare) {
            long thumbnailId = getIntent().getLongExtra(EXTRA_THUMBNAIL_ID, 0);
            String remoteUriBase = getIntent().getStringExtra(EXTRA_REMOTE_URI_BASE);
            Uri thumbnailUri = getIntent().getParcelableExtra(EXTRA_REMOTE_THUMBNAIL_URI);
            // The default is true, so a relay share without this extra is treated as a photo.
            boolean isStill = getIntent().getBooleanExtra(EXTRA_IS_STILL, true);

            if (isStill) {
                frag = RelayShareProgressFragment.newImageInstance(thumbnailId, mCamera.getGuid(), remoteUriBase, thumbnailUri);
                mMediaTypeString = getString(R.string.photo);
            } else {
                // Only the video branch passes a progress source and total length; an absent
                // length reads as 0.
                Uri progressUri = getIntent().getParcelableExtra(EXTRA_PROGRESS_SOURCE_URI);
                long progressLength = getIntent().getLongExtra(EXTRA_PROGRESS_SOURCE_LENGTH, 0);
                frag = RelayShareProgressFragment.newVideoInstance(thumbnailId, mCamera.getGuid(), remoteUriBase, thumbnailUri, progressUri, progressLength);
                mMediaTypeString = getString(R.string.video);
            }

            AnalyticsDispatcher.getInstance().dispatch("share-save-started");
        } else {
            Uri streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            long clipStartMillis = getIntent().getLongExtra(EXTRA_CLIP_START_POSITION, 0);
            long clipLengthMillis = getIntent().getLongExtra(EXTRA_CLIP_LENGTH, 0);
            Uri progressSourceUri = getIntent().getParcelableExtra(EXTRA_PROGRESS_SOURCE_URI);
            // A clip length equal to ClipViewLayout.STILL_CLIP names the item a photo; every other
            // length names it a video.
            mMediaTypeString = getString(clipLengthMillis == ClipViewLayout.STILL_CLIP ? R.string.photo : R.string.video);

            frag = ClipProgressFragment.newRemoteInstance(streamUri, progressSourceUri, clipStartMillis, clipLengthMillis);

            // The start event carries a map built from the clip length.
            AnalyticsDispatcher.getInstance().dispatch("clip-save-started", Analytics.GTM.ClipFromCamera.getClipSaveStartedMap(clipLengthMillis));
        }
        return frag;

    }
    @Override
    public void onBackPressed() {
        //pass this back to the fragment to handle.
        if (mCurrentFragment != null) {
            // The fragment decides whether leaving must wait and reports back through
            // onBackPressedNeedsToWait; the activity's own back handling runs directly only when
            // no fragment is held.
            mCurrentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onGateServiceConnected(ICameraConnectedGate service) {
        super.onGateServiceConnected(service);
        if (mCurrentFragment != null) {
            // Hands the connected gate service to the held fragment; if no fragment is held,
            // nothing is forwarded.
            mCurrentFragment.setGateService(service);
        }
    }

    @Override
    protected void onWiFiConnectionLost() {
        // we don't care if this happens since we're most likely no longer talking to the camera
    }

    @Override
    protected void onReconnection(String ssid) {
        // we don't currently care about reconnection since we're most likely no longer talking to the camera
    }


    @Override
    public void onBackPressedNeedsToWait(boolean shouldWait) {
        if (!shouldWait){
            // Calls super rather than this class's onBackPressed, which would hand the press back
            // to the fragment and never leave.
            super.onBackPressed();
        }else {

            // Only the wait branch reaches this point; the input bundle marks the dialog so
            // onSimpleDialogOkClick and onSimpleDialogCancelClick take the wait case.
            showDialog("wait_to_back", new SmartyActivityBase.DialogFactory() {
                @Override
                public DialogFragment createDialog() {
                    Bundle inputs = new Bundle();
                    inputs.putInt(BUNDLE_EXTRA_INPUT_TAG, BUNDLE_EXTRA_WAIT_TO_BACK_DIALOG);
                    // we are still waiting, show the dialog
                    return new SimpleDialogFragment2
                            .Builder()
                            .setCancelBtnText(getString(android.R.string.cancel))
                            .setOkBtnText(getString(R.string.wait_for_upload_ok))
                            .setMessage(getString(R.string.wait_for_upload_msg, mMediaTypeString))
                            .setTitle(getString(R.string.wait_for_upload_title))
                            .setInput(inputs)
                            .build();
                }
            });
        }
    }

    @Override
    public void onSimpleDialogOkClick(int which, Bundle params) {
        // Both dialogs share these callbacks, so the stored tag picks the branch; any tag value
        // other than the two constants does nothing.
        int dialogTag = params.getInt(BUNDLE_EXTRA_INPUT_TAG);
        switch (dialogTag) {
            case BUNDLE_EXTRA_WAIT_TO_BACK_DIALOG:
                //notify the fragment we've confirmed to back out.
                if (mCurrentFragment != null) {
                    // The fragment is told first so it can react to the confirmed exit before the
                    // activity leaves.
                    mCurrentFragment.onSimpleDialogOkClick(which, params);
                }
                //Then go back.
                super.onBackPressed();
                break;
            case BUNDLE_EXTRA_FAIL_DIALOG:
                // The retry builds a new fragment from the same extras and replaces the old one
                // under the same tag, so later lookups in onCreate find the new one;
                // mMediaTypeString is also set again.
                mCurrentFragment = getFragment();
                FragmentManager mgr = getSupportFragmentManager();
                mgr.beginTransaction().replace(R.id.fragment_container, mCurrentFragment, FRAG_TAG).commit();
                break;
        }
    }

    @Override
    public void onSimpleDialogCancelClick(int which, Bundle params) {
        int dialogTag = params.getInt(BUNDLE_EXTRA_INPUT_TAG);
        switch (dialogTag) {
            case BUNDLE_EXTRA_WAIT_TO_BACK_DIALOG:
                //notify the fragment that we've cancelled backing out.
                if (mCurrentFragment != null) {
                    mCurrentFragment.onSimpleDialogCancelClick(which, params);
                }
                break;
            case BUNDLE_EXTRA_FAIL_DIALOG:
                // Declining the retry ends the activity.
                finish();
                break;
        }
    }

    ///////////////////
    /// ANALYTICS
    /// ///////////////

    @Override
    public void onClipSaveSuccessful() {
        // Only the event name depends on the relay flag; no data is attached.
        if (mIsRelayShare) {
            AnalyticsDispatcher.getInstance().dispatch("share-save-successful");
        } else {
            AnalyticsDispatcher.getInstance().dispatch("clip-save-successful");
        }
    }

    @Override
    public void onClipSaveFailed(final String errorMessage) {

        // The dialog shows only the media word; the error message goes to analytics alone.
        showDialog("clip_and_share_failed", new SmartyActivityBase.DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                Bundle inputs = new Bundle();
                inputs.putInt(BUNDLE_EXTRA_INPUT_TAG, BUNDLE_EXTRA_FAIL_DIALOG);
                // the save failed, offer to try again
                return new SimpleDialogFragment2
                        .Builder()
                        .setCancelBtnText(ClipVideoRemoteActivity.this.getString(android.R.string.cancel))
                        .setOkBtnText(ClipVideoRemoteActivity.this.getString(R.string.try_again))
                        .setMessage(ClipVideoRemoteActivity.this.getString(R.string.clip_and_share_fail_msg, mMediaTypeString))
                        .setTitle(ClipVideoRemoteActivity.this.getString(R.string.clip_and_share_fail_title))
                        .setInput(inputs)
                        .build();
            }
        });
        if (mIsRelayShare) {
            AnalyticsDispatcher.getInstance().dispatch("share-save-failed", Analytics.GTM.ShareFromCamera.getShareSaveFaileddMap(errorMessage));
        } else {
            AnalyticsDispatcher.getInstance().dispatch("clip-save-failed", Analytics.GTM.ClipFromCamera.getClipSaveFailedMap(errorMessage));
        }
    }

    @Override
    public void onClipShareStarted() {
        // Reports that sharing began, named by the relay flag like the other events.
        if (mIsRelayShare) {
            AnalyticsDispatcher.getInstance().dispatch("share-started");
        } else {
            AnalyticsDispatcher.getInstance().dispatch("clip-share-started");
        }
    }

    @Override
    public void onClipShareCanceled() {
        // we don't care
    }
}
