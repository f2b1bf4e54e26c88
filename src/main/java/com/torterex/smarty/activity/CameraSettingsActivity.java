/*
 * Shows the connected camera's settings as a list and lets the user change them or run camera
 * operations such as renaming, setting date and time, protune resets and Wi-Fi reconfiguration.
 * Row clicks are routed by the adapter's view type to a single-choice option dialog, a toggle, an
 * operation button or the SD card dialog. Camera commands go through mCamera.sendCommand with the
 * shared static handler, and their outcome drives the single progress bar mPd. A setting observer
 * is registered whenever the camera reports changed settings and is removed in onStop, so the list
 * and any open option dialog follow camera-side changes. Wi-Fi edits are delegated to
 * EditWifiConfigHelper, reached either through an editor dialog fragment and the listener
 * callbacks below, or through a separate activity whose result lands in onActivityResult.
 */
package com.torterex.smarty.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torterex.android.adapter.BaseModelAdapter;
import com.torterex.common.GPTextUtil;
import com.torterex.internal.activity.adapter.SettingListAdapter;
import com.torterex.internal.activity.adapter.helper.ButtonSettingViewHelper;
import com.torterex.internal.activity.adapter.helper.SettingChangedListener;
import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.EditTextAlertFragment;
import com.torterex.smarty.activity.fragment.EditWifiConfigFragment;
import com.torterex.smarty.activity.fragment.ManualConnectionFragment;
import com.torterex.smarty.activity.fragment.SdCardAlertFragment;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.applogic.EditWifiConfigHelper;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.SetDateTimeOperation;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Displays camera settings and camera operations.
 */
public class CameraSettingsActivity extends RemoteActivityBase
        implements
            EditWifiConfigFragment.WifiConfigListener,
            ManualConnectionFragment.ManualConnectListener
{
    /**
     * Log tag, used by the onResume trace.
     */
    private static final String TAG = CameraSettingsActivity.class.getSimpleName();

    /**
     * Prefix for generic operation dialogs; handleOperation appends the dialog title, so each
     * distinct title gets its own fragment tag.
     */
    private static final String DIALOG_TAG_CAMERA_OPERATION = "dialog_camera_op";

    private static final String DIALOG_TAG_SD_CARD = "dialog_sd_card";

    /**
     * Tag of the Wi-Fi editor dialog; hideEditWifiDialog looks the fragment up by this value.
     */
    private static final String DIALOG_TAG_EDIT_WIFI = "edit_wifi";

    /**
     * Tag of the manual-connection dialog; hideManualConnectDialog looks the fragment up by this
     * value.
     */
    private static final String DIALOG_TAG_MANUAL_CONNECT = "manual_connect_wifi";

    /**
     * Request code for the Wi-Fi editor activity, matched in onActivityResult.
     */
    private static final int REQUEST_WIFI_CONFIG = 1;

    /**
     * Message code handed to EditWifiConfigHelper together with the shared handler at creation.
     */
    private static final int WHAT_CAMERA_INIT_PASS = 0;

    /**
     * Second message code handed to EditWifiConfigHelper with the shared handler.
     */
    private static final int WHAT_CAMERA_INIT_FAIL = 1;

    /**
     * Static, so one Handler is shared by every instance; it is created when the class initializes
     * and bound to that thread's looper. It receives progress-bar posts, command callbacks,
     * observer callbacks and the Wi-Fi helper's messages.
     */
    static Handler handler = new Handler();

    /**
     * Holds the Wi-Fi change state; its isWifiTransitioning and isManualMode flags decide whether
     * a lost connection is passed to the base class.
     */
    private EditWifiConfigHelper mWifiConfigDialogHelper;

    /**
     * Receives option choices from the select dialog and the list adapter, and reports each one to
     * the tracker built in initUiVars.
     */
    private SettingChangedListener mSettingChangedListener;

    private SettingListAdapter mListAdapter;

    /**
     * Single adapter reused by every select dialog; setSetting rebinds it to the clicked setting.
     */
    private OptionAdapter mOptionAdapter;

    /**
     * Maps a button's operation key to dialog text and a camera parameter, returning null for keys
     * it does not know.
     */
    private ButtonSettingViewHelper mSettingHelper;

    /**
     * Built at field initialization, but it only reads mCamera and mPd later, when createDialog
     * runs.
     */
    private ChangeNameDialogFactory mChangeNameDialogFactory = new ChangeNameDialogFactory();

    /**
     * The one progress bar shared by all commands started from this screen.
     */
    private SmartyProgressBar mPd;

    private SdCardDialogFactory mSdCardDialogFactory;

    // Used to detect an orientation change
    private int mInitialOrientation;

    /**
     * Orientation captured in onPause; onStop compares it with mInitialOrientation.
     */
    private int mPausedOrientation;

    /**
     * Chooses between the Wi-Fi editor as a dialog fragment (true) and as a separate activity
     * (false).
     */
    private boolean mIsLargeLayout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Use the settings template when editing settings
        setContentView(R.layout.a_settings);

        mIsLargeLayout = getResources().getBoolean(R.bool.is_large_layout);

        // Cancelling the helper's dialog is treated as a failed reconnect for the helper's current
        // SSID, so it takes the same path as onReconnectResult(false, ...) and opens the
        // manual-connection dialog. savedInstanceState is passed so the helper can restore its
        // state.
        mWifiConfigDialogHelper = new EditWifiConfigHelper(this, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                onReconnectResult(false, mWifiConfigDialogHelper.getSsid());
            }
        }, handler, WHAT_CAMERA_INIT_PASS, WHAT_CAMERA_INIT_FAIL, savedInstanceState);

        // Must follow setContentView, because initUiVars looks up android.R.id.list in that
        // layout.
        initUiVars();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The helper's onStart and onStop mirror the activity's lifecycle.
        mWifiConfigDialogHelper.onStart();
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume");

        super.onResume();

        // Recorded on every resume; onStop compares it with the value taken in onPause.
        mInitialOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mPausedOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Lets the helper add its state to the bundle before the base class saves.
        mWifiConfigDialogHelper.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        mWifiConfigDialogHelper.onStop();

        // Stops observer callbacks while stopped; onDataChanged registers the observer again when
        // settings are reported.
        mCamera.unregisterSettingObserver(mSettingObserver);

        // Disable the locate on flag
        if (mInitialOrientation == mPausedOrientation)
        {
            // Equal orientations mean the stop did not come with a rotation. Only then is the
            // locate flag cleared, and the remote call runs on a new thread rather than the UI
            // thread.
            Runnable runnable = new Runnable() {

                @Override
                public void run()
                {
                    mCamera.remoteSetLocateOn(false);
                }
            };

            new Thread(runnable).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only REQUEST_WIFI_CONFIG is handled; other request codes are ignored. Any result other
        // than RESULT_OK or RESULT_CANCELED shows the failure toast. The toasts use the
        // application instance as context.
        switch (requestCode)
        {
        case REQUEST_WIFI_CONFIG:
            if (resultCode == RESULT_OK)
            {
                Toast.makeText(SmartyApp.getInstance(), getString(R.string.wifi_config_passed), Toast.LENGTH_SHORT)
                        .show();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                Toast.makeText(SmartyApp.getInstance(), getString(R.string.wifi_config_cancelled), Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                Toast.makeText(SmartyApp.getInstance(), getString(R.string.wifi_config_failed), Toast.LENGTH_SHORT)
                        .show();
            }
            break;
        }
    }

    @Override
    protected void onWiFiConnectionLost()
    {
        // Only handle the wifi lost event when are we are not in the process of
        // changing over to a
        // new wifi network
        if (!mWifiConfigDialogHelper.isWifiTransitioning() && !mWifiConfigDialogHelper.isManualMode()) super
                .onWiFiConnectionLost();
    }

    /*
     * Override to make sure that we don't navigate away from this activity when
     * the sd card is ejected
     */
    @Override
    protected boolean shouldShowNoCameraSdCardOverlay()
    {
        return false;
    }

    /**
     * Its callbacks are delivered through the shared handler, which is passed when it is
     * registered in onDataChanged.
     */
    private ISettingObserver mSettingObserver = new ISettingObserver() {

        @Override
        public void onSelectedValueChanged(String settingKey, SettingOption newValue)
        {
            // A changed value can affect both the open option dialog and the row's displayed
            // value, so both adapters are refreshed.
            mOptionAdapter.notifyDataSetChanged();
            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSettingOptionsChanged(String settingKey, List<SettingOption> newOptions)
        {
            // Options are reloaded only if the option adapter currently holds the changed setting.
            // Before any select dialog has opened, getCurrentSettingKey returns "".
            if (mOptionAdapter.getCurrentSettingKey().equals(settingKey))
            {
                mOptionAdapter.updateOptions();
                mOptionAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onEnabledChanged(String settingKey, boolean newValue)
        {
            // Enabling or disabling a setting can change which rows are visible, so visibility is
            // re-synced before the refresh.
            mListAdapter.syncVisibility();
            mListAdapter.notifyDataSetChanged();
        }
    };

    /*
     * (non-Javadoc)
     * @see
     * com.torterex.smarty.activity.base.RemoteActivityBase#onDataChanged(java.
     * util.EnumSet)
     */
    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields)
    {
        super.onDataChanged(changedFields);

        // Each report of changed settings registers the observer again with the shared handler.
        if (changedFields.contains(CameraFields.CameraSettings))
        {
            // Rebind the observer
            mCamera.registerSettingObserver(mSettingObserver, handler);
        }

        if (changedFields.contains(CameraFields.CameraName))
        {
            // Adapter notifications must run on the UI thread, so the name refresh is posted
            // there.
            runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    mListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Captures the camera instance at construction, in initUiVars, and hands it to each SD card
     * dialog it creates.
     */
    private static class SdCardDialogFactory implements SmartyActivityBase.DialogFactory
    {
        private final GoProCamera mCamera;

        SdCardDialogFactory(GoProCamera camera)
        {
            mCamera = camera;
        }

        @Override
        public DialogFragment createDialog()
        {
            SdCardAlertFragment result = new SdCardAlertFragment();
            result.setCamera(mCamera);
            return result;
        }
    }

    /**
     * Dispatches on the exact operation string. title, message and okBtnText are used only by the
     * confirmation-dialog branches, so edit rows can pass null for them.
     */
    public void handleOperation(String title, String message, String okBtnText, final String cameraOperation,
            final String cameraParameter)
    {
        if (TextUtils.equals(cameraOperation, "GPCAMERA_SET_DATE_AND_TIME_ID"))
        {
            // Date and time are set right away, with no confirmation dialog.
            setDateAndTime();
        }
        else if (TextUtils.equals(cameraOperation, "GPCAMERA_INFO_NAME_ID"))
        {
            // Renaming goes through a text-edit dialog built by ChangeNameDialogFactory under the
            // tag "change_name".
            showDialog("change_name", mChangeNameDialogFactory);
        }
        else if (TextUtils.equals(cameraOperation, "GPCAMERA_NETWORK_NAME_ID"))
        {
            mTracker.trackEvent("Camera Settings - " + mCamera.getCameraVersion(),
                    "Camera Info - Edit WiFi Configuration", "Pressed", 0L);
            // Large layouts show the editor as a dialog fragment that reports through the
            // WifiConfigListener methods. Other layouts start an activity whose result arrives in
            // onActivityResult under REQUEST_WIFI_CONFIG.
            if (mIsLargeLayout)
            {
                DialogFragment frag = EditWifiConfigFragment.newInstance(mCamera.getGuid(), false);
                frag.show(getSupportFragmentManager(), DIALOG_TAG_EDIT_WIFI);
            }
            else
            {
                Intent editWifiIntent = new Intent(this, EditWifiConfigActivity.class);
                startActivityForResult(fillNavIntent(editWifiIntent), REQUEST_WIFI_CONFIG);
            }
        }
        else if (TextUtils.equals(cameraOperation, "reset_default_advanced_settings"))
        {
            // The protune reset dialog has no message, and navToHome is false, so the user stays
            // on this screen afterwards.
            showDialog(
                    "dialog_protune_reset",
                    new OperationDialogFactory(title, null, okBtnText, new GoProCamera.CameraOperation() {

                        @Override
                        public boolean execute()
                        {
                            return mCamera.remoteProtuneResetToDefault();
                        }
                    }, false));
        }
        else if (TextUtils.equals(cameraOperation, "bacpac/WI"))
        {
            // cameraParameter must be a decimal integer string here, because Integer.valueOf
            // parses it only when the command runs. navToHome is true, so a successful mode change
            // navigates to the camera home.
            showDialog(
                    "dialog_new_wifi_rc",
                    new OperationDialogFactory(title, message, okBtnText, new GoProCamera.CameraOperation() {

                        @Override
                        public boolean execute()
                        {
                            return mCamera.remoteSetWifiMode(Integer.valueOf(cameraParameter));
                        }
                    }, true));
        }
        else if (TextUtils.equals(cameraOperation, "bacpac/WP"))
        {
            Toast.makeText(this, "click", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The fallback sends the raw operation with its parameter after confirmation. For
            // example, the title "Reset" gives the tag "dialog_camera_opReset".
            showDialog(DIALOG_TAG_CAMERA_OPERATION + title, new OperationDialogFactory(title, message, okBtnText,
                    new GoProCamera.CameraOperation() {

                        @Override
                        public boolean execute()
                        {
                            return mCamera.remoteSendCommand(cameraOperation, cameraParameter);
                        }
                    }, false));
        }

    }

    /**
     * Does nothing when the editor is not showing, for example on small layouts where it runs as
     * an activity.
     */
    private void hideEditWifiDialog()
    {
        DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_EDIT_WIFI);
        if (frag != null)
        {
            frag.dismiss();
        }
    }

    /**
     * Does nothing when the manual-connection dialog is not showing.
     */
    private void hideManualConnectDialog()
    {
        DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_MANUAL_CONNECT);
        if (frag != null)
        {
            frag.dismiss();
        }
    }

    private void setDateAndTime()
    {
        // Posted to the shared handler rather than shown directly, so the show runs on the
        // handler's thread.
        handler.post(new Runnable() {

            @Override
            public void run()
            {
                mPd.show();
            }
        });

        // The wrapper reports success or failure on mPd and then dismisses it after a short delay.
        OperationResponseWrapper withPD = new OperationResponseWrapper(new SetDateTimeOperation(mCamera));
        mCamera.sendCommand(withPD, handler);
    }

    /**
     * Inits the views of this activity.
     */
    public void initUiVars()
    {
        // Initialize our dialog helper classes with some required dependencies
        mSdCardDialogFactory = new SdCardDialogFactory(this.mCamera);

        // init progress bar
        mPd = new SmartyProgressBar(this);

        // Each change is tracked with category "Camera Settings - <version>", action "<section> -
        // <name>", and the option as label.
        mSettingChangedListener = new SettingChangedListener(mPd, mCamera, handler,
                new SettingChangedListener.ISettingTracker() {

                    // This tracker is captured once, when the listener is created, and is separate
                    // from the activity's mTracker.
                    private GATracker mTracker = SmartyApp.getTracker();

                    @Override
                    public void trackSetting(String settingSection, String settingName, String settingOption)
                    {
                        mTracker.trackEvent("Camera Settings - " + mCamera.getCameraVersion(), settingSection + " - "
                                + settingName, settingOption, 0L);
                    }
                });

        ListView list = (ListView) findViewById(android.R.id.list);
        
        // Rows come from mCamera.getSettings(); the same listener handles the adapter's own
        // setting changes.
        mListAdapter = new SettingListAdapter(this, mPd, mCamera.getSettings(), mSettingChangedListener ,mCamera);
        mSettingHelper = new ButtonSettingViewHelper(getLayoutInflater());
        mOptionAdapter = new OptionAdapter(this);
        
        list.setAdapter(mListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id)
            {
                // The row's view type decides whether the click selects an option, flips a toggle,
                // runs an operation, opens the SD card dialog or edits a value.
                int viewType = mListAdapter.getItemViewType(position);

                // Group headers and back buttons are not clickable
                if (viewType == SettingListAdapter.VIEW_TYPE_HEADER || viewType == SettingListAdapter.VIEW_TYPE_READONLY) { return; }

                // Every row that gets past the header and read-only check is treated as a
                // GoProSetting.
                GoProSetting setting = (GoProSetting) mListAdapter.getItem(position);

                // Handle Select Values
                if (viewType == SettingListAdapter.VIEW_TYPE_SELECT)
                {
                    handleSelectType(setting);
                }
                else if (viewType == SettingListAdapter.VIEW_TYPE_TOGGLE)
                {
                    handleToggleType(setting, rowView);
                }
                // An operation button
                else if (viewType == SettingListAdapter.VIEW_TYPE_BUTTON)
                {
                    SettingSection section = mCamera.findSettingSection(setting);
                    // The ternary covers the whole concatenation, so a setting with no section is
                    // tracked with an empty action, not " - name".
                    mTracker.trackEvent("Camera Settings - " + mCamera.getCameraVersion(), section == null ? ""
                            : section.getLabel() + " - " + setting.getDisplayName(), "Pressed", 0L);

                    // Check if the operation is in our list
                    ButtonSettingViewHelper.ButtonLookupValues values = mSettingHelper.getButtonValues(setting.getOperation());
                    // The lookup table is checked first. Only operations missing from it reach the
                    // special IDs below, and an operation that matches none of them does nothing.
                    if (values != null)
                    {
                        // The command URL is resolved by the camera from the operation key, then
                        // passed on as the operation string.
                        handleOperation(values.DialogTitle, values.DialogMessage, values.PromptOkText,
                                mCamera.getCommandUrl(setting.getOperation()), values.CameraParameter);
                    }
                    // Handle set date and time
                    else if (TextUtils.equals(setting.getOperation(), "GPCAMERA_SET_DATE_AND_TIME_ID"))
                    {
                        // Here the progress bar is shown directly, unlike setDateAndTime, which
                        // posts the show to the handler.
                        mPd.show();

                        mCamera.sendCommand(new OperationResponseWrapper(new GoProCamera.CameraOperation() {

                            @Override
                            public boolean execute()
                            {
                                return new SetDateTimeOperation(mCamera).execute();
                            }
                        }), handler);
                    }
                    // Handle reset device protune settings (Video)
                    else if (TextUtils.equals(setting.getOperation(), "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT"))
                    {
                        mPd.show();

                        // The three protune resets differ only in the camera mode passed: Video,
                        // Photo or Burst.
                        mCamera.sendCommand(new OperationResponseWrapper(new GoProCamera.CameraOperation() {

                            @Override
                            public boolean execute()
                            {
                                return mCamera.remoteProtuneResetToDefault(CameraModes.Video);
                            }
                        }), handler);
                    }
                    // Handle reset device protune settings (Photo)
                    else if (TextUtils.equals(setting.getOperation(), "GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT"))
                    {
                        mPd.show();

                        mCamera.sendCommand(new OperationResponseWrapper(new GoProCamera.CameraOperation() {

                            @Override
                            public boolean execute()
                            {
                                return mCamera.remoteProtuneResetToDefault(CameraModes.Photo);
                            }
                        }), handler);
                    }
                    // Handle reset device protune settings (Multi-Shot)
                    else if (TextUtils.equals(setting.getOperation(), "GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT"))
                    {
                        mPd.show();

                        mCamera.sendCommand(new OperationResponseWrapper(new GoProCamera.CameraOperation() {

                            @Override
                            public boolean execute()
                            {
                                return mCamera.remoteProtuneResetToDefault(CameraModes.Burst);
                            }
                        }), handler);
                    }

                }
                // SD Card Capacity
                else if (viewType == SettingListAdapter.VIEW_TYPE_CHILD)
                {
                    // SD card capacity rows are tracked, then open the SD card dialog built from
                    // mSdCardDialogFactory.
                    mTracker.trackEvent("Camera Settings - " + mCamera.getCameraVersion(),
                            "Camera Status - SD Card Capacity", "Pressed", 0L);
                    showDialog(DIALOG_TAG_SD_CARD, mSdCardDialogFactory);
                }
                else if (viewType == SettingListAdapter.VIEW_TYPE_EDIT)
                {
                    // Edit rows pass only the operation key, which fits the name and network
                    // branches of handleOperation that ignore the text arguments.
                    handleOperation(null, null, null, setting.getOperation(), null);
                }
            }
        });
    }

    /**
     * Flips the Switch found in the clicked row by R.id.toggle_setting_value; the setting argument
     * is not read.
     */
    private void handleToggleType(GoProSetting setting, View rowView)
    {
        Switch toggle = (Switch) rowView.findViewById(R.id.toggle_setting_value);
        toggle.toggle();
    }

    /**
     * Binds the shared option adapter to the setting and works out which item to pre-check in the
     * dialog.
     */
    private void handleSelectType(GoProSetting setting)
    {
        mOptionAdapter.setSetting(setting);
        int selected = -1;

        ArrayList<SettingOption> options = setting.getOptions();
        // Matches by reference, not equals. If none matches, selected stays -1 and no item is
        // pre-checked; for example, if the selected object is the third option, selected becomes
        // 2.
        for (int i = 0; i < options.size(); i++)
        {
            // If the current selected option equals the current item
            if (setting.getSelectedOption() == options.get(i))
            {
                selected = i;
                break;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(setting.getDisplayName())
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setSingleChoiceItems(mOptionAdapter, selected, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Reads from the adapter's current setting rather than the parameter.
                        // Because the observer can reload options while the dialog is open, which
                        // then indexes the live list.
                        SettingOption value = mOptionAdapter.getSetting().getOptions().get(which);
                        mSettingChangedListener.onOptionSelected(mOptionAdapter.getSetting(), value);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * OperationResponse wrapper thats allows the View to display a progress
     * bar.
     */
    private class OperationResponseWrapper implements GoProCamera.OperationResponse
    {
        private final GoProCamera.CameraOperation mOperation;

        public OperationResponseWrapper(GoProCamera.CameraOperation operation)
        {
            mOperation = operation;
        }

        @Override
        public boolean execute()
        {
            return mOperation.execute();
        }

        @Override
        public void onSuccess()
        {
            // Shows the result state first; onComplete then removes the bar after a delay.
            mPd.onSuccess();
            onComplete();
        }

        @Override
        public void onFail()
        {
            mPd.onFail();
            onComplete();
        }

        /**
         * Keeps the success or failure state visible for 500 ms before dismissing. The isShowing
         * check skips bars that are already closed.
         */
        private void onComplete()
        {
            // Display the result for a moment, then remove it
            handler.postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    if (mPd.isShowing())
                    {
                        mPd.dismiss();
                    }
                }
            }, 500);
        }
    }

    /**
     * Lists the options of one setting. setting is null until setSetting is called, so getView and
     * updateOptions need setSetting to have run first.
     */
    private static class OptionAdapter extends BaseModelAdapter<SettingOption>
    {
        private GoProSetting setting;
        private LayoutInflater mInflater;

        public OptionAdapter(Context context) {
            // Starts with an empty list; options arrive through setSetting.
            super(new ArrayList<SettingOption>());
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setSetting(GoProSetting setting) {
            this.setting = setting;
            updateOptions();
            notifyDataSetChanged();
        }

        public void updateOptions()
        {
            // Replaces the adapter's data with the setting's current option list.
            setData(setting.getOptions());
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids, since options carry no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            }

            TextView label = (TextView) convertView.findViewById(android.R.id.text1);
            label.setText(getItem(position).getDisplayName());

            // Marks the row checked in the dialog's ListView when its value matches the selected
            // option. This code only ever checks rows and never unchecks them. The parent is
            // assumed to be a ListView.
            if (setting.getSelectedOption() != null && getItem(position).getValue() == setting.getSelectedOption().getValue() ) {
                ((ListView) parent).setItemChecked(position, true);
            }

            return convertView;
        }

        public String getCurrentSettingKey()
        {
            // Returns "" before any setting is bound, so observer key comparisons simply fail
            // instead of throwing.
            return setting == null ? "" : setting.getKey();
        }

        public GoProSetting getSetting(){
            return setting;
        }
    }

    /**
     * Inner class, so it reads the activity's current mCamera and mPd each time a dialog is built
     * or confirmed.
     */
    private class ChangeNameDialogFactory implements SmartyActivityBase.DialogFactory
    {
        @Override
        public DialogFragment createDialog()
        {
            // The dialog is prefilled with the camera's current name.
            final EditTextAlertFragment result = EditTextAlertFragment.newInstance(getString(R.string.camera_name),
                    mCamera.getName(), 31, false);
            result.setOnEditOkClick(new EditTextAlertFragment.EditClickListener() {

                @Override
                public void onOkClick(DialogInterface dialog, int which, final String text)
                {
                    // Save new name and show the progress bar
                    mPd.show();

                    // The rename goes through OperationResponseWrapper, so mPd shows the outcome
                    // and then closes.
                    mCamera.sendCommand(new OperationResponseWrapper(new GoProCamera.CameraOperation() {

                        @Override
                        public boolean execute()
                        {
                            // Sanitize input
                            return mCamera.remoteSetCameraName(GPTextUtil.replaceAllIgnoreCase(text, "[\n\r]", " "));
                        }
                    }), handler);
                }
            });

            return result;
        }
    }

    /**
     * Builds a confirmation dialog that runs mOp when OK is pressed, optionally navigating home on
     * success.
     */
    private class OperationDialogFactory implements SmartyActivityBase.DialogFactory
    {

        private String mTitle;

        private String mMessage;

        private String mOkBtnText;

        private GoProCamera.CameraOperation mOp;

        private boolean mNavToHome;

        public OperationDialogFactory(String title, String message, String okBtnText, GoProCamera.CameraOperation operation,
                boolean navToHome)
        {
            mTitle = title;
            mMessage = message;
            mOkBtnText = okBtnText;
            mOp = operation;
            mNavToHome = navToHome;
        }

        @Override
        public DialogFragment createDialog()
        {
            // A null message yields a dialog with only a title and buttons, as used by the protune
            // reset.
            final SimpleDialogFragment result = SimpleDialogFragment.newInstance(mTitle, mMessage, mOkBtnText);
            result.setOnOkClick(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // show the progress bar of the activity the fragment is attached to now
                    final SmartyProgressBar pd = ((CameraSettingsActivity) result.getActivity()).mPd;
                    pd.show();

                    // execute runs the operation and posts the progress-bar outcome to the handler
                    // itself. onSuccess and onFail then only navigate and clean up.
                    mCamera.sendCommand(new GoProCamera.OperationResponse() {

                        @Override
                        public boolean execute()
                        {
                            final boolean result = mOp.execute();

                            handler.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    if (result)
                                    {
                                        pd.onSuccess();
                                    }
                                    else
                                    {
                                        pd.onFail();
                                    }
                                }
                            });

                            return result;
                        }

                        @Override
                        public void onSuccess()
                        {
                            // Only the Wi-Fi mode change creates this factory with navToHome true.
                            if (mNavToHome)
                            {
                                goToCameraHome();
                            }

                            cleanUp();
                        }

                        @Override
                        public void onFail()
                        {
                            cleanUp();
                        }

                        // Dismisses right away, unlike OperationResponseWrapper, which waits 500
                        // ms.
                        private void cleanUp()
                        {
                            if (pd.isShowing())
                            {
                                pd.dismiss();
                            }
                        }
                    }, handler);
                }
            });
            // Retaining the instance keeps the fragment and its OK listener across activity
            // recreation. That is why the listener finds the progress bar through
            // result.getActivity() rather than the activity that built it.
            result.setRetainInstance(true);

            return result;
        }
    };

    // WifiConfigListener overrides start

    @Override
    public void onWifiConfigChanging(String ssid, String password)
    {
        // Sets the service's connection mode to None before the helper starts the switch.
        // onReconnectResult sets it back to Default.
        mService.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.None);
        mWifiConfigDialogHelper.onWifiConfigChanging(ssid, password);
    }

    @Override
    public void onWifiConfigChanged(Boolean success)
    {
        // Null counts as failure, just like false. On failure the editor dialog is closed; on
        // success it stays open while the helper continues.
        if (success == null || !success)
        {
            hideEditWifiDialog();
        }

        mWifiConfigDialogHelper.onWifiConfigChanged(success);
    }

    // WifiConfigListener overrides end

    // ManualConnectListener overrides start

    @Override
    public void onReconnectResult(boolean reconnected, String ssid)
    {
        // Restores Default connection mode for the new SSID whether or not the reconnect
        // succeeded.
        mService.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Default, ssid);

        mWifiConfigDialogHelper.onReconnectResult(reconnected, ssid, mCamera);

        // The editor dialog is closed in both outcomes.
        hideEditWifiDialog();

        if (!reconnected)
        {
            // A failed reconnect opens manual connection, prefilled with the SSID and the helper's
            // password.
            DialogFragment frag = ManualConnectionFragment.newInstance(ssid,
                    mWifiConfigDialogHelper.getPassword());
            frag.show(getSupportFragmentManager(), DIALOG_TAG_MANUAL_CONNECT);
        }

    }

    @Override
    public void onManualConnectionFinish()
    {
        // Closes the manual dialog before the helper finishes its own state.
        hideManualConnectDialog();

        mWifiConfigDialogHelper.onManualConnectionFinish();
    }

    // ManualConnectListener overrides end
}
