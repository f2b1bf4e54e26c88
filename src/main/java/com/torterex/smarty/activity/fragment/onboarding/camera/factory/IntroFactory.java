/*
 * Builds the intro step of camera onboarding. It picks an instruction string and a raw resource
 * from two values in the extras: the intro step (INTRO1 to INTRO3) and the camera model. It then
 * passes both, along with the flow key and a flag for showing the support webpage, to a new
 * CameraIntroFragment.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.CameraIntroFragment;
import com.torterex.smarty.activity.fragment.onboarding.model.DeviceModel;

public class IntroFactory extends FlowFactory {

    private static String TAG = IntroFactory.class.getSimpleName();

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        // Both values must be present: switching on a null enum throws a NullPointerException in
        // Java, and that happens here if either extra is missing.
        FlowKey flowKey = (FlowKey)extras.getSerializable(FlowBundleKeys.FLOW_KEY);
        DeviceModel deviceModel = (DeviceModel) extras.getSerializable(FlowBundleKeys.DEVICE_MODEL);
        // Both ids stay 0 for any step and model pair not listed below. For example, INTRO3 with
        // HERO4SESSION reaches the fragment as resId 0 and messageId 0.
        int messageId = 0;
        int resId = 0;
        boolean isFirstTimeConnected = false;
        // Only INTRO2 with HERO4 sets this to true. That case gives
        // use_power_button_hilight_app_and_select_it, hero4_2 and a support webpage link.
        boolean showSupportWebpage = false;

        switch(flowKey) {
            case INTRO1:
                switch(deviceModel) {
                    case HERO4:
                        messageId = R.string.turn_your_camera_on_and_open_wireless_menu;
                        resId = R.raw.hero4_1;
                        break;
                    case HERO4SESSION:
                        // A missing FIRST_TIME_CONNECTED extra reads as false and takes the "add
                        // new" branch.
                        isFirstTimeConnected = extras.getBoolean(FlowBundleKeys.FIRST_TIME_CONNECTED);
                        if (isFirstTimeConnected) {
                            messageId = R.string.cycle_menu_and_select_app;
                            resId = R.raw.hero4session_1;
                        }
                        else {
                            messageId = R.string.cycle_to_and_select_add_new;
                            // This branch uses the same raw resource as the INTRO2 Session step,
                            // but a different message.
                            resId = R.raw.hero4session_2;
                        }
                        break;

                    case HERO3_PLUS_OR_OLDER:
                        messageId = R.string.turn_your_camera_on;
                        resId = R.raw.hero3plus_1;
                        break;
                    case HERO_PLUS_LCD:
                        messageId = R.string.turn_your_camera_on_and_open_wireless_menu;
                        resId = R.raw.heroplus_lcd_1;
                        break;
                }
                break;

            case INTRO2:
                switch (deviceModel) {
                    case HERO4:
                        messageId = R.string.use_power_button_hilight_app_and_select_it;
                        resId = R.raw.hero4_2;
                        showSupportWebpage = true;
                        break;
                    case HERO4SESSION:
                        messageId = R.string.press_shutter_button_to_select_app;
                        resId = R.raw.hero4session_2;
                        break;
                    case HERO3_PLUS_OR_OLDER:
                        messageId = R.string.press_wifi_button_to_turn_wifi_on;
                        resId = R.raw.hero3plus_2;
                        break;
                    case HERO_PLUS_LCD:
                        messageId = R.string.use_power_button_hilight_app_and_select_it;
                        resId = R.raw.heroplus_lcd_2;
                        break;

                }

                break;
            case INTRO3:
                switch (deviceModel) {
                    case HERO4:
                        messageId = R.string.first_time_select_new_app_or_skip;
                        resId = R.raw.hero4_3;
                        break;
                    case HERO_PLUS_LCD:
                        messageId = R.string.first_time_select_new_app_or_skip;
                        resId = R.raw.heroplus_lcd_3;
                }

                break;
        }

        return CameraIntroFragment.newInstance(flowKey, resId, messageId, showSupportWebpage);
    }
}
