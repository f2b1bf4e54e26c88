/*
 * Shows camera media thumbnails in the generic ThumbnailAdapter, loading each remote thumbnail URI
 * through the given Picasso with a placeholder. Binding sets a highlight count from the item's
 * tags and shows an alert for videos lacking an LRV. For other videos, the footer and highlight
 * text views register as observers on the metadata tracker and get their text from it through
 * delegates. setMetadataTracker must be called before any view is bound, because every binding
 * path calls the tracker.
 */
package com.torterex.smarty.activity.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.torterex.common.GPTextUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.domain.model.mediaLibrary.ThumbnailHilightTag;
import com.torterex.smarty.view.ObserverTextView;
import com.torterex.smarty.view.listeners.ThumbnailMetadataTracker;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GoProMediaThumbnailAdapter extends ThumbnailAdapter<Thumbnail>
{
    private static final String TAG = "GoProMediaThumbnailAdapter";
    
    private ThumbnailGateway mGateway;
    private ThumbnailMetadataTracker mMetadataTracker;

    public GoProMediaThumbnailAdapter(Context context, FragmentManager fragManager, Picasso picasso)
    {
        super(context, fragManager, picasso);
        
        mGateway = new ThumbnailGateway();
    }

    @Override
    protected void loadBitmap(Thumbnail thumbnail, ImageView imageView)
    {
        mPicasso.load(thumbnail.getRemoteThumbnailUri())
            .placeholder(R.drawable.default_grid)
            .into(imageView);
    }
    
    @Override
    protected void bindView(final View view, final int position, final Thumbnail item)
    {
        final View alertOverlay = view.findViewById(R.id.img_alert);
        final ObserverTextView overlayText = (ObserverTextView) view.findViewById(R.id.txt_thumbnail_footer_count);
        final View hilightOverlay = view.findViewById(R.id.hilight_overlay);
        final ObserverTextView hilightOverlayText = (ObserverTextView) view.findViewById(R.id.txt_hilight_overlay);
        
        // Tagging both text views with the item id lets the delegates spot a recycled view: an
        // update for another id returns empty text instead of a stale value.
        overlayText.setTag(item.getId());
        hilightOverlayText.setTag(item.getId());

        final List<? extends HilightTag> tags = item.getHilightTags();
        
        int numTags = tags.size();
        // The first count comes from tags already on the item; the tracker's delegate may replace
        // it later.
        if (numTags > 0)
        {
            hilightOverlayText.setText(String.valueOf(numTags));
            hilightOverlay.setVisibility(View.VISIBLE);
        }
        else
        {
            hilightOverlay.setVisibility(View.GONE);
        }
        
        // Videos lacking an LRV show the alert and unregister both views, so a recycled view stops
        // receiving updates for its previous item.
        if (item.isVideo() && !item.hasLrv())
        {
            alertOverlay.setVisibility(View.VISIBLE);
            overlayText.setVisibility(View.INVISIBLE);
            mMetadataTracker.deleteObserver(overlayText);
            mMetadataTracker.deleteObserver(hilightOverlayText);
        }
        else
        {
            alertOverlay.setVisibility(View.GONE);
            overlayText.setVisibility(View.VISIBLE);
            
            if (item.isVideo())
            {
                overlayText.setTextDelegate(new ObserverTextView.TextDelegate()
                {
                    @Override
                    public String getText(long id)
                    {
                        // Tracker updates arrive with an id; if this view has been rebound to
                        // another item, the tag differs and the update is ignored.
                        if (!((Long)overlayText.getTag()).equals(id))
                        {
                            return "";
                        }
                        
                        ThumbnailMetadataTracker.Entry entry = mMetadataTracker.getEntry(id);

                        // saving video duration on the cached item.
                        item.setDuration(entry.VideoDuration);
                        return GPTextUtil.getDurationString(entry.VideoDuration);
                    }
                });

                hilightOverlayText.setTextDelegate(new ObserverTextView.TextDelegate()
                {
                    @Override
                    public String getText(long id)
                    {
                        if (!((Long)hilightOverlayText.getTag()).equals(id))
                        {
                            return "";
                        }
                        
                        // A count above 0 shows the highlight overlay and copies the tags onto the
                        // cached item; zero hides the overlay and returns empty text.
                        List<ThumbnailHilightTag> hilightTags = mMetadataTracker.getTags(id);
                        int tagCount = hilightTags.size();
                        String hilightCount = "";
                        if (tagCount > 0)
                        {
                            hilightOverlay.setVisibility(View.VISIBLE);
                            hilightCount = String.valueOf(tagCount);
                            item.setHilightTags(hilightTags);                       
                        }
                        else
                        {
                            hilightOverlay.setVisibility(View.GONE);                        
                        }
                        return hilightCount;
                    }
                });
                // Both views register only after their delegates are set, so any notification
                // finds a delegate in place.
                mMetadataTracker.addObserver(overlayText);
                mMetadataTracker.addObserver(hilightOverlayText);
            }
            else
            {
                // Non-video items unregister both views, so a recycled view that earlier showed a
                // video stops updating.
                mMetadataTracker.deleteObserver(overlayText);
                mMetadataTracker.deleteObserver(hilightOverlayText);
            }
        }
    }

    public void setMetadataTracker(ThumbnailMetadataTracker tracker)
    {
        mMetadataTracker = tracker;
    }
}
