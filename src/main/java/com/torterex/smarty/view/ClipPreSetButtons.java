/*
 * Shows four mutually exclusive preset buttons (still, 5, 15 and 30 seconds) from an inflated
 * layout. Each click activates its own button, deactivates the other three and reports a preset ID
 * to the registered listener. Callers first hide the presets a video is too short for with
 * setButtonsAvailablity, then pick a starting preset with clickDefaultPreset, which runs the same
 * click handlers. The activation of all four buttons is saved and restored in one Bundle beside
 * the superclass state. A listener must be set before any click, because every handler calls it
 * without a null check.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torterex.smarty.R;

public class ClipPreSetButtons extends LinearLayout {
    private TextView m5Seconds;
    private TextView m15Seconds;
    private TextView m30Seconds;
    private TextView mStill;

    /**
     * Receives the preset ID from every click, including clicks triggered by clickDefaultPreset;
     * it is null until setOnPresetSelectionListener runs.
     */
    private OnPresetSelectionListener mOnPresetSelectionListener;

    public ClipPreSetButtons(Context context) {
        super(context);
        initView(context);
    }

    public ClipPreSetButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ClipPreSetButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Called from every constructor; the lookups below only work because the inflate call has
     * already attached the layout's children to this view.
     */
    private void initView(Context context) {
        View.inflate(context, R.layout.clip_presets_layout, this);

        mStill = (TextView) findViewById(R.id.preset_button_still);
        m5Seconds = (TextView) findViewById(R.id.preset_button_5_seconds);
        m15Seconds = (TextView) findViewById(R.id.preset_button_15_seconds);
        m30Seconds = (TextView) findViewById(R.id.preset_button_30_seconds);

        // The four handlers differ only in which button they activate and which ID they send;
        // activation is set before the callback, so the new selection is already shown when the
        // listener runs.
        mStill.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mStill.setActivated(true);
                m5Seconds.setActivated(false);
                m15Seconds.setActivated(false);
                m30Seconds.setActivated(false);
                mOnPresetSelectionListener.onPresetButtonClicked(OnPresetSelectionListener.STILL);
            }
        });

        m5Seconds.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mStill.setActivated(false);
                m5Seconds.setActivated(true);
                m15Seconds.setActivated(false);
                m30Seconds.setActivated(false);
                mOnPresetSelectionListener.onPresetButtonClicked(OnPresetSelectionListener.FIVE_SECONDS);
            }
        });

        m15Seconds.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mStill.setActivated(false);
                m5Seconds.setActivated(false);
                m15Seconds.setActivated(true);
                m30Seconds.setActivated(false);
                mOnPresetSelectionListener.onPresetButtonClicked(OnPresetSelectionListener.FIFTEEN_SECONDS);
            }
        });

        m30Seconds.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mStill.setActivated(false);
                m5Seconds.setActivated(false);
                m15Seconds.setActivated(false);
                m30Seconds.setActivated(true);
                mOnPresetSelectionListener.onPresetButtonClicked(OnPresetSelectionListener.THIRTY_SECONDS);
            }
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is stored under its own key so onRestoreInstanceState can hand it
        // back unchanged.
        Bundle bundle = new Bundle();
        bundle.putParcelable("ClipPreSetButtons", super.onSaveInstanceState());
        bundle.putBoolean("isStillActivated", mStill.isActivated());
        bundle.putBoolean("is5SecActivated", m5Seconds.isActivated());
        bundle.putBoolean("is15SecActivated", m15Seconds.isActivated());
        bundle.putBoolean("is30SecActivated", m30Seconds.isActivated());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle carries this view's flags; any other state object goes straight to the
        // superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            boolean isActivated = bundle.getBoolean("isStillActivated", false);
            mStill.setActivated(isActivated);

            isActivated = bundle.getBoolean("is5SecActivated", false);
            m5Seconds.setActivated(isActivated);

            isActivated = bundle.getBoolean("is15SecActivated", false);
            m15Seconds.setActivated(isActivated);

            isActivated = bundle.getBoolean("is30SecActivated", false);
            m30Seconds.setActivated(isActivated);


            // Swaps in the wrapped superclass state, so the superclass receives the object it
            // produced when saving.
            state = bundle.getParcelable("ClipPreSetButtons");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Clears the 5, 15 and 30 second buttons but leaves the still button's activation as it was.
     */
    public void resetButtons() {
        m5Seconds.setActivated(false);
        m15Seconds.setActivated(false);
        m30Seconds.setActivated(false);
    }

    /***
     * Method to resolve buttons availability.
     * @param videoLengthMillis
     */
    public void setButtonsAvailablity(long videoLengthMillis) {
        // The checks cascade from longest to shortest, so a 10000 ms video fails both the 30 and
        // 15 second checks: both buttons are hidden and the 5 second button takes the right-edge
        // background. Below 5000 ms only the still button is left, and it is also activated.
        // Buttons are only hidden here, never shown again.
        if (videoLengthMillis < ClipViewLayout.THIRTY_SECOND_CLIP) {
            m30Seconds.setVisibility(GONE);
            m15Seconds.setBackgroundResource(R.drawable.bg_button_clip_preset_right);
        }
        if (videoLengthMillis < ClipViewLayout.FIFTEEN_SECOND_CLIP) {
            m15Seconds.setVisibility(GONE);
            m5Seconds.setBackgroundResource(R.drawable.bg_button_clip_preset_right);
        }
        if (videoLengthMillis < ClipViewLayout.FIVE_SECOND_CLIP) {
            m5Seconds.setVisibility(GONE);
            mStill.setBackgroundResource(R.drawable.bg_button_clip_preset_right);
            mStill.setActivated(true);
        }
    }

    /**
     * For 20000 ms the 15 second preset is clicked, for 8000 ms the 5 second one and for 3000 ms
     * the still one; exactly 15000 ms also picks 15 seconds because the first test is inclusive.
     * performClick runs the normal handlers, so the listener is notified.
     */
    public void clickDefaultPreset(long videoLengthMillis) {
        if (videoLengthMillis >= ClipViewLayout.FIFTEEN_SECOND_CLIP) {
            m15Seconds.performClick();
        } else if (videoLengthMillis < ClipViewLayout.FIFTEEN_SECOND_CLIP && videoLengthMillis >= ClipViewLayout.FIVE_SECOND_CLIP) {
            m5Seconds.performClick();
        } else if (videoLengthMillis < ClipViewLayout.FIFTEEN_SECOND_CLIP) {
            mStill.performClick();
        }
    }

    public void setOnPresetSelectionListener(OnPresetSelectionListener onPresetSelectionListener) {
        mOnPresetSelectionListener = onPresetSelectionListener;
    }

    /**
     * The constants are the IDs passed to onPresetButtonClicked, one per button.
     */
    public static interface OnPresetSelectionListener {
        static final int STILL = 0;
        static final int FIVE_SECONDS = 1;
        static final int FIFTEEN_SECONDS = 2;
        static final int THIRTY_SECONDS = 3;

        public void onPresetButtonClicked(int buttonID);
    }
}
