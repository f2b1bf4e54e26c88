/*
 * Binds list rows for settings chosen with a SeekBar. Slider positions 0 to n-1 map to option
 * values in the order of the options list. Per-operation state is built on the first bind and
 * cached in mStateMap, so recycled rows reuse it. That state holds the position-to-value map, the
 * longest display-name length and a single change listener. During binding the listener is
 * detached while the current value is restored. After that, dragging updates a padded label, and
 * releasing the thumb sends the option through SettingChangedListener.
 */
package com.torterex.internal.activity.adapter.helper;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torterex.common.GPTextUtil;
import com.torterex.internal.R;
import com.torterex.internal.activity.adapter.SettingListAdapter;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

import java.util.ArrayList;
import java.util.HashMap;

public class SliderSettingHelper {
    /**
     * One instance is kept per operation for the life of the helper.
     */
    private static class StateHolder {
        /**
         * Length of the longest option display name, used to left-pad the label so it keeps a
         * steady width.
         */
        public int MaxLength;
        /**
         * Maps slider position to option value, for example {0:10, 1:20, 2:30}.
         */
        public SparseIntArray ValuesMap;
        /**
         * Created once per operation and shared by every view that shows that setting.
         */
        public SeekBar.OnSeekBarChangeListener ChangeListener;
    }
    
    private final SettingListAdapter mAdapter;
    private SettingChangedListener mOnSettingChanged;
    /**
     * Keyed by operation string; entries are never removed.
     */
    private HashMap<String,StateHolder> mStateMap;
    
    
    public SliderSettingHelper(SettingListAdapter adapter, SettingChangedListener onSettingChanged) {
        mStateMap = new HashMap<String, StateHolder>();
        mAdapter = adapter;
        mOnSettingChanged = onSettingChanged;
    }
    
    public View createView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
        return inflater.inflate(R.layout.listitem_setting_slider, parent, false);
    }
    
    public void bindView(int position, View convertView, ViewGroup parent) {
        // The adapter item at this position must be a GoProSetting, or the cast throws.
        final GoProSetting setting = (GoProSetting)mAdapter.getItem(position);
        
        TextView name = (TextView)convertView.findViewById(R.id.txt_setting_label);
        name.setText(setting.getDisplayName());
        final TextView display = (TextView)convertView.findViewById(R.id.txt_slider_display);
        final SeekBar slider = (SeekBar)convertView.findViewById(R.id.sb_slider);
        
        final StateHolder holder;
        
        // initSlider runs only when no state is cached for this operation; a cached state sets the
        // slider's max from its values. Later changes to the option list are not reflected.
        if (mStateMap.containsKey(setting.getOperation())) {
            holder = mStateMap.get(setting.getOperation());
            // The max comes from the cached map, so five options give a max of 4.
            slider.setMax(holder.ValuesMap.size() - 1);
        } else {
            holder = new StateHolder();
            holder.ValuesMap = new SparseIntArray();
            holder.MaxLength = initSlider(setting, slider, holder.ValuesMap);
            
            holder.ChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Sends a command only when the thumb is released. If the position has no
                    // matching option, nothing is sent.
                    SettingOption newOption = setting.findOption(holder.ValuesMap.get(seekBar.getProgress()));
                    
                    if (newOption != null) {
                        mOnSettingChanged.onOptionSelected(setting, newOption);
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // no action required
                }
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The listener is cached and reused across recycled rows, so it reads the
                    // label TextView from the slider's tag instead of capturing a single view.
                    SettingOption newOption = setting.findOption(holder.ValuesMap.get(progress));
                    refreshDisplay(newOption, (TextView)seekBar.getTag(R.id.txt_slider_display), holder.MaxLength);
                }
            };
            
            mStateMap.put(setting.getOperation(), holder);
        }
        
        SparseIntArray progressMap = holder.ValuesMap; 
        int maxLength = holder.MaxLength;
        
        // Detached so that setProgress below does not call onProgressChanged while the stored
        // value is being restored.
        slider.setOnSeekBarChangeListener(null);
        // Must be set before the listener is attached again, because onProgressChanged reads this
        // tag.
        slider.setTag(R.id.txt_slider_display, display);
        refreshDisplay(setting.getSelectedOption(), display, maxLength);
        // Returns -1 when the selected value is not in the map. In that case the slider keeps its
        // current position.
        int progress = getProgress(setting.getSelectedValue(), progressMap);
        if (progress >= 0) {
            slider.setProgress(progress);
        }
        slider.setOnSeekBarChangeListener(holder.ChangeListener);
    }
    
    private void refreshDisplay(SettingOption option, TextView display, int maxLength) {
        // A maxLength of 0 happens when there are no options or every name is empty. In either
        // case the label is left unchanged.
        if ((option != null) && (maxLength > 0)) {
            display.setText(GPTextUtil.padLeft(option.getDisplayName(), maxLength));   
        }
    }
    
    private int getProgress(int value, SparseIntArray progressMap) {
        // Linear search from value back to position. If two options share a value, the lowest
        // position wins.
        for (int index = 0; index < progressMap.size(); index++) {
            if (progressMap.valueAt(index) == value) {
                return progressMap.keyAt(index);
            }
        }
        return -1;
    }
    
    /**
     * For options named "Low", "Medium" and "High" with values 1, 2 and 3, this fills {0:1, 1:2,
     * 2:3}, sets max 2 and returns 6.
     */
    private int initSlider(GoProSetting setting, SeekBar slider, SparseIntArray progressMap) {
        int progress = 0;
        int maxLength = 0;
        
        // Clearing first means the map holds only the current options even if it was reused.
        progressMap.clear();
        
        ArrayList<SettingOption> options = setting.getOptions();
        slider.setMax(options.size() - 1);
        
        for (SettingOption option : options) {
            progressMap.put(progress++, option.getValue());
            maxLength = Math.max(maxLength, option.getDisplayName().length());
        }

        return maxLength;
    }
}
