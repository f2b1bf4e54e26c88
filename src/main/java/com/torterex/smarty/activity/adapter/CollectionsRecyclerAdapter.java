/*
 * Shows smart and user collections as one sorted list of title rows and collection rows. Each
 * setter replaces only its own source list and then rebuilds the merged mCollectionViewInfo, so
 * either group can be refreshed without losing the other. Item lookup, removal and view type all
 * read that merged list. onCreateViewHolder picks a layout by view type, and onBindViewHolder
 * sends each holder to the title binder or the collection binder. Collection thumbnails load
 * through the cloud Picasso instance taken at construction.
 */
package com.torterex.smarty.activity.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.holder.CollectionsViewHolder;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaLibraryCloudMediaDownloader;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.mediaLibrary.CollectionListViewInfo;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CollectionsRecyclerAdapter is displaying collection thumbs and
 * title describing the albums.  it also displays Smart Collection
 * sections, which show thumbnails
 * (that aren't the real thumbnail but one of the images inside
 * the collection).
 */
public class CollectionsRecyclerAdapter extends RecyclerView.Adapter<CollectionsViewHolder>
{
    public static final String TAG = CollectionsRecyclerAdapter.class.getSimpleName();

    private Picasso mPicasso;

    /**
     * Merged, sorted list that every position-based method reads; it is replaced whole by
     * buildDataAndNotify, and only removeItem edits it in place.
     */
    private ArrayList<CollectionListViewInfo> mCollectionViewInfo = new ArrayList<>();

    /**
     * Source lists are kept apart so that each setter can replace one group while the other stays
     * as it was.
     */
    private ArrayList<CollectionListViewInfo> mSmartCollections = new ArrayList<>();
    private ArrayList<CollectionListViewInfo> mUserCollections = new ArrayList<>();

    public CollectionsRecyclerAdapter(PicassoCollection picassoCollection) 
    {
        mPicasso = picassoCollection.getCloudPicasso();
    }

    public void setSmartCollections(List<CollectionListViewInfo> smartCollections)
    {
        mSmartCollections.clear();
        mSmartCollections.addAll(smartCollections);

        buildDataAndNotify();
    }

    public void setUserCollections(List<CollectionListViewInfo> userCollections)
    {
        mUserCollections.clear();
        mUserCollections.addAll(userCollections);

        buildDataAndNotify();
    }

    /**
     * Final order comes from CollectionListViewInfo's compareTo; Collections.sort is stable, so
     * the order of appending matters only for elements that compare equal.
     */
    private void buildDataAndNotify()
    {
        ArrayList<CollectionListViewInfo> newData = new ArrayList<>();

        newData.addAll(mSmartCollections);
        newData.addAll(mUserCollections);

        Collections.sort(newData);

        // A new list is assigned and the whole set is notified, because sorting can shift any
        // position.
        mCollectionViewInfo = newData;
        notifyDataSetChanged();
    }

    public CollectionListViewInfo getItem(int position)
    {
        if (position >= 0 && position < getItemCount())
        {
            return mCollectionViewInfo.get(position);
        }

        // Out-of-range positions, including every position when the list is empty, return a
        // default-built info instead of throwing.
        return new CollectionListViewInfo.Builder().build();
    }

    /**
     * Scans user collections only, matching the cloud id; returns -1 when none matches, for
     * example when the id belongs to a smart collection.
     */
    public int getItemPosition(long collectionMuid)
    {
        for (int index=0; index < mCollectionViewInfo.size(); index++)
        {
            CollectionListViewInfo info = mCollectionViewInfo.get(index);
            if (CloudMediaCollectionType.USER.equals(info.getType()) && info.getInfo().getCloudMediaCollection().getCloudId() == collectionMuid)
            {
                return index;
            }
        }

        return -1;
    }

    /**
     * Removes from the merged list only; the source list still holds the item, so the next call to
     * either setter rebuilds the list with it unless the source data changed.
     */
    public boolean removeItem(int position)
    {
        if (position >= 0 && position < getItemCount())
        {
            mCollectionViewInfo.remove(position);
            // notifyItemRemoved lets the RecyclerView animate the single removal instead of
            // rebinding every row.
            notifyItemRemoved(position);
            return true;
        }

        return false;
    }

    @Override
    public int getItemCount()
    {
        return mCollectionViewInfo.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return mCollectionViewInfo.get(position).getViewType();
    }

    @Override
    public CollectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // One dimension is used for both sides, so each holder requests a square preview.
        int imageHeight = parent.getContext().getResources().getDimensionPixelOffset(R.dimen.width_cloud_collection_thumbnail);
        int imageWidth = imageHeight; // square images

        View v;
        if (viewType == CollectionListViewInfo.COLLECTION_TITLE_VIEW_TYPE)
        {
            Log.d(TAG, "inflate collection group title view");
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_collection_group_title, parent, false);
        }
        else
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_collection, parent, false);
        }
        return new CollectionsViewHolder(v, viewType, imageHeight, imageWidth);
    }

    @Override
    public void onBindViewHolder(CollectionsViewHolder holder, int position)
    {
        // Routes by the view type the holder stored when it was created, which came from
        // getItemViewType.
        if (holder.mViewType == CollectionListViewInfo.COLLECTION_TITLE_VIEW_TYPE)
        {
            onBindTitleView(holder, position);
        }
        else
        {
            onBindCollectionView(holder, position);
        }
    }

    public void onBindTitleView(CollectionsViewHolder holder, int position)
    {
        holder.mTitleTextView.setText(mCollectionViewInfo.get(position).getTitle());
    }

    public void onBindCollectionView(CollectionsViewHolder holder, int position)
    {
        CollectionListViewInfo collectionInfo = mCollectionViewInfo.get(position);
        CloudMediaCollection collection = collectionInfo.getInfo().getCloudMediaCollection();

        holder.mTitleTextView.setText(collection.getTitle());

        // The collection's first media id serves as its thumbnail; an empty collection gives 0,
        // and any id not above 0 takes the placeholder branch.
        long thumbnailMediaId = collection.getMediaCloudIds().isEmpty() ? 0 : collection.getMediaCloudIds().get(0);
        if (thumbnailMediaId > 0)
        {
            Uri uri = MediaLibraryCloudMediaDownloader.createPreviewImageUri(thumbnailMediaId, holder.mImageHeight, holder.mImageWidth);
            // Tagging requests with TAG lets this adapter's loads be paused or cancelled together
            // through Picasso.
            mPicasso.load(uri)
                .tag(TAG)
                .placeholder(R.drawable.default_grid)
                .into(holder.mCollectionThumb);
        }
        else
        {
            // Cancelling matters for recycled holders: a load still running for a previous
            // collection would otherwise overwrite the placeholder.
            mPicasso.cancelRequest(holder.mCollectionThumb);
            holder.mCollectionThumb.setImageResource(R.drawable.default_grid);
        }

        holder.mCollectionNumItemsTextView.setText(String.valueOf(collectionInfo.getCount()));
        // Storing the info on the item view lets code that holds only the view recover the bound
        // collection without a position lookup.
        holder.itemView.setTag(collectionInfo.getInfo());
    }
}
