/*
 * Renders grid cells for thumbnail items. getView reuses or inflates a cell, then sets a 3D badge,
 * the selection checkmark, a footer overlay chosen by a swappable strategy, the cell height and
 * the duration text, and finally loads the image through Picasso. Images are requested only after
 * setItemWidth has supplied a positive width; that same call sets the cell height to three
 * quarters of the width and refreshes the list. setDurationStrategy must be called before any cell
 * is drawn, because getView uses the duration strategy with no null check. Subclasses can override
 * createView, bindView and loadBitmap.
 */
package com.torterex.smarty.activity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.GoProMediaFacade;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class ThumbnailAdapter<T extends IThumbnailResource> extends ArrayAdapter<T> {

    public static final String TAG = ThumbnailAdapter.class.getSimpleName();

    /**
     * Height-to-width factor for every cell: a width of 400 gives a height of (int)(400 * 0.75) =
     * 300.
     */
    protected static final double ASPECT_RATIO = 0.75;

    /**
     * Decides how the footer overlay of the cell at a given position looks.
     */
    private static interface UpdateOverlayStrategy {

        void update(int position, View overlayContainer);

    }

    private FragmentManager mFragmentManager;
    private LayoutInflater mInflater;
    protected Picasso mPicasso;

    private Resources mResources;

    /**
     * Stays null until setItemWidth first changes the width, and getView applies it only when it
     * is set.
     */
    private AbsListView.LayoutParams mImageViewLayoutParams = null;
    /**
     * Zero means no width is known yet, and getView skips image loading while it is zero.
     */
    private int mItemWidth = 0;
    private int mThumbnailWidth = 0;
    /**
     * Passed to getSourceUri to choose which source URI of an item is loaded; the shorter
     * constructors pass 1.
     */
    private int mImageKind;
    private boolean mIsCABActive; // Whether CAB (contextual action bar) is active

    private boolean mShouldShow3dBadge = true;

    private UpdateOverlayStrategy mDefaultOverlayStrategy = new UpdateOverlayStrategy() {

        @Override
        public void update(int position, View overlayContainer) {
            // The media facade returns bg_empty when an item has no footer image. The container is
            // then set to INVISIBLE, which hides it but keeps its layout space.
            T media = ThumbnailAdapter.this.getItem(position);
            ImageView overlay = (ImageView)overlayContainer.findViewById(R.id.img_thumbnail_footer_image);
            int resource = GoProMediaFacade.getFooterOverlayResource(media);
            if (resource != R.drawable.bg_empty) {
                overlay.setImageResource(resource);
                overlayContainer.setVisibility(View.VISIBLE);
            }
            else {
                overlayContainer.setVisibility(View.INVISIBLE);
            }
        }

    };

    private UpdateOverlayStrategy mHideOverlayStrategy = new UpdateOverlayStrategy() {

        @Override
        public void update(int position, View overlayContainer) {
            overlayContainer.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Starts as the default strategy; enableOverlay switches between the default and the hiding
     * strategy.
     */
    private UpdateOverlayStrategy mUpdateOverlayStrategy = mDefaultOverlayStrategy;

    /**
     * Has no default value and must be set before the first getView call.
     */
    private MediaItemDuration<T> mDurationStrategy;

    public ThumbnailAdapter(Context context, FragmentManager fragManager) {
        this(context, fragManager, Picasso.with(context));
    }

    public ThumbnailAdapter(Context context, FragmentManager fragManager, Picasso picasso) {
        this(context, fragManager, picasso, 1);
    }

    public ThumbnailAdapter(Context context, FragmentManager fragManager, Picasso picasso, int imageKind) {
        // Because getView is overridden, the grid cells come from createView and not from this
        // layout resource.
        super(context, android.R.layout.simple_list_item_2);

        mFragmentManager = fragManager;
        mPicasso = picasso;
        mImageKind = imageKind;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = context.getResources();
    }

    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }

    /**
     * Ids come from each item's getId via getItemId.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Sets whether contextual action bar is active
     * @param isActive
     */
    public void setCABActiveState(boolean isActive) {
        mIsCABActive = isActive;
    }

    public boolean isCABActive() {
        return mIsCABActive;
    }

    public void setData(List<T> data) {
        // Turning notifications off stops each add from refreshing the list, so only the single
        // notifyDataSetChanged at the end refreshes it, and that call turns notifications back on.
        setNotifyOnChange(false);
        clear();

        if (null != data) {
            // Sorts the caller's list in place by natural ordering. A null list leaves the adapter
            // empty, but it is still notified.
            Collections.sort(data);
            for (T thumbnail : data) {
                add(thumbnail);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Scans the items linearly and returns the first item whose id matches, or null when none
     * does.
     */
    public T getItemById(long id) {
        T retval = null;
        int count = getCount();
        for (int i = 0; i < count; ++i) {
            if (getItemId(i) == id) {
                retval = getItem(i);
                break;
            }
        }
        return retval;
    }

    public void clearCache() {
        PicassoCollection.getInstance().clearPicassoCache();
    }

    @Override
    public long getItemId(int position) {
        T thumbnail = null;
        // A position at or past the end, or a null item, yields -1 and not an exception.
        if (position < this.getCount()) {
            thumbnail = getItem(position);
        }
        return thumbnail == null ? -1 : thumbnail.getId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = createView(mInflater, parent);
        }

        T media = getItem(position);

        // 3d badge
        FrameLayout wrapper = (FrameLayout)v.findViewById(R.id.wrapper_thumbnail);
        // Recycled views keep their old foreground, so it must be cleared explicitly when no badge
        // applies.
        if (mShouldShow3dBadge && media.get3dPosition() != Camera3dPosition.NONE) {
            // The drawable is cast to BitmapDrawable so that its gravity can pin the badge to the
            // top-left corner instead of stretching it.
            BitmapDrawable badge = (BitmapDrawable)mResources.getDrawable(getBadgeResource(media.get3dPosition()));
            badge.setGravity(Gravity.TOP | Gravity.LEFT);
            wrapper.setForeground(badge);
        }
        else {
            wrapper.setForeground(null);
        }

        // Checkbox item indicating selected state for CAB
        View selectedItem = v.findViewById(R.id.checkmark_overlay);
        // GONE removes the checkmark from the layout while the contextual action bar is inactive.
        selectedItem.setVisibility(mIsCABActive ? View.VISIBLE : View.GONE);

        ImageView iconThumbView = (ImageView)v.findViewById(R.id.img_thumbnail);

        mUpdateOverlayStrategy.update(position, v.findViewById(R.id.thumbnail_footer_overlay));

        // The height is reapplied on every call, because recycled views may carry params from
        // before the last width change.
        if (mImageViewLayoutParams != null) {
            v.setLayoutParams(mImageViewLayoutParams);
        }

        // set duration for video and group
        TextView durationTxt = (TextView)v.findViewById(R.id.txt_thumbnail_footer_count);
        durationTxt.setText(mDurationStrategy.getDuration(media));

        // Subclass binding runs after the common binding and before the image load.
        bindView(v, position, media);

        if (mItemWidth > 0) {
            // Picasso shows default_grid until the image arrives. Loading into the same ImageView
            // also replaces any earlier request for that view.
            loadBitmap(media, iconThumbView);
        }

        return v;
    }

    protected void loadBitmap(T media, ImageView iconThumbView) {
        mPicasso.load(media.getSourceUri(mImageKind))
                .placeholder(R.drawable.default_grid)
                .into(iconThumbView);
    }

    /**
     * NONE and any other value map to bg_empty. getView only asks for a badge when the position is
     * not NONE.
     */
    private int getBadgeResource(Camera3dPosition camera3dPosition) {
        int resource;
        switch(camera3dPosition) {
            case LEFT:
                resource = R.drawable.threed_l_badge;
                break;
            case RIGHT:
                resource = R.drawable.threed_r_badge;
                break;
            case NONE:
            default:
                resource = R.drawable.bg_empty;
                break;
        }

        return resource;
    }

    /**
     * Sets whether 3d badges are shown on the thumbnails.
     * @param shouldShow3dBadge
     */
    public void setShouldShow3dBadge(boolean shouldShow3dBadge) {
        mShouldShow3dBadge = shouldShow3dBadge;
    }

    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.listitem_thumbnail, parent, false);
    }

    protected void bindView(View view, int position, T thumbnail) {
        // hook to allow subclasses to bind their view.
    }

    public void setItemWidth(int itemWidth) {
        // The list is rebuilt only when the width actually changes. For example, 400 yields cells
        // that match the parent's width and are 300 tall, and every visible cell is redrawn.
        if (itemWidth != mItemWidth) {
            mItemWidth = itemWidth;
            mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (itemWidth * ASPECT_RATIO));
            notifyDataSetChanged();
        }
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        mThumbnailWidth = thumbnailWidth;
    }

    public void enableOverlay(boolean enabled) {
        // Disabling the overlay swaps in the strategy that hides the footer. The change shows up
        // on the next getView call for each cell.
        mUpdateOverlayStrategy = enabled ? mDefaultOverlayStrategy : mHideOverlayStrategy;
    }

    public void setDurationStrategy(MediaItemDuration<T> durationStrategy) {
        mDurationStrategy = durationStrategy;
    }

}
