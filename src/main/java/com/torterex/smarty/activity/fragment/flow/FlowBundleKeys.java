/*
 * Holds the string keys that flow stages use to put values into a Bundle and read them back: the
 * next FlowKey, connection details, names, passwords, results, dialog titles, messages, button
 * labels and device lists. Sender and receiver must use the same constant. Each string must stay
 * distinct, or one extra overwrites another in the same Bundle.
 */
package com.torterex.smarty.activity.fragment.flow;

public class FlowBundleKeys
{
    public static final String FLOW_KEY = "keyFlowKey";
    public static final String IP_ADDRESS = "keyIpAddress";
    public static final String NAME = "keyName";
    public static final String PASSWORD = "keyPassword";
    public static final String RESULT = "keyResult";
    /**
     * This key shares its name with FlowBundleValues.HAS_CUSTOM_PASSWORD, but it is a separate
     * Bundle key string, not that enum value.
     */
    public static final String HAS_CUSTOM_PASSWORD = "hasCustomPassword";
    public static final String TITLE_ID = "keyTitleId";
    public static final String TITLE = "keyTitle";
    public static final String DISMISS_ALLOWING_STATE_LOSS = "dismissAllowingStateLoss";
    public static final String DEVICE_LIST = "keyDeviceList";
    public static final String SHOW_CANCEL = "keyCancel";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String FIRST_TIME_CONNECTED = "firstTimeConnected";
    public static final String GUID = "keyGuid";
    public static final String SSID = "keySsid";
    public static final String MESSAGE_ID = "keyMessageId";
    public static final String MESSAGE = "keyMessage";
    public static final String OK_BUTTON_TEXT = "keyOkButtonText";
    public static final String CANCEL_BUTTON_TEXT = "keyCancelButtonText";
}
