/*
 * Base row holder for the customer support list, with a factory that inflates the layout for a
 * view type and wraps it in the matching subclass. Header and footer types get their own holders,
 * and every other type becomes a link row. bind stores the adapter callbacks, so subclasses call
 * super.bind before their click handlers can use them.
 */
package com.torterex.smarty.activity.holder.customerSupport;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.CustomerSupportAdapter;

public abstract class SupportViewHolder extends RecyclerView.ViewHolder {

    protected final View mItemView;
    protected CustomerSupportAdapter.Callbacks mCallbacks;

    public static SupportViewHolder newInstance(ViewGroup parent, int viewType) {
        SupportViewHolder instance;
        switch (viewType) {
            case CustomerSupportAdapter.VIEW_TYPE_HEADER: {
                // Inflating with attachToRoot false lets the RecyclerView attach the view itself
                // while the parent's layout params still apply.
                instance = new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_section_header, parent, false));
                break;
            }
            case CustomerSupportAdapter.VIEW_TYPE_FOOTER: {
                instance = new ContactViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_goto_support, parent, false));
                break;
            }
            // Unknown view types fall back to a link row, which casts its data to
            // CustomerSupport.Link when bound.
            default: {
                instance = new LinkViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_link, parent, false));
                break;
            }
        }
        return instance;
    }

    protected SupportViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    public void bind(Object data, int position, CustomerSupportAdapter.Callbacks callbacks) {
        // Replaced on every bind, so a recycled row reports clicks to the latest adapter
        // callbacks.
        mCallbacks = callbacks;
    }
}
