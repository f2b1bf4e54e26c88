/*
 * Footer row of the support list. It shows one uppercase line joining the find-more-answers text
 * and the contact-support text, with the contact part coloured. Clicking the row hands the adapter
 * callbacks a Link built from the contact support URL string.
 */
package com.torterex.smarty.activity.holder.customerSupport;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.CustomerSupportAdapter;
import com.torterex.smarty.domain.model.fileStore.CustomerSupport;

import java.util.Locale;

public class ContactViewHolder extends SupportViewHolder implements View.OnClickListener {

    private final TextView mText;

    protected ContactViewHolder(View itemView) {
        super(itemView);
        mText = (TextView) mItemView.findViewById(R.id.txt_link);

        String normal  = itemView.getContext().getString(R.string.find_more_answers);
        String contact = itemView.getContext().getString(R.string.contact_support_display);

        contact = normal + " " + contact;
        contact = contact.toUpperCase(Locale.US);

        int support_color = itemView.getContext().getResources().getColor(R.color.gopro_blue3);
        SpannableStringBuilder ssb = new SpannableStringBuilder(contact);
        // The span starts at normal.length(), so the joining space is coloured too; for example,
        // "A" and "B" give "A B" with indices 1 to 3 coloured.
        ssb.setSpan(new ForegroundColorSpan(support_color),normal.length(),contact.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mText.setText(ssb);

    }

    @Override
    public void bind(Object data, int position, CustomerSupportAdapter.Callbacks callbacks) {
        super.bind(data, position, callbacks);
        // The listener is attached only at bind time, after the base class has stored mCallbacks.
        mItemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no callbacks are bound, and a fresh Link is built from the
        // string resource on each click.
        if(mCallbacks != null){
            CustomerSupport.Link link = new CustomerSupport.Link();
            link.url = v.getContext().getString(R.string.url_contact_support);
            mCallbacks.onClick(link);
        }
    }
}
