/*
 * Shows the SSIDs of known cameras currently in range as a plain one-line list and reports the
 * tapped SSID to the host activity. onAttach requires the activity to implement Callback.
 * onActivityCreated builds the rows once from a single wifi scan snapshot, and the list is not
 * refreshed afterwards.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraPickerListFragment extends ListFragment {
    private SimpleAdapter mAdapter;
    private static final String COLUMN_SSID = "ssid";
    private Callback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when attached to an activity that cannot receive the selection, so
        // onListItemClick can call mCallback without a null check.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() +
                    " needs to implement: " + Callback.class.getSimpleName());
        }
        mCallback = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // SimpleAdapter binds the COLUMN_SSID value of each row map into the text1 view of the
        // built-in one-line layout.
        mAdapter = new SimpleAdapter(getActivity(),
                buildMap(getActivity()),
                android.R.layout.simple_list_item_1,
                new String[]{COLUMN_SSID},
                new int[]{android.R.id.text1});
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String,String>)mAdapter.getItem(position);
        String ssid = map.get(COLUMN_SSID);
        mCallback.onCameraSelected(ssid);
    }

    /**
     * Creates one map per scan result, each with the single key COLUMN_SSID. Duplicate SSIDs are
     * kept as separate rows, and an empty scan gives an empty list.
     */
    private List<? extends Map<String, String>> buildMap(Context context) {
        List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        CameraWifiManager wifiManager = new CameraWifiManager(context);
        List<ScanResult> scanResults = wifiManager.getKnownCamerasInRange();

        for (ScanResult scanResult : scanResults){
			map = new HashMap<>();
			map.put(COLUMN_SSID, scanResult.SSID);
            data.add(map);
        }
        return data;
    }

    /**
     * Implemented by the host activity to receive the SSID of the tapped row.
     */
    public interface Callback {
        void onCameraSelected(String ssid);
    }
}
