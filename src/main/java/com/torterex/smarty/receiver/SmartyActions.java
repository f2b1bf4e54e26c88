/*
 * Holds the action string and extra key used for user-selected broadcasts.
 */
package com.torterex.smarty.receiver;

public class SmartyActions {
    public static final String ACTION_NEW_SELECTED = "com.torterex.smarty.action.USER_SELECTED";
    public static final String EXTRA_GOPRO_USER_ACCOUNT  = "extra_gopro_user_account";
}
