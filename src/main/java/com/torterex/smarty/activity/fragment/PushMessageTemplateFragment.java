package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torterex.smarty.R;

/**
 * Shows a titleless dialog built from a bundle of template details: a title, an HTML body, two
 * button labels and a URL. The close and negative buttons only dismiss it, while the positive
 * button opens the URL with a view intent and then dismisses it. The host activity must implement
 * DismissCallback, which is told after each of these button-driven dismissals.
 */
public class PushMessageTemplateFragment extends SmartyDialogFragmentBase {
    private static final String TAG = PushMessageTemplateFragment.class.getSimpleName();

    private DismissCallback mDismissCallback;

    public static DialogFragment newInstance(Bundle templateDetails) {
        PushMessageTemplateFragment frag = new PushMessageTemplateFragment();
        Bundle args = new Bundle();
        // The details bundle is nested under a single key and read back from there in
        // onViewCreated.
        args.putBundle("details", templateDetails);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time means a missing callback shows up before any button can try to
        // call it.
        if (activity instanceof DismissCallback)
            mDismissCallback = (DismissCallback) activity;
        else throw new IllegalArgumentException("Activity must implement DismissCallback");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        // Requested here, before the layout from onCreateView becomes the dialog's content, since
        // a window feature cannot be requested after the content is set.
        result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog leave it open.
        result.setCanceledOnTouchOutside(false);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_push_message_template, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button positiveBtn;
        final String url;
        Button negativeBtn;
        TextView bodyTv;
        TextView titleTv;
        String positiveButtonText;
        String negativeButtonText;
        String body;
        String title;

        View.OnClickListener dismissListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        };
        view.findViewById(R.id.push_message_template_close_btn).setOnClickListener(dismissListener);

        // Every key read below must be present in the details bundle; the two button labels are
        // upper-cased directly.
        Bundle details = getArguments().getBundle("details");
        title = details.getString("key_dialog_title");
        body = details.getString("key_dialog_body");
        negativeButtonText = details.getString("key_negative_button_text").toUpperCase();
        positiveButtonText = details.getString("key_positive_button_text").toUpperCase();
        url = details.getString("key_url");

        titleTv = (TextView) view.findViewById(R.id.push_message_template_title_tv);
        titleTv.setText(title);

        bodyTv = (TextView) view.findViewById(R.id.push_message_template_message_tv);
        // The body is parsed as HTML, so markup in it is shown styled rather than as raw text.
        bodyTv.setText(Html.fromHtml(body));

        negativeBtn = (Button) view.findViewById(R.id.push_message_template_negative_button);
        negativeBtn.setText(negativeButtonText);
        negativeBtn.setOnClickListener(dismissListener);

        positiveBtn = (Button) view.findViewById(R.id.push_message_template_positive_button);
        positiveBtn.setText(positiveButtonText);
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // If no activity can handle the URL, startActivity throws and the dismissal below
                // is not reached.
                startActivity(intent);
                dismissDialog();
            }
        });
    }

    private void dismissDialog() {
        // dismiss comes before the callback, so the activity hears of the dismissal only after it
        // has been requested.
        dismiss();
        mDismissCallback.onDismissed();
    }

    public interface DismissCallback {
        public void onDismissed();
    }
}
