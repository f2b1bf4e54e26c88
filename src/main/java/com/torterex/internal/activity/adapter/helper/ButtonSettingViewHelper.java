/*
 * Inflates and labels list rows for button-type settings, and keeps a table of the texts and
 * camera parameter that go with each button's operation string. The constructor fills this table
 * once from string resources, using the context of the supplied inflater, and nothing changes it
 * afterwards. createView and bindView only build the row and set its label. Callers then read the
 * extra values through getButtonValues using the setting's operation.
 */
package com.torterex.internal.activity.adapter.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torterex.internal.R;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;

import java.util.HashMap;

/**
 * This is a view template for button settings.
 */
public class ButtonSettingViewHelper {

    /**
     * Used only to inflate rows; its context also provides the strings for the lookup table.
     */
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Keyed by operation string; filled once in the constructor and only read after that.
     */
    private final HashMap<String,ButtonLookupValues> mButtonValuesMap;
    
    public ButtonSettingViewHelper(LayoutInflater inflater) {
        mInflater = inflater;
        mContext = mInflater.getContext();
        mButtonValuesMap = new HashMap<String, ButtonLookupValues>();
        // Must come after mContext is assigned, because getString reads strings through it.
        buildValuesMap();
    }
        
    public View createView(ViewGroup itemParent, GoProSetting setting) {
        // Passes the parent without attaching, so the parent supplies layout params and the
        // adapter adds the row itself.
        return mInflater.inflate(R.layout.listitem_setting_button, itemParent, false);
    }
    public void bindView(View convertView, ViewGroup parent, GoProSetting setting, int position) {
        TextView label = (TextView)convertView.findViewById(R.id.txt_setting_label);
        label.setText(setting.getDisplayName());
    }
    
    /**
     * Returns null for any operation not in the table.
     */
    public ButtonLookupValues getButtonValues(String operation) {
        if (mButtonValuesMap.containsKey(operation)) {
            return mButtonValuesMap.get(operation);
        }
        return null;
    }

    private String getString(int resourceId) {
        // Non-positive ids give null instead of a resource lookup.
        if (resourceId > 0) {
            return mContext.getString(resourceId);
        }
        return null;
    }
    private void buildValuesMap() {
        // The two-argument form leaves the dialog message and camera parameter null.
        mButtonValuesMap.put("GPCAMERA_DELETE_LAST_FILE_ID",
                new ButtonLookupValues(getString(R.string.delete), getString(R.string.setting_prompt_delete_last)));
        mButtonValuesMap.put("GPCAMERA_DELETE_ALL_FILES_ID", 
                new ButtonLookupValues(getString(R.string.settings_delete_all_files), getString(R.string.settings_prompt_delete_all)));
        
        // This entry and the next share the same texts and differ only in the camera parameter
        // string.
        mButtonValuesMap.put("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID",
                new ButtonLookupValues(getString(R.string.setting_wifi_remote_mode),
                           getString(R.string.alert_title_remote),
                           getString(R.string.alert_msg_remote),
                           "4"));
        
        mButtonValuesMap.put("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID",
                new ButtonLookupValues(getString(R.string.setting_wifi_remote_mode),
                           getString(R.string.alert_title_remote),
                           getString(R.string.alert_msg_remote),
                           "3"));
        
        // Maps to an object whose fields are all null. This differs from an unknown operation,
        // where getButtonValues returns null itself.
        mButtonValuesMap.put("GPCAMERA_NETWORK_NAME_ID",
                new ButtonLookupValues(null, null));
    }
    
    /**
     * Read-only holder. Its constructors are private, so only the enclosing helper creates
     * instances.
     */
    public static class ButtonLookupValues {
        public final String PromptOkText;
        public final String DialogTitle;
        public final String DialogMessage;
        public final String CameraParameter;
        
        private ButtonLookupValues(String prompt, String title) {
            this(prompt, title, null, null);
        }
        
        private ButtonLookupValues(String prompt, String title, String message, String cameraParameter) {
            PromptOkText = prompt;
            DialogTitle = title;
            DialogMessage = message;
            CameraParameter = cameraParameter;
        }
    }
}
