/*
 * Lists the cameras found by device discovery and advances the flow with the SSID of the tapped
 * row. The first results come in through newInstance arguments, are restored from instance state
 * on recreation, and are loaded into the adapter in onActivityCreated. After that, each discovery
 * callback replaces or clears them. Pull-to-refresh turns the spinner on and restarts discovery,
 * and the next discovery report turns it off. mRefreshing records the spinner state so that
 * onStart can apply it again.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.android.adapter.BaseModelAdapter;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.model.CameraScanResult;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.service.DeviceDiscoveryService;
import com.torterex.smarty.view.GoProSwipeRefreshLayout;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraListFragment extends CameraDiscoveryFragmentBase {
    private static final String TAG = "CameraDetectionCameraListFragment";
    private ListView mListView;
    private ScanResultAdapter mScanAdapter;
    private static final String KEY_CURRENT_RESULTS = "keyCurrentResults";
    private ArrayList<CameraScanResult> mCurrentResults;
    private GoProSwipeRefreshLayout mCameraListSwipeRefreshLayout;
    /**
     * Spinner state as last set through setRefreshing; it is not written to outState, so it
     * survives only while this instance lives.
     */
    private boolean mRefreshing;

    /**
     * Results travel as a Serializable ArrayList under KEY_CURRENT_RESULTS and are read back in
     * onCreate.
     */
    public static CameraListFragment newInstance(ArrayList<CameraScanResult> results) {
        CameraListFragment frag = new CameraListFragment();
        Bundle extras = new Bundle();
        extras.putSerializable(KEY_CURRENT_RESULTS, results);
        frag.setArguments(extras);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();

        // Arguments win when present and are then cleared. When the fragment is recreated, the
        // emptied arguments fall through to the saved state, which holds the latest results rather
        // than the original list.
        if (extras != null && !extras.isEmpty()) {
            mCurrentResults = (ArrayList<CameraScanResult>) extras.getSerializable(KEY_CURRENT_RESULTS);
            extras.clear();
        } else if (savedInstanceState != null) {
            mCurrentResults = (ArrayList<CameraScanResult>) savedInstanceState.getSerializable(KEY_CURRENT_RESULTS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whatever list discovery last set, possibly null, so the branch in onCreate that
        // reads saved state has it.
        outState.putSerializable(KEY_CURRENT_RESULTS, mCurrentResults);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_camera_detection_camera_list, container, false);
        mListView = (ListView) view.findViewById(R.id.list);

        // remove the lines that mark the divider to the footer and
        // header but leave the divider for the normal list items
        mListView.setHeaderDividersEnabled(false);

        // set the listView Empty view
        View emptyView = view.findViewById(R.id.empty);
        TextView emptyTextView = (TextView) emptyView.findViewById(R.id.empty_tv);
        emptyTextView.setText(R.string.no_cameras_found);
        mListView.setEmptyView(emptyView);

        // initialize swipeRefreshLayout and set the listView as the childView for swipeRefresh
        mCameraListSwipeRefreshLayout = (GoProSwipeRefreshLayout) view.findViewById(R.id.camera_list_refresh_layout);
        mCameraListSwipeRefreshLayout.setChildView(mListView);

        // set the list header view
        View headerView = inflater.inflate(R.layout.listheader_camera_detection_camera_list, null, false);
        // The header is added as not selectable, but it still takes list position 0, which shifts
        // every item position up by one.
        mListView.addHeaderView(headerView, null, false);

        // set the list footer view
        View footerView = inflater.inflate(R.layout.listfooter_camera_list, null, false);
        // The footer is also not selectable, so tapping it never reaches the item click listener.
        mListView.addFooterView(footerView, null, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posting defers setRefreshing until the layout has run its queued work; only the
        // in-memory flag is restored here.
        if (mRefreshing) {
            // restore the refreshing state once the refresh layout has processed its pending work
            mCameraListSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    setRefreshing(true);
                }
            });
        }

        // Setup the SwipeRefreshLayout for refresh.
        mCameraListSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on before discovery restarts; onCamerasDiscovered turns it
                // off when the next report arrives.
                setRefreshing(true);
                restartDiscovery();
            }
        });

        // define the click listener for the listView
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the header in the list actually counts as an item, so we need to subtract that from the
                // index that was returned
                CameraScanResult scanResult = mScanAdapter.getItem(position - 1);
                if (scanResult != null) {
                    AnalyticsDispatcher dispatcher = AnalyticsDispatcher.getInstance();
                    dispatcher.dispatch("selects-scanned-device", Analytics.GTM.CameraSetup.getEmptyMap());
                    String ssid = scanResult.getSsid();
                    Bundle extras = new Bundle();
                    extras.putString(FlowBundleKeys.SSID, ssid);
                    // Only the SSID goes on to the next stage; the flow resolves the next screen
                    // from the CAMERA_LIST key.
                    gotoNext(FlowKey.CAMERA_LIST, extras);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here, after the list view exists. Passing a null mCurrentResults
        // leaves it empty, and the list then shows the "no cameras found" view.
        mScanAdapter = new ScanResultAdapter(LayoutInflater.from(getActivity()));
        mScanAdapter.setData(mCurrentResults);
        mListView.setAdapter(mScanAdapter);
    }

    @Override
    public int getTitleId() {
        return R.string.found_multiple_devices;
    }

    /**
     * A private method to update the refresh spinner.
     *
     * @param refreshing Specifies if the view should be set to a refreshing state or not.
     *
     */
    private void setRefreshing(boolean refreshing) {
        // Save refreshing state for later use, and update the refresh layout.
        mRefreshing = refreshing;
        // The field and the widget are updated together, so onStart and onCamerasDiscovered see
        // the same state.
        mCameraListSwipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    protected DeviceDiscoveryService.DeviceDiscoveryCallbacks getDiscoveryServiceCallbacks(){
        return new DeviceDiscoveryService.DeviceDiscoveryCallbacks() {
            @Override
            public void wifiStateChanged(boolean wifiOn) {
            }

            @Override
            public void onCamerasDiscovered(ArrayList<CameraScanResult> results) {
                // Any report, empty or not, ends a running refresh.
                if (mCameraListSwipeRefreshLayout.isRefreshing()) {
                    setRefreshing(false);
                }

                // A non-empty report replaces both the kept list and the adapter contents. A null
                // or empty report clears both, which brings up the empty view.
                if (results != null && results.size() > 0) {
                    mCurrentResults = results;
                    mScanAdapter.setData(results);
                } else {
                    if (mCurrentResults != null) {
                        mCurrentResults.clear();
                    }
                    mScanAdapter.clear();
                }
            }
        };
    }

    /**
     * a refresh method to restart the device discovery process
     */
    public void refresh(){
        // Unlike a swipe, this restarts discovery without turning on the spinner.
        restartDiscovery();
    }

    /**
     * Holds a sorted copy of the scan results in mData and renders each one as a row showing its
     * SSID, with a background that alternates between rows.
     */
    private static class ScanResultAdapter extends BaseModelAdapter<CameraScanResult> {
        private final LayoutInflater mLayoutInflater;
        private final ResultComparator mSorter = new ResultComparator();

        public ScanResultAdapter(LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
        }

        public ScanResultAdapter(LayoutInflater layoutInflater, List<CameraScanResult> data) {
            mLayoutInflater = layoutInflater;
            setData(data);
        }

        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        @Override
        public void setData(List<CameraScanResult> data) {
            // The adapter is cleared first, so each call replaces the contents instead of
            // appending to them; null data leaves the adapter empty.
            mData.clear();
            if (data != null){
                mData.addAll(data);
                // Collections.sort is stable, so within the unconfigured group and within the
                // configured group the discovery order is kept.
                Collections.sort(mData, mSorter);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.listitem_camera_detection_camera_list, parent, false);
            }

            // update row color
            Drawable background = convertView.getBackground();
            // Sets the row background's level from the adapter position, giving 0, 1, 0, 1 for
            // positions 0 to 3; the visible effect depends on the drawable responding to levels.
            background.setLevel(position % 2);

            // Get the data for the position
            CameraScanResult scanResult = getItem(position);

            // set the text for the ScanResult's ssid name
            TextView result = (TextView) convertView.findViewById(R.id.camera_list_item_tv);
            // Rows are recycled through convertView, so the text and background level are set on
            // every call, not only when a row is inflated.
            result.setText(scanResult.getSsid());

            return convertView;
        }

        private boolean hasData(){
            return !mData.isEmpty();
        }

        /**
         * Orders unconfigured SSIDs first. If only the left SSID is unconfigured, the result is
         * -1; if only the right one is, 1. When both or neither are unconfigured, the pair
         * compares as equal (0).
         */
        private class ResultComparator implements Comparator<CameraScanResult>{
            @Override
            public int compare(CameraScanResult scanResult, CameraScanResult scanResult2) {
                int result = 0;
                boolean isLeftOutOfBox = CameraWifiManager.isHawaiiCameraUnconfigured(scanResult.getSsid()) || CameraWifiManager.isLegacyCameraUnconfigured(scanResult.getSsid());
                boolean isRightOutOfBox = CameraWifiManager.isHawaiiCameraUnconfigured(scanResult2.getSsid()) || CameraWifiManager.isLegacyCameraUnconfigured(scanResult2.getSsid());
                // Skipped when both sides are unconfigured, so result stays 0.
                if (!isLeftOutOfBox || !isRightOutOfBox){
                    if (isLeftOutOfBox){
                        result = -1;
                    } else if (isRightOutOfBox){
                        result = 1;
                    }
                }
                return result;
            }
        }
    }
}
