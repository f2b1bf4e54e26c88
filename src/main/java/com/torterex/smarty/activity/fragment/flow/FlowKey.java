/*
 * Names the stages of the connection and onboarding flow, each with a numeric index from 1 to 21
 * and a string name; every listed index and name is unique. findKeyByName turns a stored name back
 * into its constant.
 */
package com.torterex.smarty.activity.fragment.flow;

public enum FlowKey {
    
    INTRO1(1, "intro1"),
    INTRO2(2, "intro2"),
    INTRO3(3, "intro3"),
    SCAN_FOR_CAMERAS(4, "scanForCameras"),
    CAMERA_LIST(5, "cameraList"),
    CONNECT_TO_CAMERA(6, "connectToCamera"),
    WIFI_PAIR_CAMERA(7, "wifiPairCamera"),
    WIFI_CONFIG(8, "wifiConfig"),
    ERROR_CONNECTION(9, "errorConnection"),
    CAMERA_PREVIEW(10, "cameraPreview"),
    ERROR_WIFI_PAIR(11, "errorWifiPair"),
    ERROR_UNABLE_TO_FIND_CAMERAS(12, "errorUnableToFindCameras"), 
    SUPPORT_WEBSITE(13, "supportWebsite"),
    ENTER_PASSWORD(14, "enterPassword"),
    ERROR_AUTH_FAILED(15, "errorAuthFailed"),
    CHECK_IF_WIFI_IN_PAIRING_MODE(16, "checkWifiInPairingMode"),
    INTRO_HERO4_SESSION_FORK(17, "introHero4SessionFork"),
    INTRO_HERO4_SESSION1(18, "introHero4Session1"),
    INTRO_HERO4_SESSION2(19, "introHero4Session2"),
    SUPPORT(20, "support"),
    ERROR_CONNECTION_ENTER_PASSWORD(21, "errorConnectionEnterPassword");

    private int mIndex;
    private String mName;

    private FlowKey(int index, String name) {
        mIndex = index;
        mName = name;
    }
    
    public int getIndex(){
        return mIndex;
    }
    
    public String getName(){
        return mName;
    }
    
    /**
     * Linear, case-sensitive search over values() that returns null for an unknown or null name;
     * for example "cameraList" gives CAMERA_LIST but "CameraList" gives null, so callers must
     * handle null.
     */
    public static FlowKey findKeyByName(String name){
        FlowKey foundKey = null;
        for(FlowKey key : FlowKey.values()){
            if(key.getName().equals(name)){
                foundKey = key;
                break;
            }
        }
        
        return foundKey;
    }
}
