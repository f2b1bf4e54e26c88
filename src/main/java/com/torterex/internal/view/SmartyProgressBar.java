package com.torterex.internal.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torterex.internal.R;

/**
 * A progress dialog: a spinner while it is shown, then a check or cross glyph after onSuccess or
 * onFail. Callers dismiss it once the outcome has been visible for a moment.
 */
public class SmartyProgressBar extends Dialog {

    private final ProgressBar mSpinner;
    private final TextView mOutcome;

    public SmartyProgressBar(Context context) {
        super(context, R.style.SmartyProgressBar);
        Resources res = context.getResources();
        FrameLayout root = new FrameLayout(context);
        int padding = res.getDimensionPixelSize(R.dimen.padding_progress_spinner);
        root.setPadding(padding, padding, padding, padding);
        mSpinner = new ProgressBar(context);
        mOutcome = new TextView(context);
        mOutcome.setTextColor(res.getColor(R.color.progress_spinner_text));
        mOutcome.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textsize_glyph));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(mSpinner, params);
        root.addView(mOutcome, params);
        setContentView(root);
    }

    /**
     * Every showing starts with the spinner, whatever outcome was shown before.
     */
    @Override
    public void show() {
        mSpinner.setVisibility(View.VISIBLE);
        mOutcome.setVisibility(View.GONE);
        super.show();
    }

    public void onSuccess() {
        showOutcome(R.string.glyph_check);
    }

    public void onFail() {
        showOutcome(R.string.glyph_cross);
    }

    private void showOutcome(int glyphRes) {
        mSpinner.setVisibility(View.GONE);
        mOutcome.setText(glyphRes);
        mOutcome.setVisibility(View.VISIBLE);
    }
}
