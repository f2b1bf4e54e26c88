/*
 * A full-screen activity that clips a local video or still from the stream URI in its intent and
 * shows progress through a ClipProgressFragment. On a failed clip it shows a dialog: OK builds a
 * fresh fragment from the same intent extras and swaps it in, and cancel finishes the activity.
 * The "photo" or "video" label used in that dialog is set whenever the fragment is built and kept
 * across recreation.
 */
package com.torterex.smarty.activity.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment2;
import com.torterex.smarty.activity.fragment.clipAndShare.ClipAndShareProgressFragmentBase;
import com.torterex.smarty.activity.fragment.clipAndShare.ClipProgressFragment;
import com.torterex.smarty.activity.fragment.clipAndShare.IClipAndShareCallbacks;
import com.torterex.smarty.view.ClipViewLayout;

public class ClipVideoMediaLibraryActivity extends SmartyActivityBase implements ClipAndShareProgressFragmentBase.ShareCallbacks, SimpleDialogFragment2.SimpleDialogFragmentListener, IClipAndShareCallbacks
{
    public final static String TAG = ClipVideoMediaLibraryActivity.class.getSimpleName();

    private final static String FRAG_TAG = "frag_tag_clip_video";
    /**
     * Bundle key under which the photo-or-video label survives recreation.
     */
    private static final String ARG_MEDIA_TYPE_STRING = "arg_media_type_string";

    /**
     * Together with the next two keys, names the intent extras that getFragment reads.
     */
    public final static String EXTRA_CLIP_START_POSITION = "EXTRA_CLIP_START_POSITION";
    public final static String EXTRA_CLIP_LENGTH = "EXTRA_CLIP_LENGTH";
    public final static String EXTRA_PROGRESS_SOURCE_URI = "EXTRA_PROGRESS_SOURCE_URI";

    /**
     * Stays empty until getFragment runs or a saved state restores it.
     */
    private String mMediaTypeString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_clip_progress);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (savedInstanceState != null)
        {
            // Restored before the fragment check: if the fragment already exists, getFragment is
            // skipped and the label would otherwise stay empty.
            mMediaTypeString = savedInstanceState.getString(ARG_MEDIA_TYPE_STRING);
        }

        FragmentManager mgr = getSupportFragmentManager();
        // Looking the fragment up by tag avoids adding a second one when the fragment manager has
        // already restored it on recreation.
        Fragment frag = mgr.findFragmentByTag(FRAG_TAG);
        if (frag == null)
        {
            // getFragment also sets mMediaTypeString as a side effect.
            mgr.beginTransaction().add(R.id.fragment_container, getFragment(), FRAG_TAG).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString(ARG_MEDIA_TYPE_STRING, mMediaTypeString);

        super.onSaveInstanceState(outState);
    }

    private Fragment getFragment()
    {
        Uri streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // Missing extras leave the start and length at 0, and the URIs null.
        long clipStartMillis = getIntent().getLongExtra(EXTRA_CLIP_START_POSITION, 0);
        long clipLengthMillis = getIntent().getLongExtra(EXTRA_CLIP_LENGTH, 0);

        // A length equal to ClipViewLayout.STILL_CLIP picks the photo string; any other length
        // picks video.
        mMediaTypeString = getString(clipLengthMillis == ClipViewLayout.STILL_CLIP ? R.string.photo : R.string.video);

        Uri progressSourceUri = getIntent().getParcelableExtra(EXTRA_PROGRESS_SOURCE_URI);

        return ClipProgressFragment.newLocalInstance(streamUri, progressSourceUri, clipStartMillis, clipLengthMillis);
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId)
    {
    }

    @Override
    public void onClipSaveSuccessful()
    {
    }

    @Override
    public void onSimpleDialogOkClick(int which, Bundle params)
    {
        FragmentManager mgr = getSupportFragmentManager();
        // Replace, not add, so the failed fragment is swapped out under the same tag. getFragment
        // works out the label again from the unchanged intent.
        mgr.beginTransaction().replace(R.id.fragment_container, getFragment(), FRAG_TAG).commit();
    }

    @Override
    public void onSimpleDialogCancelClick(int which, Bundle params)
    {
        // Cancel on the failure dialog ends the activity without retrying.
        finish();
    }

    @Override
    public void onClipSaveFailed(String errorMessage)
    {
        // The message embeds mMediaTypeString, so the failure text names a photo or a video as
        // worked out in getFragment.
        showDialog(
                "clip_and_share_failed",
                new DialogFactory()
                {
                    @Override
                    public DialogFragment createDialog()
                    {
                        return new SimpleDialogFragment2.Builder()
                                .setCancelBtnText(getString(android.R.string.cancel))
                                .setOkBtnText(getString(R.string.try_again))
                                .setMessage(
                                        getString(R.string.clip_and_share_fail_msg,
                                                mMediaTypeString)).setTitle(
                                        getString(R.string.clip_and_share_fail_title)).build();
                    };
                });
    }

    @Override
    public void onBackPressedNeedsToWait(boolean shouldWait)
    {
    }

    @Override
    public void onClipShareStarted()
    {
    }

    @Override
    public void onClipShareCanceled()
    {
    }
}
