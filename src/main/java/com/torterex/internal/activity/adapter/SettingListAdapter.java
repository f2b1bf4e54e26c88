/*
 * Flattens a map from setting sections to setting lists into one list of visible rows and serves
 * them to an Android list, choosing one of eight row kinds for each item. syncVisibility rebuilds
 * that flat list from the shared map, and getCount, getItem and getView read only the flat list,
 * so visibility changes show up only after it runs again. getView dispatches on the row kind to
 * builders that either inflate layouts here or delegate to slider, button and readonly helpers.
 * Toggle rows report user changes through the SettingChangedListener, except the locate toggle,
 * which sends a command straight to the camera and drives an optional progress bar.
 */
package com.torterex.internal.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.torterex.internal.R;
import com.torterex.internal.activity.adapter.helper.ButtonSettingViewHelper;
import com.torterex.internal.activity.adapter.helper.ReadonlySettingHelper;
import com.torterex.internal.activity.adapter.helper.SettingChangedListener;
import com.torterex.internal.activity.adapter.helper.SliderSettingHelper;
import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingListAdapter extends BaseAdapter {

    /**
     * Row kind constants. BaseAdapter uses them as recycling bins, so they must stay distinct and
     * in the range 0 to 7, below getViewTypeCount.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_SELECT = 1;
    public static final int VIEW_TYPE_TOGGLE = 2;
    public static final int VIEW_TYPE_SLIDER = 3;
    public static final int VIEW_TYPE_BUTTON = 4;
    public static final int VIEW_TYPE_READONLY = 5;
    public static final int VIEW_TYPE_CHILD = 6;
    public static final int VIEW_TYPE_EDIT = 7;

    /**
     * Static handler shared by every adapter instance. Handler() with no Looper argument binds to
     * the looper of the thread that initialises this class. It is passed to camera commands and
     * runs the delayed progress dismissal.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Flat row list in which each SettingSection header is followed by its visible settings. It
     * mixes SettingSection and GoProSetting objects, so readers must type-check entries the way
     * getItemViewType does.
     */
    private final ArrayList<Object> mVisibleData;
    /**
     * Held by reference; section order follows the map's own iteration order.
     */
    private final Map<SettingSection, ArrayList<GoProSetting>> mData;
    private final LayoutInflater mInflator;
    private final Context mContext;
    private final SettingChangedListener mSettingChangedListener;

    private final ReadonlySettingHelper mReadonlySettingHelper;
    private final SliderSettingHelper mSliderSettingHelper;
    private final ButtonSettingViewHelper mButtonSettingHelper;
    private final String mDefaultOffText;
    private final String mDefaultOnText;

    private final GoProCamera mCamera;
    private final SmartyProgressBar mPd;
    private final CameraFacade mFacade;

    /**
     * Passes a null progress bar, so locate toggles on this adapter run without progress feedback.
     */
    public SettingListAdapter(Context context, Map<SettingSection, ArrayList<GoProSetting>> data,
            SettingChangedListener settingChangedListener, GoProCamera camera) {
        this(context, null, data, settingChangedListener, camera);
    }

    public SettingListAdapter(Context context, SmartyProgressBar pd, Map<SettingSection, ArrayList<GoProSetting>> data,
            SettingChangedListener settingChangedListener, GoProCamera camera) {
        mData = data;
        mContext = context;
        mVisibleData = new ArrayList<Object>();
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSettingChangedListener = settingChangedListener;
        // The facade wraps the same camera and is shared by the readonly helper and the edit rows
        // for name and SSID lookups.
        mFacade = new CameraFacade(context, camera);
        mSliderSettingHelper = new SliderSettingHelper(this, mSettingChangedListener);
        mButtonSettingHelper = new ButtonSettingViewHelper(mInflator);
        mReadonlySettingHelper = new ReadonlySettingHelper(mInflator, mFacade);
        mCamera = camera;
        mPd = pd;
        mDefaultOffText = context.getString(R.string.default_off_text);
        mDefaultOnText = context.getString(R.string.default_on_text);
        // Fills the flat list so that getCount is valid before the first layout pass.
        syncVisibility();
    }

    /**
     * Example: section A holding [visible s1, hidden s2, null] and section B holding [hidden s3]
     * yield [A, s1]. B gets no header because it has no visible child. Null settings are skipped,
     * but a null list stored under a key would throw.
     */
    public void syncVisibility() {
        mVisibleData.clear();
        for (SettingSection key : mData.keySet()) {
            final ArrayList<GoProSetting> settings = mData.get(key);
            boolean visibleChildren = hasVisibleSetting(settings);
            if (visibleChildren) {
                mVisibleData.add(key);
            }
            for (GoProSetting setting : mData.get(key)) {
                if (setting != null) {
                    if (setting.isVisible()) {
                        mVisibleData.add(setting);
                    }
                }
            }
        }

    }

    /**
     * Stops at the first non-null visible setting. An empty or all-null list returns false.
     */
    private boolean hasVisibleSetting(List<GoProSetting> settings) {
        boolean visibleChildren = false;
        for (GoProSetting setting : settings) {
            if (setting != null) {
                if (setting.isVisible()) {
                    visibleChildren = true;
                    break;
                }
            }
        }
        return visibleChildren;
    }

    @Override
    public int getCount() {
        return mVisibleData.size();
    }

    @Override
    public Object getItem(int position) {
        return mVisibleData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever syncVisibility adds or removes
        // rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of VIEW_TYPE constants (0 through 7), or recycling would mix up
        // row layouts.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        final Object obj = getItem(position);

        if (obj instanceof SettingSection) {
            return VIEW_TYPE_HEADER;
        }

        // Every non-header entry is assumed to be a GoProSetting; any other type would throw
        // ClassCastException here.
        GoProSetting setting = (GoProSetting) obj;
        switch (setting.getType()) {
        case Readonly:
            return VIEW_TYPE_READONLY;
        case Button:
            return VIEW_TYPE_BUTTON;
        case Slider:
            return VIEW_TYPE_SLIDER;
        case Toggle:
            return VIEW_TYPE_TOGGLE;
        case Child:
            return VIEW_TYPE_CHILD;
        case EditText:
            return VIEW_TYPE_EDIT;
        // Every other setting type, including plain option lists, gets the selection row built by
        // getItemView.
        default:
            return VIEW_TYPE_SELECT;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row kind maps to its own builder. A type that matches no earlier test falls through
        // to getItemView, which is the VIEW_TYPE_SELECT row.
        final int itemViewType = getItemViewType(position);
        return itemViewType == VIEW_TYPE_HEADER ? getHeaderView(position, convertView, parent) : itemViewType == VIEW_TYPE_TOGGLE ? getToggleView(
                position, convertView, parent) : itemViewType == VIEW_TYPE_SLIDER ? getSliderView(position, convertView, parent)
                : itemViewType == VIEW_TYPE_BUTTON ? getButtonView(position, convertView, parent)
                        : itemViewType == VIEW_TYPE_READONLY ? getReadonlyView(position, convertView, parent)
                                : itemViewType == VIEW_TYPE_CHILD ? getChildView(position, convertView, parent)
                                        : itemViewType == VIEW_TYPE_EDIT ? getEditView(position, convertView, parent)
                                                : getItemView(position, convertView, parent);
    }

    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast straight to TextView, so the root of the header layout must be
        // a TextView.
        final TextView title = (TextView) (convertView != null ? convertView : mInflator.inflate(R.layout.include_settings_title, parent,
                false));
        SettingSection key = (SettingSection) getItem(position);
        title.setText(key.getLabel());
        return title;
    }

    /**
     * Edit rows reuse the readonly layout. Only the camera-name and network-name operations fill
     * the value; for any other operation the value text is not set here.
     */
    private View getEditView(int position, View convertView, ViewGroup parent) {
        final GoProSetting setting = (GoProSetting) getItem(position);
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.listitem_setting_readonly, parent, false);
        }
        initLabel(convertView, setting);
        TextView displayedValue = (TextView) convertView.findViewById(R.id.txt_setting_value);
        if (TextUtils.equals(setting.getOperation(), "GPCAMERA_INFO_NAME_ID")) {
            displayedValue.setText(mFacade.getCameraName());
        } else if (TextUtils.equals(setting.getOperation(), "GPCAMERA_NETWORK_NAME_ID")) {
            displayedValue.setText(mFacade.getBacPacSSID());
        }
        return convertView;
    }

    private View getChildView(int position, View convertView, ViewGroup parent) {
        final GoProSetting setting = (GoProSetting) getItem(position);
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.listitem_setting, parent, false);
        }
        initLabel(convertView, setting);
        TextView selected = (TextView) convertView.findViewById(R.id.txt_setting_value);
        // Child rows show no value, and a recycled view may still hold another row's value text,
        // so the text is cleared.
        selected.setText("");
        return convertView;
    }

    private View getReadonlyView(int position, View convertView, ViewGroup parent) {

        final GoProSetting setting = (GoProSetting) getItem(position);
        // The helper creates a view only when nothing is recycled, but bindView runs in both cases
        // to fill in this setting.
        if (convertView == null) {
            convertView = mReadonlySettingHelper.createView(parent, setting);
        }

        mReadonlySettingHelper.bindView(convertView, parent, setting, position);
        return convertView;
    }

    private View getButtonView(int position, View convertView, ViewGroup parent) {

        final GoProSetting setting = (GoProSetting) getItem(position);
        if (convertView == null) {
            convertView = mButtonSettingHelper.createView(parent, setting);
        }

        mButtonSettingHelper.bindView(convertView, parent, setting, position);

        return convertView;
    }

    private View getSliderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // convertView is always null at this point, so the helper receives null as its
            // recycled view.
            convertView = mSliderSettingHelper.createView(mInflator, position, convertView, parent);
        }
        mSliderSettingHelper.bindView(position, convertView, parent);

        return convertView;
    }

    private View getToggleView(int position, View convertView, ViewGroup parent) {
        final GoProSetting setting = (GoProSetting) getItem(position);
        final ArrayList<SettingOption> options = setting.getOptions();
        String textOn = mDefaultOnText;
        String textOff = mDefaultOffText;
        // Options at index 0 and 1 supply the on and off labels. For example, options [On, Off]
        // give textOn "On" and textOff "Off". With zero or one option, the default string
        // resources are used.
        if (options.size() > 1) {
            textOn = options.get(0).getDisplayName();
            textOff = options.get(1).getDisplayName();
        }
        Switch toggle;
        // A freshly inflated switch gets its labels at once. A recycled switch keeps its old
        // labels until the comparison below.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.listitem_setting_toggle, parent, false);
            toggle = (Switch) convertView.findViewById(R.id.toggle_setting_value);
            toggle.setTextOn(textOn);
            toggle.setTextOff(textOff);
        } else {
            toggle = (Switch) convertView.findViewById(R.id.toggle_setting_value);
        }
        // Only a recycled switch whose labels differ from this row's labels gets here, because a
        // new switch already matches.
        if (!TextUtils.equals(textOff, toggle.getTextOff()) || !TextUtils.equals(textOn, toggle.getTextOn())) {

            toggle.setTextOff(textOff);
            toggle.setTextOn(textOn);

            // Drop the switch's cached text layouts so the new texts get measured
            Field mOnLayout;
            try {
                // Uses reflection on private Switch fields. Any lookup or access failure is only
                // printed, and the method still continues to relayout.
                mOnLayout = Switch.class.getDeclaredField("mOnLayout");
                mOnLayout.setAccessible(true);
                mOnLayout.set(toggle, null);

                Field mOffLayout = Switch.class.getDeclaredField("mOffLayout");
                mOffLayout.setAccessible(true);
                mOffLayout.set(toggle, null);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // Forces a new measure and redraw so the changed labels take effect.
            toggle.requestLayout();
            toggle.invalidate();
        }

        initLabel(convertView, setting);

        // Either key marks the locate setting. Its checked state comes from the camera, not from
        // the setting's selected option.
        if (TextUtils.equals(setting.getKey(), "GPCAMERA_LOCATE_ID")
                || TextUtils.equals(setting.getKey(), "camera/LL")) {
            // The listener is detached before setChecked so that this programmatic change does not
            // fire onCheckedChanged, then attached again.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(mCamera.isLocateOn());
            toggle.setOnCheckedChangeListener(mLocateCheckListener);
        } else {
            toggle.setOnCheckedChangeListener(null);
            // Checked when the selected option name equals the on label, ignoring case.
            toggle.setChecked(setting.getSelectedName().equalsIgnoreCase(textOn));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Maps the switch state back to an option through the label text. Example:
                    // unchecked with textOff "Off" picks the first option whose display name
                    // equals "off" ignoring case. If no option matches, as can happen when default
                    // labels were used, nothing is reported.
                    String name = isChecked ? ((Switch) buttonView).getTextOn().toString() : ((Switch) buttonView).getTextOff().toString();
                    for (SettingOption option : setting.getOptions()) {
                        if (option.getDisplayName().equalsIgnoreCase(name)) {
                            mSettingChangedListener.onOptionSelected(setting, option);
                            break;
                        }
                    }
                }
            });
        }

        return convertView;
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.listitem_setting, parent, false);
        }

        final GoProSetting setting = (GoProSetting) getItem(position);
        initLabel(convertView, setting);

        TextView selected = (TextView) convertView.findViewById(R.id.txt_setting_value);
        selected.setText(setting.getSelectedName());

        return convertView;
    }

    /**
     * Every row layout passed here must contain txt_setting_label.
     */
    private void initLabel(View view, GoProSetting setting) {

        TextView label = (TextView) view.findViewById(R.id.txt_setting_label);
        label.setText(setting.getDisplayName());
    }

    /**
     * One listener instance is shared by all locate toggles; it reads the new state from isChecked
     * only.
     */
    CompoundButton.OnCheckedChangeListener mLocateCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // The progress bar is optional; it is null when the four-argument constructor was
            // used.
            if (mPd != null) {
                mPd.show();
            }
            mCamera.sendCommand(new GoProCamera.OperationResponse() {
                @Override
                public boolean execute() {
                    // Sends the requested locate state to the camera through the shared camera
                    // object.
                    return mCamera.remoteSetLocateOn(isChecked);
                }

                @Override
                public void onSuccess() {
                    // onComplete is scheduled only when a progress bar exists, which keeps mPd
                    // non-null inside the delayed run.
                    if (mPd != null) {
                        mPd.onSuccess();
                        onComplete();
                    }
                    Log.d("Setting", "locate succeeded");
                }

                @Override
                public void onFail() {
                    if (mPd != null) {
                        mPd.onFail();
                        onComplete();
                    }
                    Log.d("Setting", "locate failed");
                }

                private void onComplete() {
                    // Dismisses the bar 500 ms after the result, and only if it is still showing,
                    // which leaves the success or failure state on screen for half a second.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mPd.isShowing()) {
                                mPd.dismiss();
                            }
                        }
                    }, 500);
                }
            }, mHandler);
        }
    };

}
