/*
 * Link row that shows the bound item's text and, when clicked, passes the bound
 * CustomerSupport.Link to the adapter callbacks.
 */
package com.torterex.smarty.activity.holder.customerSupport;

import android.view.View;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.CustomerSupportAdapter;
import com.torterex.smarty.domain.model.fileStore.CustomerSupport;

public class LinkViewHolder extends SupportViewHolder implements View.OnClickListener {

    private final TextView mText;
    private CustomerSupport.Link mLink;

    public LinkViewHolder(View itemView) {
        super(itemView);
        mText = (TextView) mItemView.findViewById(R.id.txt_link);
    }

    @Override
    public void bind(Object data, int position, CustomerSupportAdapter.Callbacks callbacks) {
        super.bind(data, position, callbacks);
        mText.setText(data.toString());
        mItemView.setOnClickListener(this);
        // The data must be a CustomerSupport.Link, or this throws ClassCastException after the
        // text is already set. The background level is 1 for even positions and 0 for odd, so
        // position 0 gives 1 and position 3 gives 0.
        mLink = (CustomerSupport.Link) data;
        // alternate the background level between rows
        mItemView.getBackground().setLevel((position + 1) % 2);
    }

    @Override
    public void onClick(View v) {
        if(mCallbacks != null){
            mCallbacks.onClick(mLink);
        }
    }
}
