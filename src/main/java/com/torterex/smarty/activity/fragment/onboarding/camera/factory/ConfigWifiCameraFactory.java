/*
 * Opens the Wi-Fi settings editor for one camera, chosen by the GUID in the extras, and relays the
 * editor's callbacks to an EditWifiConfigHelper. The helper is created and driven by lifecycle
 * events arriving through the Observable given to init, so init has to run first, and a CREATE
 * event has to arrive before START, SAVE_INSTANCE_STATE, STOP or any editor callback, because all
 * of them use the helper. When reconnecting ends, the result becomes RECONNECT_SUCCESS or
 * RECONNECT_FALIED and is sent to the WIFI_CONFIG stage together with the GUID and the new SSID.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.fragment.EditWifiConfigFragment;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowBundleValues;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.flow.IFlow;
import com.torterex.smarty.activity.fragment.onboarding.camera.handler.CameraHandler;
import com.torterex.smarty.activity.fragment.onboarding.camera.lifecycle.LifecycleEventInfo;
import com.torterex.smarty.domain.applogic.EditWifiConfigHelper;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.util.Observable;
import java.util.Observer;

public class ConfigWifiCameraFactory extends FlowFactory implements Observer,
            EditWifiConfigFragment.WifiConfigListener {
    private static final String TAG = ConfigWifiCameraFactory.class.getSimpleName();
    /**
     * Extras key under which gotoNext stores the SSID reported by the reconnect.
     */
    public static final String NEW_SSID = "new_ssid";

    private CameraHandler mCameraHandler;
    private EditWifiConfigHelper mEditWifiConfigHelper;
    private String mGuid;
    private GoProCamera mCamera;

    /**
     * This overload is the one that registers for lifecycle events and creates mCameraHandler. The
     * handler is later given to the helper along with the two message codes it reports on.
     */
    public void init(Context context, IFlow flowCallbacks, FragmentManager fragmentManager, Observable lifecycles) {
        super.init(context, flowCallbacks, fragmentManager);
        lifecycles.addObserver(this);
        mCameraHandler = new CameraHandler();
    }

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        // mGuid is kept so that gotoNext can put it in the result extras. mCamera stays null if
        // the collection has no camera for this GUID, and onReconnectResult checks for that.
        mGuid = extras.getString(FlowBundleKeys.GUID);
        mCamera = CameraCollection.getInstance().get(mGuid);
        EditWifiConfigFragment frag = EditWifiConfigFragment.newInstance(mGuid, true, true);
        frag.setWifiConfigListener(this);
        return frag;
    }


    @Override
    public void update(Observable observable, Object o) {
        // The cast assumes the observable sends only LifecycleEventInfo objects, and any other
        // argument throws a ClassCastException. Events not listed in the switch are ignored.
        LifecycleEventInfo event = (LifecycleEventInfo)o;
        switch (event.getEvent()) {
            case CREATE:
                // The event's bundle is handed to the helper at creation. If the helper's dialog
                // is cancelled, the cancel is reported as a failed reconnect using whatever SSID
                // the helper holds.
                mEditWifiConfigHelper = new EditWifiConfigHelper(mContext,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onReconnectResult(false, mEditWifiConfigHelper.getSsid());
                            }
                        }, mCameraHandler, CameraHandler.WHAT_CAMERA_INIT_PASS_FINISH, CameraHandler.WHAT_CAMERA_INIT_FAIL, event.getBundle());
                break;

            case START:
                mEditWifiConfigHelper.onStart();
                break;

            case SAVE_INSTANCE_STATE:
                mEditWifiConfigHelper.onSaveInstanceState(event.getBundle());
                break;

            case STOP:
                mEditWifiConfigHelper.onStop();
                // Removing pending handler messages and then unregistering means no callback or
                // event reaches this factory after STOP, unless init registers it again.
                mCameraHandler.removeCallbacksAndMessages(null);
                observable.deleteObserver(this);
                break;
        }
    }

    @Override
    public void onWifiConfigChanging(String ssid, String password) {
        mEditWifiConfigHelper.onWifiConfigChanging(ssid, password);
    }

    @Override
    public void onWifiConfigChanged(Boolean result) {
        mEditWifiConfigHelper.onWifiConfigChanged(result);
        // The tracking event is sent on every call, whatever the result value is.
        SmartyApp.getTracker().trackEvent("Camera Set Up", "Successful Completion", "", 0L);
    }

    @Override
    public void onReconnectResult(boolean success, String newSsid) {
        // With no camera found for mGuid, the helper is skipped but the flow still moves on.
        if (mCamera != null) {
           mEditWifiConfigHelper.onReconnectResult(success, newSsid, mCamera);
        }

        // For example, success false gives RECONNECT_FALIED, and that value goes to the
        // WIFI_CONFIG stage along with newSsid, which may be null.
        FlowBundleValues value = success ? FlowBundleValues.RECONNECT_SUCCESS
                                         : FlowBundleValues.RECONNECT_FALIED;
        gotoNext(value, newSsid);
    }

    private void gotoNext(FlowBundleValues value, String newSsid) {
        Bundle extras = new Bundle();
        extras.putSerializable(FlowBundleKeys.RESULT, value);
        extras.putString(FlowBundleKeys.GUID, mGuid);
        extras.putString(NEW_SSID, newSsid);
        mFlowCallbacks.gotoNext(FlowKey.WIFI_CONFIG, extras);
    }
}
