/*
 * Shows read-only settings as a label plus a value fetched from the camera facade each time a row
 * is bound. The constructor maps known operation strings to small strategies, each calling one
 * facade getter. Any other operation uses a shared strategy that returns an empty string, so
 * bindView always has something to call. Values are never cached and are re-read on every bind.
 */
package com.torterex.internal.activity.adapter.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torterex.internal.R;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;

import java.util.HashMap;

/**
 * This is a view template for readonly settings
 */
public class ReadonlySettingHelper {
    /**
     * One getter per operation, so bindView does not need to branch on the setting type.
     */
    private interface GetValueStrategy {
        String getValue();
    }
    /**
     * Shared fallback for unmapped operations; it shows an empty value.
     */
    private static final GetValueStrategy mDefaultStrategy = new GetValueStrategy() {
        @Override
        public String getValue() {
            return "";
        }
    };
    
    private HashMap<String,GetValueStrategy> mValueStrategies;
    private LayoutInflater mInflater;
    
    
    public ReadonlySettingHelper(LayoutInflater inflater, final CameraFacade facade) {
        mValueStrategies = new HashMap<String, GetValueStrategy>();
        // The strategies capture the facade, so each later getValue call queries its current
        // state.
        buildStrategyMap(facade);
        mInflater = inflater;
    }
        
    public View createView(ViewGroup itemParent, GoProSetting setting) {
        return mInflater.inflate(R.layout.listitem_setting_readonly, itemParent, false);
    }
    
    /**
     * Reads the value again on every bind, so a recycled row shows what the facade returns at that
     * moment.
     */
    public void bindView(View convertView, ViewGroup parent, GoProSetting setting, int position) {
        TextView label = (TextView)convertView.findViewById(R.id.txt_setting_label);
        label.setText(setting.getDisplayName());
        
        TextView value = (TextView)convertView.findViewById(R.id.txt_setting_value);
        GetValueStrategy valueStrategy = getStrategy(setting.getOperation());
        value.setText(valueStrategy.getValue());
    }
    
    /**
     * Never returns null; unknown operations get mDefaultStrategy.
     */
    private GetValueStrategy getStrategy(String operation) {
        if (mValueStrategies.containsKey(operation)) {
            return mValueStrategies.get(operation);
        }
        return mDefaultStrategy;
    }
    
    private void buildStrategyMap(final CameraFacade facade) {

        mValueStrategies.put("GPCAMERA_BATTERY_LEVEL_ID", new GetValueStrategy() {
            @Override
            public String getValue() {
                return facade.getCameraBatteryText();
            }
        });
        mValueStrategies.put("GPCAMERA_INFO_VERSION_ID", new GetValueStrategy() {
            @Override
            public String getValue() {
                return facade.getCameraVersion();
            }
        });
        mValueStrategies.put("GPCAMERA_NETWORK_VERSION_ID", new GetValueStrategy() {
            @Override
            public String getValue() {
                return facade.getBacPacVersion();
            }
        });
        mValueStrategies.put("GPCAMERA_WIFI_BACPAC_BATTERY_LEVEL_ID", new GetValueStrategy() {
            @Override
            public String getValue() {
                return facade.getBacPacBatteryText();
            }
        });
        // Unlike the other keys, this one is lowercase. getValue calls toString on the facade's
        // result, so this row needs a non-null version object.
        mValueStrategies.put("dual_hero_bacpac_major_version", new GetValueStrategy() {
            @Override
            public String getValue() {
                return facade.getDualHeroBacPacVersion().toString();
            }
        });
    }
}
