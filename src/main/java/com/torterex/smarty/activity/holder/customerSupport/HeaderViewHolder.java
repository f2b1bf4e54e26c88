/*
 * Section header row that shows the bound item's toString() as its title and reacts to no taps.
 */
package com.torterex.smarty.activity.holder.customerSupport;

import android.view.View;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.CustomerSupportAdapter;

public class HeaderViewHolder extends SupportViewHolder {

    TextView mText;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        mText = (TextView) itemView.findViewById(R.id.txt_title);
    }

    @Override
    public void bind(Object data, int position, CustomerSupportAdapter.Callbacks callbacks) {
        super.bind(data, position, callbacks);
        mText.setText(data.toString());
        // Clears any click listener on the row view, so tapping a header does nothing.
        mItemView.setOnClickListener(null);
    }
}
