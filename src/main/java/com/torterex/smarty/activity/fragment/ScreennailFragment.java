package com.torterex.smarty.activity.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.IHasImageFetcher;
import com.torterex.smarty.domain.applogic.mediaLibrary.GoProMediaFacade;
import com.torterex.smarty.domain.applogic.mediaLibrary.ImageFetcherBase;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.view.ZoomableImageView;
import com.torterex.smarty.view.listeners.OnTapListener;

/**
 * Base of the detail pages. Shows one item's screennail, loaded through the host activity's image
 * fetcher when the host is an IHasImageFetcher, a message when the item cannot be shown, and an
 * overlay with the type icon and the duration (from the host's AdapterCallbacks) for videos and,
 * when "show_group_overlay" is set, for groups. A tap on the image calls onTapNavigate.
 * Arguments: "screennail_id" (long) and "show_group_overlay" (boolean).
 */
public abstract class ScreennailFragment<T extends IThumbnailResource> extends Fragment {
    public static final String TAG = ScreennailFragment.class.getSimpleName();

    /**
     * Implemented by the host activity to give the overlay the duration text of an item.
     */
    public interface AdapterCallbacks<E> {
        String getDuration(E mediaItem);
    }

    protected long mScreennailId;
    protected ZoomableImageView mImageView;
    protected ImageFetcherBase<T> mImageFetcher;
    protected View mProgress;
    protected View mWrapperOverlay;
    private View mMessage;
    private boolean mShowGroupOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mScreennailId = args.getLong("screennail_id", -1);
        mShowGroupOverlay = args.getBoolean("show_group_overlay");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.f_screennail, container, false);
        mImageView = (ZoomableImageView) result.findViewById(R.id.img_screennail);
        mProgress = result.findViewById(R.id.progress_bar);
        mWrapperOverlay = result.findViewById(R.id.wrapper_overlay);
        mMessage = result.findViewById(R.id.txt_message);

        // The view draws nothing without a zoom state; this one fits the whole image, centred.
        final ZoomableImageView.ZoomState zoomState = new ZoomableImageView.ZoomState();
        zoomState.setZoom(1f);
        zoomState.setPanX(0.5f);
        zoomState.setPanY(0.5f);
        mImageView.setZoomState(zoomState);
        mImageView.setOnTouchListener(new OnTapListener(getActivity(), new OnTapListener.OnTapCommand() {
            @Override
            public void execute(MotionEvent event) {
                onTapNavigate();
            }
        }));
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here, after the host's onCreate has built its fetcher.
        if (getActivity() instanceof IHasImageFetcher) {
            mImageFetcher = ((IHasImageFetcher<T>) getActivity()).getImageFetcher();
        }
        fill(mScreennailId);
    }

    public long getMediaId() {
        return mScreennailId;
    }

    /**
     * Shows the item with this id: its screennail, or the message when it cannot be shown.
     */
    public void fill(long mediaId) {
        mScreennailId = mediaId;
        final boolean showImage = shouldShowImage();
        mImageView.setVisibility(showImage ? View.VISIBLE : View.INVISIBLE);
        mMessage.setVisibility(shouldShowMessage() ? View.VISIBLE : View.GONE);
        if (showImage) {
            showImage();
        } else {
            mProgress.setVisibility(View.GONE);
        }

        if (shouldShowImageOverlay()) {
            final T item = getMediaItem();
            ((ImageView) mWrapperOverlay.findViewById(R.id.img_overlay))
                    .setImageResource(GoProMediaFacade.getFooterOverlayResource(item));
            ((TextView) mWrapperOverlay.findViewById(R.id.txt_overlay))
                    .setText(((AdapterCallbacks<T>) getActivity()).getDuration(item));
            mWrapperOverlay.setVisibility(View.VISIBLE);
        } else {
            mWrapperOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a bitmap the host fetched for this page in place of the current image.
     */
    public void fill(Bitmap image) {
        mImageView.setImage(image);
        mProgress.setVisibility(View.GONE);
    }

    protected boolean shouldShowImage() {
        return getMediaItem() != null;
    }

    protected boolean shouldShowMessage() {
        return getMediaItem() != null && !shouldShowImage();
    }

    /**
     * True for a shown video (type 2), and for a shown group when the group overlay was asked for.
     */
    protected boolean shouldShowImageOverlay() {
        final T item = getMediaItem();
        return item != null && shouldShowImage()
                && (item.getType() == 2 || (mShowGroupOverlay && item.isGroupType()));
    }

    /**
     * Loads the screennail through the host's image fetcher, when the host has one.
     */
    protected void showImage() {
        if (mImageFetcher != null) {
            mImageFetcher.loadBitmap(getMediaItem(), mImageView);
        }
    }

    protected abstract T getMediaItem();

    /**
     * Called when the image is tapped.
     */
    public abstract void onTapNavigate();
}
