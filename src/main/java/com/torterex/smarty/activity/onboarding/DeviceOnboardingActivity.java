/*
 * Hosts the device chooser fragment and, when the user picks a supported camera model, opens
 * camera onboarding for that model. An intent extra can limit the chooser to cameras. An analytics
 * event is dispatched on the first creation only; a flag in the saved state stops it from firing
 * again when the activity is recreated.
 */
package com.torterex.smarty.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.onboarding.ChooseDeviceFragment;
import com.torterex.smarty.activity.fragment.onboarding.model.DeviceModel;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;

public class DeviceOnboardingActivity extends SmartyActivityBase implements ChooseDeviceFragment.Callbacks
{
    /**
     * This is an intent extra key. If the extras or the key are missing, getBoolean yields false
     * and the chooser shows all devices.
     */
    public static final String KEY_ONLY_SHOW_CAMERAS = "keyOnlyShowCameras";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_device_onboarding);
        setTitle(getString(R.string.choose_a_device));
        boolean onlyShowCameras = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            onlyShowCameras = extras.getBoolean(KEY_ONLY_SHOW_CAMERAS);
        }
        Fragment fragment = ChooseDeviceFragment.newInstance(onlyShowCameras);
        FragmentManager mgr = getSupportFragmentManager();
        // Runs on every onCreate, including recreation, so a fresh chooser replaces any restored
        // fragment in the container.
        mgr.beginTransaction().replace(R.id.container, fragment, "device_chooser").commit();

        boolean hasFiredEvent = false;
        if (savedInstanceState != null)
        {
            // Only a saved state carries the flag. A cold start has none, so it keeps false and
            // the event fires.
            hasFiredEvent = savedInstanceState.getBoolean("firedAnalyticsEvent");
        }

        if (!hasFiredEvent)
        {
            AnalyticsDispatcher.getInstance().dispatch(
                    "camera-connects-to-home",
                    Analytics.GTM.CameraSetup.getEmptyMap());
        }
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId)
    {
    }

    @Override
    public void choseDevice(DeviceModel model)
    {
        // Only the four listed models launch camera onboarding. Any other model matches no case
        // and nothing happens.
        switch(model)
        {
            case HERO4:
            case HERO4SESSION:
            case HERO_PLUS_LCD:
            case HERO3_PLUS_OR_OLDER:
                Intent i = new Intent(this, CameraOnboardingActivity.class);
                i.putExtra(CameraOnboardingActivity.KEY_DEVICE_MODEL, model);
                // Starts it for a result, with request code 0.
                startActivityForResult(i, 0);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Always true. Any onCreate that follows a save sees the flag and skips the analytics
        // event.
        outState.putBoolean("firedAnalyticsEvent", true);
    }
}
