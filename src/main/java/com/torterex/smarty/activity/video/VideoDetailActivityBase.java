/*
 * Holds the screen logic shared by video detail activities. It reads the title, type, media id and
 * clip flag from the launching intent, goes full screen, creates the canvas holder for the player
 * view and asks the subclass to build the video detail. Each lifecycle and state callback is
 * forwarded to a VideoDetailHolder, which passes it on to the detail once the detail exists, so
 * subclasses may build the detail asynchronously. The base inflates the video and share menus and
 * handles the delete and info items. Subclasses supply the detail, the share intent and the delete
 * itself.
 */
package com.torterex.smarty.activity.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.MediaInfoActivity;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.view.CanvasHolderFactory;

public abstract class VideoDetailActivityBase extends SmartyActivityBase {
    private static final String TAG = VideoDetailActivityBase.class.getSimpleName();
    public static final String EXTRA_FILENAME = "extra_filename";
    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_USER_ID = "extra_gopro_user_id";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_VIDEO_TITLE = "extra_title";
    public static final String EXTRA_VIDEO_URL_STRING = "extra_video_url_string";
    public static final String EXTRA_START_CLIP = "extra_start_clip";
    protected static final int CODE_POSTS_FOR_USER = 1;

    /**
     * Set only when the launching intent carries EXTRA_START_CLIP; subclasses pass it to the
     * builder to start clip mode automatically.
     */
    protected boolean mIsClipModeRequested;
    protected UriMatcher mUriMatcher;
    protected VideoDetailType mType;
    /**
     * Defaults to 0 when the intent has no EXTRA_ID.
     */
    protected long mCurrentMediaId;
    protected ICanvasHolder mCanvasHolder;
    protected ShareActionProvider mShareActionProvider;
    /**
     * Created with the activity, so lifecycle calls can reach it before any detail is built.
     */
    protected final VideoDetailHolder mVideoDetailHolder = new VideoDetailHolder();

    @Override
    protected boolean shouldIncludeToolbarByViewStub() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.a_video_detail);

        Intent intent = getIntent();
        String title = intent.getExtras().getString(EXTRA_VIDEO_TITLE);
        // An empty or missing title leaves the default title in place.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        mType = (VideoDetailType) intent.getSerializableExtra(EXTRA_TYPE);
        mCurrentMediaId = intent.getLongExtra(EXTRA_ID, 0);

        if (intent.hasExtra(EXTRA_START_CLIP)) {
            mIsClipModeRequested = intent.getBooleanExtra(EXTRA_START_CLIP, false);
            // Removed after reading, so later reads of getIntent() no longer see the request.
            intent.removeExtra(EXTRA_START_CLIP);
            Log.d(TAG, "should start clip mode " + mIsClipModeRequested);
        }

        mCanvasHolder = CanvasHolderFactory.createCanvasHolder(findViewById(R.id.video_player));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCanvasHolder = CanvasHolderFactory.createCanvasHolder(findViewById(R.id.video_player));

        // The subclass may answer later from a background task; the holder then gives the detail
        // the start, resume and restore calls it has already received.
        buildVideoDetail(new IVideoDetailListener() {
            @Override
            public void onVideoDetailAvailable(IVideoDetail videoDetail) {
                mVideoDetailHolder.onVideoDetailAvailable(videoDetail);
            }
        });
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        // Only marks the start task; the detail's own onStart is called from the holder's start
        // gate, which also waits for the detail.
        mVideoDetailHolder.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the detail directly and registers the start task again in the holder.
        mVideoDetailHolder.onStop();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        mVideoDetailHolder.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        mVideoDetailHolder.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mVideoDetailHolder.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mVideoDetailHolder.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false, so the activity never reports the event as consumed, whatever the detail
        // does with it.
        getVideoDetail().onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu pMenu) {
        getMenuInflater().inflate(R.menu.menu_video_detail, pMenu);
        // Share items are added after the video detail menu on every menu build, including
        // rebuilds from invalidateOptionsMenu.
        inflateShareMenuItem(pMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        // Every branch falls through to the superclass result, so delete and info are not reported
        // as handled here.
        switch (pItem.getItemId()) {
            case R.id.menu_item_delete:
                final SimpleDialogFragment pFragment = SimpleDialogFragment.newInstance(
                        getString(R.string.delete_confirmation_title),
                        getString(R.string.delete_confirmation_body),
                        getString(R.string.ok_label));

                pFragment.setOnOkClick(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //make sure the player is off, so we can remove the video
                        mVideoDetailHolder.release();

                        // Subclass hook; the default implementation here does nothing.
                        onMediaDeleteRequested();
                    }
                });

                pFragment.show(getSupportFragmentManager(), "Media_Delete");
                break;

            case R.id.menu_item_info:
                Intent mediaDetailsIntent = new Intent(this, MediaInfoActivity.class);
                // mGoProUserId comes from SmartyActivityBase; the media id is sent under the cloud
                // id key.
                mediaDetailsIntent.putExtra("GOPRO_USERID", mGoProUserId);
                mediaDetailsIntent.putExtra("MEDIA_CLOUDID", mCurrentMediaId);
                startActivity(mediaDetailsIntent);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String pNewGoProUserId) {
        // intentionally blank.. we aren't worried about account changing etc
    }

    /**
     * Returns the current video detail held by the activity.
     */
    protected IVideoDetail getVideoDetail() {
        // Before a detail is built, this returns the holder's placeholder EMPTY_VIDEO_DETAIL, so
        // callers need no null check.
        return mVideoDetailHolder.getVideoDetail();
    }

    /**
     * Called if the user requests a delete and has confirmed the activity.
     */
    protected void onMediaDeleteRequested() {
    }

    /**
     * Called once the media has been deleted.
     */
    protected void onMediaDeleted() {
        Toast.makeText(this, R.string.delete_confirmation, Toast.LENGTH_SHORT).show();
        //close the activity
        VideoDetailActivityBase.this.finish();
    }

    /**
     * Used to attach the share intent in the menu.
     * 
     * @param menu Any menu.
     */
    protected void inflateShareMenuItem(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_media, menu);
        MenuItem share = menu.findItem(R.id.menu_item_media_share_provider);
        // Only a present and visible share item gets a provider; otherwise mShareActionProvider
        // keeps its earlier value and the subclass hook is not called.
        if (share != null && share.isVisible()) {
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(share);
            onShareProviderEnabled();
        }
    }

    /**
     * The detail is usable only once the listener is called, and that call may come later from
     * another task.
     */
    protected abstract void buildVideoDetail(IVideoDetailListener listener);

    protected abstract void onShareModalSelected();

    protected abstract void onShareProviderEnabled();

    protected abstract Intent getShareIntent();

    /**
     * Lets buildVideoDetail report the finished detail without returning it synchronously.
     */
    interface IVideoDetailListener {
        void onVideoDetailAvailable(IVideoDetail pVideoDetail);
    }
}
