/*
 * Runs the install step of a firmware update while the camera is off the network. It reconnects to
 * the camera's Wi-Fi SSID through WifiReconnectHelper, and when a camera object is known it asks
 * that camera to report back through mHandler whether it was found. The helper's network monitor
 * is registered only between onStart and onStop. A found camera, or a successful reconnect with no
 * camera object, advances the wizard with next. A failed reconnect or a missing camera ends it
 * with exit, as does the OK button.
 */
package com.torterex.smarty.activity.fragment.install;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.WifiReconnectHelper;

public class StartInstallFragment extends WizardFragmentBase {
    public static final String TAG = StartInstallFragment.class.getSimpleName();
    private static final String ARG_CAMERA_SSID = "camera_ssid";
    private static final String ARG_CAMERA_GUID = "key_camera_guid";
    /**
     * Message codes handed to mCamera.init and matched again in mHandler; the two must stay
     * distinct for the switch to tell them apart.
     */
    private static final int WHAT_CAMERA_FOUND = 1;
    private static final int WHAT_CAMERA_MISSING = 2;

    /**
     * 180500 ms is 180.5 seconds, just over three minutes, given to the reconnect helper as its
     * timeout.
     */
    private static final long TIMEOUT_RECONNECT_MILLIS = 180500;

    private Button mBtnOk;
    private GoProCamera mCamera;
    private String mCameraSsid;

    private WifiReconnectHelper mReconnectHelper;

    public static StartInstallFragment newInstance(WizardKey key, String cameraGuid, String cameraSsid) {
        StartInstallFragment result = new StartInstallFragment();

        Bundle args = result.init(key);
        args.putString(ARG_CAMERA_SSID, cameraSsid);
        args.putString(ARG_CAMERA_GUID, cameraGuid);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null: the helper is built with a null SSID, and a
        // successful connect goes straight to next because mCamera is null.
        if(getArguments() != null) {
            mCameraSsid = getArguments().getString(ARG_CAMERA_SSID);
            mCamera = CameraCollection.getInstance().get(getArguments().getString(ARG_CAMERA_GUID));
        }

        mReconnectHelper = new WifiReconnectHelper(SmartyApp.getInstance(), mCameraSsid,
            new WifiReconnectHelper.ConnectionListener() {
                @Override
                public void startConnecting(String ssid) {}

                @Override
                public void onConnect(boolean success, String cameraSsid) {
                    if(success) {
                        // Camera found, next step is install
                        if (mCamera != null) {
                            // mHandler is a field initializer, so it already exists when this
                            // callback runs after onCreate; the camera answers with one of the two
                            // codes handled there.
                            mCamera.init(WHAT_CAMERA_FOUND, WHAT_CAMERA_MISSING, mHandler);
                        } else {
                            mTransitionListener.next(mKey);
                        }
                    } else {
                        mTransitionListener.exit(mKey);
                    }
                }

                @Override
                public void onAuthFailure(String ssid) {
                }
            }, TIMEOUT_RECONNECT_MILLIS);

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.f_install_wiz_start;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBtnOk = (Button) view.findViewById(R.id.btn_next);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTransitionListener.exit(mKey);
            }
        });
        // List
        ListView list = (ListView)view.findViewById(R.id.list);
        // One bulleted row per entry of the ota_installing string array, with txt_bulleted_item
        // inside listitem_bulleted_text as the text view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.listitem_bulleted_text,
            R.id.txt_bulleted_item, getResources().getStringArray(R.array.ota_installing));
        list.setAdapter(adapter);
    }


    @Override
    public void onStart() {
        super.onStart();
        mReconnectHelper.registerNetworkMonitor(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        mReconnectHelper.unregisterNetworkMonitor(getActivity());
    }

    @Override
    public void onBackPressed() {
        // The back key only shows a hint here; this step is left through the OK button or the
        // outcome of the reconnect.
        Toast.makeText(getActivity(), R.string.press_ok_to_continue, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getAnalyticsKey() {
        return "OTA - Updating";
    }

    /**
     * Built with no Looper argument, so it uses the looper of the thread that creates the
     * fragment; it turns the camera's found and missing messages into next and exit.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CAMERA_FOUND:
                    mTransitionListener.next(mKey);
                    break;
                case WHAT_CAMERA_MISSING:
                    mTransitionListener.exit(mKey);
                    break;
                default:
                    break;
            }
        }
    };
}
