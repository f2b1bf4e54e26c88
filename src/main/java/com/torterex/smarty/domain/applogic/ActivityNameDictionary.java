/*
 * Maps activity classes to fixed human-readable screen names and resolves a name for any class.
 * The constructor fills the table once through init, so a new instance can answer lookups straight
 * away. getName falls back to the class's simple name for classes that were never registered.
 */
package com.torterex.smarty.domain.applogic;

import com.torterex.smarty.activity.AlbumListActivity;
import com.torterex.smarty.activity.CameraContentGroupListActivity;
import com.torterex.smarty.activity.CameraContentListActivity;
import com.torterex.smarty.activity.CameraListActivity;
import com.torterex.smarty.activity.CameraSelectorActivity;
import com.torterex.smarty.activity.CameraSettingsActivity;
import com.torterex.smarty.activity.CustomerSupportActivity;
import com.torterex.smarty.activity.HomeActivity;
import com.torterex.smarty.activity.OtaWatchListActivity;
import com.torterex.smarty.activity.SmartyPreferences;
import com.torterex.smarty.activity.TroubleshootConnectionActivity;

import java.util.HashMap;

public class ActivityNameDictionary {
    public HashMap<Class<?>, String> mNameLookup = new HashMap<Class<?>, String>();
    
    public ActivityNameDictionary() {
        init();
    }
    
    public boolean containsKey(Class<?> clazz) {
        return mNameLookup.containsKey(clazz);
    }
    
    /**
     * Returns the registered label, otherwise the simple class name. For example, HomeActivity
     * yields "Home", while an unregistered class named Foo yields "Foo". A null argument fails at
     * getSimpleName.
     */
    public String getName(Class<?> clazz) {
        String name = clazz.getSimpleName();
        if(mNameLookup.containsKey(clazz)) {
            name = mNameLookup.get(clazz);
        }
        
        return name;
    }
    
    /**
     * Each of the eleven classes is registered once, so no put call overwrites an earlier entry.
     */
    private void init() {
        mNameLookup.put(HomeActivity.class, "Home");
        mNameLookup.put(CameraListActivity.class, "Camera List");
        mNameLookup.put(CameraSettingsActivity.class, "Camera Settings");
        mNameLookup.put(SmartyPreferences.class, "App Settings"); 
        mNameLookup.put(OtaWatchListActivity.class, "App Settings - Camera Models");
        mNameLookup.put(CameraContentListActivity.class, "Media Grid");
        mNameLookup.put(CameraContentGroupListActivity.class, "Media View - Group Grid");
        mNameLookup.put(AlbumListActivity.class, "GoPro Album");
        mNameLookup.put(CustomerSupportActivity.class, "Support");
        mNameLookup.put(CameraSelectorActivity.class, "Camera Selector");
        mNameLookup.put(TroubleshootConnectionActivity.class, "Troubleshoot WiFi");
    }

}
