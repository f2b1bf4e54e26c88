/*
 * Supplies app roll media thumbnails to the generic ThumbnailAdapter. Each item's image is loaded
 * through mPicasso from a media store URI, resized to the thumbnail width by that width times
 * ASPECT_RATIO, and centre-cropped. Video items lacking an LRV get an alert image on their
 * overlay. Each time data is set, a duration strategy is found or created in the support fragment
 * manager and given a new group counter before the base class receives the data.
 */
package com.torterex.smarty.activity.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

import java.util.List;

public class AppRollMediaThumbnailAdapter extends ThumbnailAdapter<AppRollMedia>
{
    private AppRollGateway mGateway;

    public AppRollMediaThumbnailAdapter(Context context, FragmentManager fragManager)
    {
        super(context, fragManager);

        mGateway = new AppRollGateway();
    }

    @Override
    protected void loadBitmap(AppRollMedia item, ImageView imageView)
    {
        mPicasso.load(MediaStoreHelper.getMediaStoreUri(item.getId(), item.isVideo()))
                        .resize(getThumbnailWidth(), (int) (getThumbnailWidth() * ASPECT_RATIO)).centerCrop()
                        .placeholder(R.drawable.default_grid).into(imageView);
    }

    @Override
    protected void bindView(View view, int position, AppRollMedia item)
    {
        // The alert image is set only for videos lacking an LRV; no other item touches the overlay
        // view here.
        if (!item.hasLrv() && item.isVideo())
        {
            ImageView imageView = (ImageView) view.findViewById(R.id.img_overlay);
            imageView.setImageResource(R.drawable.alert);
        }
    }

    @Override
    public void setData(List<AppRollMedia> data)
    {
        // refresh the group counter whenever new data arrives
        MediaItemDuration.GroupCounter groupCounter = data != null ? mGateway.createGroupCounter(getContext()) : null;
        MediaItemDuration<AppRollMedia> durationStrategy = MediaItemDuration.findOrCreateInstance(getSupportFragmentManager());
        durationStrategy.setGroupCounter(groupCounter);
        setDurationStrategy(durationStrategy);

        super.setData(data);
    }
}
