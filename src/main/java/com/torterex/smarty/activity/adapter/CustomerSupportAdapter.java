/*
 * Flattens customer support content into one list in which each section is followed by its links,
 * and shows it in a RecyclerView with a footer row always after the data. Each position's view
 * type comes from the element's class. Binding passes the element, its position and the shared
 * callbacks to the holder created for that type.
 */
package com.torterex.smarty.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torterex.smarty.activity.holder.customerSupport.SupportViewHolder;
import com.torterex.smarty.domain.model.fileStore.CustomerSupport;

import java.util.ArrayList;

public class CustomerSupportAdapter extends RecyclerView.Adapter<SupportViewHolder>
{
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_LINK = 2;
    public static final int VIEW_TYPE_FOOTER = 3;

    public interface Callbacks
    {
        void onClick(CustomerSupport.Link link);
    }

    private final Callbacks mCallbacks;

    /**
     * Holds sections and links in display order as plain Objects, told apart by instanceof.
     */
    private final ArrayList<Object> mFlatData;

    public CustomerSupportAdapter(Callbacks callbacks)
    {
        mFlatData = new ArrayList<>();
        mCallbacks = callbacks;
    }

    @Override
    public SupportViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return SupportViewHolder.newInstance(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SupportViewHolder holder, int position)
    {
        // The footer is bound with null data; with no data, position 0 is the footer, since
        // getItemCount is at least 1.
        if (position == getItemCount()-1)
        {
            holder.bind(null, position, mCallbacks);
        }
        else if (position < mFlatData.size())
        {
            Object current = mFlatData.get(position);
            holder.bind(current, position, mCallbacks);
        }
    }

    @Override
    public int getItemCount()
    {
        return mFlatData.size() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == getItemCount()-1)
        {
            return VIEW_TYPE_FOOTER;
        }

        Object current = mFlatData.get(position);
        if (current instanceof CustomerSupport.Section)
        {
            return VIEW_TYPE_HEADER;
        }
        else if (current instanceof CustomerSupport.Link)
        {
            return VIEW_TYPE_LINK;
        }

        // Any element that is neither a section nor a link is shown as a link row.
        return VIEW_TYPE_LINK;
    }

    public void setData(CustomerSupport.Content content)
    {
        mFlatData.clear();

        // Two sections with three links and one link flatten to 6 entries, which makes 7 positions
        // with the footer.
        for (CustomerSupport.Section section : content.sections)
        {
            mFlatData.add(section);

            for (CustomerSupport.Link link : section.links)
            {
                mFlatData.add(link);
            }
        }

        notifyDataSetChanged();
    }

    public void clearData()
    {
        mFlatData.clear();
        notifyDataSetChanged();
    }
}
