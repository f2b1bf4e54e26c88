/*
 * Decides whether to warn about the platform's poor-network-avoidance Wi-Fi setting and shows one
 * of two alert dialogs, logging each step as a tracker event. An instance is built from an
 * activity, an optional saved-state bundle and a PoorConnectionSetting model, either directly or
 * through Builder. shouldShowDialog answers whether to warn. showFixSettingDialog then shows the
 * fix-it dialog on a first try when the setting lives in advanced Wi-Fi, and the customer-support
 * dialog otherwise. mAlreadyTried survives activity recreation through onSaveInstance and the
 * constructor's bundle read, and Cancel in either dialog starts the caller's onIgnore intent.
 */
package com.torterex.smarty.domain.applogic.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.torterex.common.GPCameraUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.domain.model.fileStore.PoorConnectionSetting;
import com.torterex.smarty.util.PackageUtil;

import java.util.Locale;

public class PoorConnectionSettingHelper {
    /**
     * Becomes true only from the fix-it dialog's OK handler, or when restored from ARG_TRIED. Once
     * true, showFixSettingDialog goes to the customer-support dialog.
     */
    private boolean mAlreadyTried = false;
    private final SmartyActivityBase mContext;
    private final FragmentManager mFragmentManager;
    private final PoorConnectionSetting mModel;
    /**
     * The device model and language code, for example "X | en". It is reused as the label of most
     * tracker events.
     */
    private final String mEventLabel;

    /**
     * Comma-separated model prefixes that settingNotInAdvancedMenu matches against Build.MODEL.
     */
    private static final String KNOWN_ADVANCED_SETTINGS_ISSUES = "SM-G925,SM-G920";
    private static final String DIALOG_TAG_SAMSUNG_AUTO_NETWORK_SWITCH = "samsung_auto_network_switch";
    private static final String DIALOG_TAG_ALERT_CUSTOMER_SUPPORT = "poor_connection_customer_support";
    private static final String ARG_TRIED = "arg_tried";

    /**
     * Delegates to the public constructor using the fields collected by the builder.
     */
    private PoorConnectionSettingHelper(Builder builder) {
        this(builder.context, builder.bundle, builder.model);
    }

    /**
     * A null bundle means a fresh start, so mAlreadyTried stays false. The fragment manager is
     * fetched from the activity once here.
     */
    public PoorConnectionSettingHelper(SmartyActivityBase context, Bundle bundle, PoorConnectionSetting model) {
        this.mContext = context;
        this.mModel = model;
        this.mFragmentManager = context.getSupportFragmentManager();
        if(bundle != null) {
            mAlreadyTried = bundle.getBoolean(ARG_TRIED, false);
        }
        mEventLabel = Build.MODEL + " | " + Locale.getDefault().getLanguage();
    }

    /**
     * Without this call, a recreated activity starts with mAlreadyTried false and shows the fix-it
     * dialog again.
     */
    public void onSaveInstance(Bundle bundle) {
        bundle.putBoolean(ARG_TRIED, mAlreadyTried);
    }

    public static class Builder {
        private final SmartyActivityBase context;
        private final Bundle bundle;
        private PoorConnectionSetting model;

        public Builder(SmartyActivityBase context, Bundle bundle) {
            this.context = context;
            this.bundle = bundle;
        }

        public Builder setModel(PoorConnectionSetting model) {
            this.model = model;
            return this;
        }

        public PoorConnectionSettingHelper build() {
            return new PoorConnectionSettingHelper(this);
        }
    }

    /**
     * Returns false when poor-network avoidance is disabled. It also returns false, after logging
     * an event, when the model is restricted to one vendor's devices and this device is not one of
     * them. Otherwise it returns true. The context argument is used only for the setting check.
     */
    public boolean shouldShowDialog(Context context) {
        boolean shouldShowDialog;
        if (!GPCameraUtil.isPoorNetworkAvoidanceEnabled(context)) {
            shouldShowDialog = false;
        } else if (mModel.isSamsungOnly() && !mModel.isSamsungDevice()) {
            shouldShowDialog = false;
            SmartyApp.getTracker().trackEvent("Connectivity", "Avoid Poor Wifi Setting - Enabled, Not Samsung", mEventLabel, 0L);
        } else {
            shouldShowDialog = true;
        }
        return shouldShowDialog;
    }

    /**
     * Always logs an event first, choosing the action text by whether a fix was already tried. The
     * label prefixes the manufacturer, for example "M | X | en".
     */
    public void showFixSettingDialog(Intent onIgnore) {
        String category = "Connectivity";
        String action = mAlreadyTried ? "Avoid Poor Wifi Setting - Still Enabled" : "Avoid Poor Wifi Setting - Enabled";
        String label = Build.MANUFACTURER + " | " + mEventLabel;
        SmartyApp.getTracker().trackEvent(category, action, label, 0L);
        if(!mAlreadyTried && mModel.isSettingInAdvancedWifi()) {
            showFixItDialog(onIgnore);
        } else {
            showCustomerSupportLinkDialog(onIgnore);
        }
    }

    /**
     * The message is formatted with the model's title for the current locale.
     */
    private void showFixItDialog(final Intent onIgnore) {
        TextBlockAlertFragment poorConnectionSettingWarning = TextBlockAlertFragment.newInstance(
                mContext.getString(R.string.alert_poor_connection_setting_title),
                mContext.getString(R.string.alert_poor_wifi_setting_msg, mModel.getTitleForCurrentLocale()),
                true,
                SmartyApp.isCallable(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS)),
                mContext.getString(R.string.alert_poor_wifi_setting_ok),
                mContext.getString(R.string.alert_poor_wifi_setting_cancel));
        poorConnectionSettingWarning.setOnOkClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SmartyApp.getTracker().trackEvent("Connectivity", "Avoid Poor Wifi Setting - Go to Settings", mEventLabel, 0L);
                Intent networkSettings = new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS);
                // The Wi-Fi settings screen starts only when some activity resolves the intent.
                // mAlreadyTried is set either way, so the next showFixSettingDialog call shows the
                // support dialog.
                if(PackageUtil.activityExists(mContext.getPackageManager(), networkSettings)) {
                    mContext.startActivity(networkSettings);
                }
                mAlreadyTried = true;
            }
        });
        poorConnectionSettingWarning.setOnCancelClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SmartyApp.getTracker().trackEvent("Connectivity", "Avoid Poor Wifi Setting - Ignored", mEventLabel, 0L);
                // Ignoring the warning hands control to the caller through onIgnore.
                mContext.startActivity(onIgnore);
            }
        });
        // Removes any dialog already shown under this tag, so repeated calls do not stack two
        // fix-it dialogs.
        hideCurrentDialog(DIALOG_TAG_SAMSUNG_AUTO_NETWORK_SWITCH);
        poorConnectionSettingWarning.show(mFragmentManager, DIALOG_TAG_SAMSUNG_AUTO_NETWORK_SWITCH);
    }

    /**
     * The message depends on whether the setting is in advanced Wi-Fi. The cancel label reuses the
     * fix-it cancel string in upper case.
     */
    private void showCustomerSupportLinkDialog(final Intent onIgnore) {
        int messageStringId = mModel.isSettingInAdvancedWifi()? R.string.alert_poor_connection_setting_msg : R.string.alert_poor_connection_setting_not_in_wifi_settings_msg;
        TextBlockAlertFragment criticalErrorFragment = TextBlockAlertFragment.newInstance(
                mContext.getString(R.string.alert_poor_connection_setting_title),
                mContext.getString(messageStringId),
                true,
                SmartyApp.isCallable(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS)),
                mContext.getString(R.string.alert_poor_connection_setting_customer_support_ok),
                mContext.getString(R.string.alert_poor_wifi_setting_cancel).toUpperCase());
        criticalErrorFragment.setOnOkClick(new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Opens the support URL in a browser, then logs the event.
                PackageUtil.openBrowser(mContext, mContext.getString(R.string.url_problem_apps_support));
                SmartyApp.getTracker().trackEvent("Connectivity", "Avoid Poor Wifi Setting - Web Help", mEventLabel, 0L);
            }
        });
        criticalErrorFragment.setOnCancelClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SmartyApp.getTracker().trackEvent("Connectivity", "Avoid Poor Wifi Setting - Ignored", mEventLabel, 0L);
                mContext.startActivity(onIgnore);
            }
        });
        criticalErrorFragment.show(mFragmentManager, DIALOG_TAG_ALERT_CUSTOMER_SUPPORT);
    }

    /**
     * The removal is committed only when a fragment with this tag exists.
     */
    private void hideCurrentDialog(String tag) {
        final FragmentTransaction ft = mFragmentManager.beginTransaction();
        final Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment).commit();
        }
    }

    /**
     * Returns true when Build.MODEL starts with any non-empty entry of the known-issue list; a
     * model "AB-1x" matches an entry "AB-1". An empty model gives false, and the loop stops at the
     * first match.
     */
    private static boolean settingNotInAdvancedMenu() {
        boolean isNotInAdvanced = false;
        String deviceModel = Build.MODEL;
        if(!TextUtils.isEmpty(deviceModel)) {
            String[] knownIssueDevices = TextUtils.split(KNOWN_ADVANCED_SETTINGS_ISSUES, ",");
            for(int i = 0; i < knownIssueDevices.length; i++) {
                String currentDevice = knownIssueDevices[i];
                if (!TextUtils.isEmpty(currentDevice)) {
                    if(deviceModel.startsWith(currentDevice)) {
                        isNotInAdvanced = true;
                        break;
                    }
                }
            }
        }
        return isNotInAdvanced;
    }
}
