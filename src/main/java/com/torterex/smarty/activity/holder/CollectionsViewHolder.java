/*
 * Holds the views of one collections list row, which is either a group title or a collection
 * entry. The constructor picks views by view type, and only entry rows register this holder as
 * their click listener, whose handler does nothing. The image size is kept for whoever binds the
 * row.
 */
package com.torterex.smarty.activity.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.CollectionListViewInfo;

public class CollectionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView mTitleTextView; //both headers and children share this textview
    public TextView mCollectionNumItemsTextView; //not used for headers
    public ImageView mCollectionThumb; //not used for headers
    public ImageView mMenuButton; //used only for children
    public int mImageHeight;
    public int mImageWidth;
    public int mViewType;

    public CollectionsViewHolder(View view, int viewType, int height, int width){
        super(view);
        mViewType = viewType;
        mImageHeight = height;
        mImageWidth = width;


        // Any view type other than the title type is treated as an entry, so on title rows the
        // thumb, item count and menu fields stay null.
        if(viewType == CollectionListViewInfo.COLLECTION_TITLE_VIEW_TYPE){
            mTitleTextView = (TextView)itemView.findViewById(R.id.collection_group_title);
        } else {
            mTitleTextView = (TextView) itemView.findViewById(R.id.collectionTitle);
            mCollectionThumb = (ImageView) itemView.findViewById(R.id.collectionThumb);
            mCollectionNumItemsTextView = (TextView) itemView.findViewById(R.id.collectionNumOfItems);
            mMenuButton = (ImageView) itemView.findViewById(R.id.collectionMenu);

            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {


    }
}
