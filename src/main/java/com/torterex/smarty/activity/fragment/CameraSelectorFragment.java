/*
 * Shows a dialog that lists the camera currently on Wi-Fi and previously connected cameras, and
 * marks which past cameras appear in a Wi-Fi scan. A history loader and a scan loader each store
 * their result in the nested adapter and then report a subject to mNotifyDataListener. That
 * observable's completion callback rebuilds the rows, hides the progress bar and picks the empty
 * or list state. A second observable pairs the history load with onStart to dispatch a device-list
 * analytics event built from the adapter's counts. A long-press or swipe on a history row asks to
 * forget that camera, deletes it and its network config, and reloads both loaders.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.LevelListDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torterex.android.view.SwipeToDismissTouchListener;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.loader.CameraHistoryLoader;
import com.torterex.smarty.activity.loader.CameraScanLoader;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.domain.applogic.data.SelectionParameters;
import com.torterex.smarty.domain.model.CameraHistoryInfo;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.view.GoProSwipeRefreshLayout;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment acts as its own long-click listener and hands itself through the adapter to every
 * row holder, so all forget requests end up in onLongClick below.
 */
public class CameraSelectorFragment extends DialogFragment implements View.OnLongClickListener{
    /**
     * The first two subjects are tracked by mNotifyDataListener to drive the list refresh; the
     * last two are tracked by mSendAnalytics to drive the analytics event.
     */
    private static final String SUBJECT_TASK_SET_HISTORY = "set_history";
    private static final String SUBJECT_TASK_SET_SCAN = "set_scan";
    private static final String SUBJECT_TASK_DATA_LOADED = "gtm_data_loaded";
    private static final String SUBJECT_TASK_STARTED = "gtm_started";

    /**
     * Both loaders live in this fragment's LoaderManager, so restarting one id leaves the other
     * loader and its data untouched.
     */
    private static final int LOADER_CAMERA_HISTORY = 1;
    private static final int LOADER_CAMERA_SCAN = 2;

    private CameraSelectionListener mCallback;
    private TextView mEmptyView;
    private RecyclerView mCameraList;
    private ProgressBar mPb;
    private GoProSwipeRefreshLayout mSwipeRefreshLayout;
    private Button mBtnAddCamera;
    private CamerasAdapter mCameraAdapter;
    private CameraGateway mCameraGateway;
    private CameraWifiManager mWifiManager;
    /**
     * Created in onActivityCreated; refresh() registers its two subjects again before restarting
     * the loaders.
     */
    private MultiSubjectObservable mNotifyDataListener;
    /**
     * Created in onCreateView, earlier than the adapter its callback reads.
     */
    private MultiSubjectObservable mSendAnalytics;

    private LoaderManager.LoaderCallbacks<List<ScanResult>> mScanResultCallbacks = new LoaderManager.LoaderCallbacks<List<ScanResult>>() {
        @Override
        public Loader<List<ScanResult>> onCreateLoader(int id, Bundle args) {
            return new CameraScanLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<ScanResult>> loader, List<ScanResult> data) {
            // Only the SSIDs are stored here; rows change later, when refreshData runs in the
            // completion callback.
            mCameraAdapter.setScanData(data);
            // Ends the spinner started by a pull-to-refresh, which restarts only this loader.
            mSwipeRefreshLayout.setRefreshing(false);
            mNotifyDataListener.taskCompleted(SUBJECT_TASK_SET_SCAN);
        }

        @Override
        public void onLoaderReset(Loader<List<ScanResult>> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<List<CameraHistoryInfo>> mCameraHistoryCallbacks = new LoaderManager.LoaderCallbacks<List<CameraHistoryInfo>>() {
        @Override
        public Loader<List<CameraHistoryInfo>> onCreateLoader(int id, Bundle args) {
            // Updates the current-camera row each time the history loader is created, including
            // every refresh(), not only on first load.
            refreshCurrentConnection();
            SelectionParameters selection = null;
            String currentSsid = mWifiManager.getCurrentSsid();
            if(!TextUtils.isEmpty(currentSsid)){
                // Keeps the connected camera out of the history list by exact SSID match. With no
                // current SSID, no filter is applied.
                selection = new SelectionParameters("ssid != ?", new String[]{currentSsid});
            }
            return new CameraHistoryLoader(getActivity(), selection);
        }

        @Override
        public void onLoadFinished(Loader<List<CameraHistoryInfo>> loader, List<CameraHistoryInfo> data) {
            // Stored without notifying the list; visible rows change only in refreshData.
            mCameraAdapter.setHistoryData(data);
            // The analytics callback reads getDataSize and getModelFwStrings, which count the
            // history just stored.
            mSendAnalytics.taskCompleted(SUBJECT_TASK_DATA_LOADED);
            mNotifyDataListener.taskCompleted(SUBJECT_TASK_SET_HISTORY);
        }

        @Override
        public void onLoaderReset(Loader<List<CameraHistoryInfo>> loader) {

        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Precondition: the host activity must implement CameraSelectionListener, or attaching
        // fails with IllegalArgumentException.
        if(!(activity instanceof CameraSelectionListener)) throw new IllegalArgumentException(activity.getClass().getSimpleName() + " must implement " + CameraSelectionListener.class.getSimpleName());

        mCallback = (CameraSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.f_camera_selector, container, false);
        mPb = (ProgressBar) result.findViewById(R.id.pb_loading);
        mCameraList = (RecyclerView) result.findViewById(R.id.rv_cameras);
        mEmptyView = (TextView) result.findViewById(R.id.txt_empty);
        // The callback registered here dereferences mCameraAdapter, so it relies on
        // onActivityCreated having assigned the adapter before it runs.
        mSendAnalytics = new MultiSubjectObservable(true);
        mSendAnalytics.registerTask(SUBJECT_TASK_DATA_LOADED);
        mSendAnalytics.registerTask(SUBJECT_TASK_STARTED);
        mSendAnalytics.register(new ICompletable() {
            @Override
            public void onComplete() {
                AnalyticsDispatcher.getInstance().dispatch("device-history-list", Analytics.GTM.ConnectedDevices.CameraSelectorShow.getUpdateMap(mCameraAdapter.getDataSize(), mCameraAdapter.getModelFwStrings()));
            }
        });
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The gateway, Wi-Fi manager and adapter must exist before initLoader, because the history
        // loader's onCreateLoader calls refreshCurrentConnection, which uses all three.
        mCameraGateway = new CameraGateway();
        mWifiManager = new CameraWifiManager(getActivity());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mCameraList.setLayoutManager(layoutManager);
        mCameraAdapter = new CamerasAdapter(mCallback, this);
        mCameraList.setAdapter(mCameraAdapter);

        // initLoader reuses an existing loader with the same id, for example after a configuration
        // change, instead of building a new one.
        getLoaderManager().initLoader(LOADER_CAMERA_HISTORY, null, mCameraHistoryCallbacks);
        getLoaderManager().initLoader(LOADER_CAMERA_SCAN, null, mScanResultCallbacks);

        mSwipeRefreshLayout = (GoProSwipeRefreshLayout) getView().findViewById(R.id.camera_list_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting defers the scan restart until after the refresh callback has returned.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        getLoaderManager().restartLoader(LOADER_CAMERA_SCAN, null, mScanResultCallbacks);
                    }
                });
            }
        });

        mNotifyDataListener = new MultiSubjectObservable();
        mNotifyDataListener.registerTask(SUBJECT_TASK_SET_HISTORY);
        mNotifyDataListener.registerTask(SUBJECT_TASK_SET_SCAN);

        // Rebuilds rows from both stored data sets, then hides the progress bar and chooses the
        // empty or list state.
        mNotifyDataListener.register(new ICompletable() {
            @Override
            public void onComplete() {
                mCameraAdapter.refreshData();
                mPb.setVisibility(View.GONE);
                // Zero rows occurs only with no current camera and empty history; a current camera
                // alone already yields two rows, a header and its row.
                if(mCameraAdapter.getItemCount() == 0){
                    onEmptyState();
                }
                else{
                    onHasDataState();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the connected SSID each time the dialog is started, so a connection change made
        // while stopped shows up.
        refreshCurrentConnection();
        mSendAnalytics.taskCompleted(SUBJECT_TASK_STARTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registers the started subject again so the next onStart reports it afresh to the
        // analytics observable.
        mSendAnalytics.registerTask(SUBJECT_TASK_STARTED);
    }

    @Override
    public boolean onLongClick(final View v) {
        // v is the row's item view, because CameraViewHolder passes mItemView, which is a direct
        // child of mCameraList as getChildViewHolder expects.
        final CameraViewHolder holder = (CameraViewHolder) mCameraList.getChildViewHolder(v);
        if(holder == null){
            return false;
        }

        new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.forget_device)
                .setPositiveButton(R.string.forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the stored history entry and the saved Wi-Fi configuration are
                        // removed by the same SSID.
                        new CameraGateway().deleteCamera(v.getContext(), holder.mCurrent.HistoryInfo.getSsid());
                        mWifiManager.removeNetworkConfig(holder.mCurrent.HistoryInfo.getSsid());
                        dialog.dismiss();
                        // Reloads the list without the forgotten camera.
                        refresh();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Rebinding the row resets the translation and alpha that a
                        // swipe-to-dismiss left on it, since bind starts by restoring both.
                        mCameraAdapter.notifyItemChanged(holder.getPosition());
                    }
                })
                .show();
        return true;
    }

    public void refresh(){
        // Shows the progress bar and list view while both loaders reload; the completion callback
        // hides the bar again.
        mPb.setVisibility(View.VISIBLE);
        onHasDataState();
        // Both subjects are registered again so the completion callback is driven by the two
        // restarted loaders, not by their earlier reports.
        mNotifyDataListener.registerTask(SUBJECT_TASK_SET_HISTORY);
        mNotifyDataListener.registerTask(SUBJECT_TASK_SET_SCAN);
        // Restarting the history loader runs its onCreateLoader again, which refreshes the current
        // camera and the SSID filter.
        getLoaderManager().restartLoader(LOADER_CAMERA_HISTORY, null, mCameraHistoryCallbacks);
        getLoaderManager().restartLoader(LOADER_CAMERA_SCAN, null, mScanResultCallbacks);
    }

    private void refreshCurrentConnection(){
        // If no history record matches the SSID and the lookup yields null, the adapter's
        // hasCurrentConnection treats the wrapped null as no current camera.
        mCameraAdapter.setCurrentCamera(mCameraGateway.getHistoryInfo(getActivity(), mWifiManager.getCurrentSsid()));
    }

    private void onHasDataState(){
        mEmptyView.setVisibility(View.GONE);
        mCameraList.setVisibility(View.VISIBLE);
    }

    private void onEmptyState(){
        mEmptyView.setVisibility(View.VISIBLE);
        mCameraList.setVisibility(View.GONE);
        // The host is told each time the list is found empty.
        mCallback.onDataEmpty();
    }


    /**
     * Row layout with a current camera: 0 current header, 1 current camera, 2 history header, then
     * history rows, then a footer. Without one: 0 history header, then history rows, then the
     * footer. Headers and footer appear only when their section does.
     */
    private static class CamerasAdapter extends RecyclerView.Adapter<CameraViewHolder>{
        /**
         * mHistoryData holds the raw loader result, mScanData the normalised scanned SSIDs, and
         * mData the rows built from both by refreshData.
         */
        private final List<CameraHistoryInfo> mHistoryData;
        private final Set<String> mScanData;
        private final List<CameraViewModel> mData;
        private final CameraSelectionListener mListener;
        private final View.OnLongClickListener mOnLongClickListener;

        private CameraViewModel mCurrent;

        private CamerasAdapter(CameraSelectionListener listener, View.OnLongClickListener longClickListener) {
            mHistoryData = new ArrayList<>();
            mScanData = new HashSet<>();
            mData = new ArrayList<>();
            mListener = listener;
            mOnLongClickListener = longClickListener;
        }

        @Override
        public int getItemCount() {
            // Example: a current camera and three history rows give 3 + 2 + 2 = 7 positions.
            int result = mData.size();
            if(hasCurrentConnection()){
                //account for current connection header + view
                result += 2;
            }
            if(hasCameraHistory()){
                //account for camera history header + footer
                result += 2;
            }
            return result;
        }

        @Override
        public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is itself a layout resource id, so it is inflated directly; headers
            // and the footer also get a CameraViewHolder.
            return new CameraViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), mListener, mOnLongClickListener);
        }

        @Override
        public void onBindViewHolder(CameraViewHolder holder, int position) {
            // The footer is checked first because the history offset would map it past mData: with
            // 7 positions, position 6 maps to index 3 of a three-item list.
            if(isFooterView(position)){
                // do nothing..
            }
            else if(isCurrentConnectionHeader(position)){
                holder.TxtCameraName.setText(R.string.camera_selector_current_camera_title);
            }
            else if(isCameraHistoryHeader(position)){
                holder.TxtCameraName.setText(hasCurrentConnection() ? R.string.previously_connected : R.string.connect_to);
            }
            else if(isCurrentlyConnectedView(position)){
                // Passing 2 gives an even position, so the current camera's background uses level
                // 0.
                bind(holder, mCurrent, false, 2);
            }
            else{
                int historyPosition = getCameraHistoryPosition(position);
                // The check skips any position that maps before the first history row.
                if(historyPosition >= 0) {
                    bind(holder, mData.get(historyPosition), true, historyPosition);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Footer wins first; positions that are neither header get the item layout, and the
            // two headers share one layout.
            return isFooterView(position) ? R.layout.include_pull_to_refresh_footer : (!isCurrentConnectionHeader(position) && !isCameraHistoryHeader(position)) ? R.layout.include_camera_selector_item : R.layout.include_camera_selector_header;
        }

        public int getDataSize() {
            // Counts stored history plus one for a resolved current camera; this is what the
            // analytics event reports.
            return mHistoryData.size() + ((mCurrent == null || mCurrent.HistoryInfo == null) ? 0 : 1);
        }

        /**
         * Collects one model-and-version string per history entry, plus one for the current camera
         * when it is resolved.
         */
        public List<String> getModelFwStrings(){
            List<String> result = new ArrayList<>();
            for(CameraHistoryInfo hc : mHistoryData){
                result.add(createModelFwString(hc));
            }

            if(hasCurrentConnection()){
                result.add(createModelFwString(mCurrent.HistoryInfo));
            }
            return result;
        }

        private String createModelFwString(CameraHistoryInfo cameraHistory)
        {
            // A model string M and version V produce "M.V".
            return cameraHistory.getModelString() + "." + cameraHistory.getVersion();
        }

        public void bind(final CameraViewHolder holder, final CameraViewModel info, final boolean canDelete, int cameraHistoryPosition){
            // Guard for a missing model or record: shows the not-connected text and hides the
            // range indicator instead of binding data.
            if(info == null || info.HistoryInfo == null){
                holder.TxtCameraName.setText(R.string.not_connected);
                holder.ImgRangeIndicator.setVisibility(View.GONE);
                holder.bindDrawable(null);
            }
            else{
                holder.bind(info, canDelete, cameraHistoryPosition);
            }
        }

        public void setCurrentCamera(CameraHistoryInfo current) {
            // The current camera is always marked in range; a null record is still wrapped and
            // later read as no current camera.
            mCurrent = new CameraViewModel(current, true);
            // Rebinds every row because the current camera changes which positions are headers,
            // and the count with them.
            notifyDataSetChanged();
        }

        /**
         * data must not be null, since addAll would throw; the list is replaced, not merged.
         */
        public void setHistoryData(List<CameraHistoryInfo> data){
            mHistoryData.clear();
            mHistoryData.addAll(data);
        }

        public void setScanData(List<ScanResult> data) {
            mScanData.clear();
            for(ScanResult r : data) {
                // SSIDs are lower-cased and trimmed, so history matching ignores case and
                // surrounding spaces; duplicates collapse in the set.
                mScanData.add(r.SSID.toLowerCase().trim());
            }
        }

        public void refreshData(){
            // Rebuilds rows from the latest history and scan data stored by the loader callbacks.
            mData.clear();
            for(CameraHistoryInfo c : mHistoryData){
                //exclude current connection
                if(!hasCurrentConnection() || !TextUtils.equals(mCurrent.HistoryInfo.getSsid(), c.getSsid())) {
                    mData.add(new CameraViewModel(c, c.getSsid() != null && mScanData.contains(c.getSsid().toLowerCase().trim())));
                }
            }

            // Collections.sort is stable, so in-range rows move first and each group keeps loader
            // order: [A out, B in, C out, D in] becomes [B, D, A, C].
            Collections.sort(mData, new Comparator<CameraViewModel>() {
                @Override
                public int compare(CameraViewModel lhs, CameraViewModel rhs) {
                    return (lhs.InRange == rhs.InRange)?0:(lhs.InRange ? -1 : 1);
                }
            });

            // Must run after mData is rebuilt; the item count may have changed.
            notifyDataSetChanged();
        }

        private int getCameraHistoryPosition(int position){
            // Three rows precede the first history row with a current camera and one without; with
            // one, position 3 maps to index 0.
            return hasCurrentConnection() ? position - 3 : position - 1;
        }

        private boolean isCurrentlyConnectedView(int position){
            return hasCurrentConnection() && position == 1;
        }

        private boolean isCurrentConnectionHeader(int position){
            return hasCurrentConnection() && position == 0;
        }

        private boolean isCameraHistoryHeader(int position){
            // The history header sits at 2 after the current camera's header and row, or at 0 when
            // there is no current camera.
            return hasCameraHistory() && (hasCurrentConnection() ? position == 2 : position == 0);
        }

        private boolean isFooterView(int position){
            // The footer is the last position and exists only with a history section.
            return hasCameraHistory() && position == getItemCount() - 1;
        }

        private boolean hasCurrentConnection(){
            return mCurrent != null && mCurrent.HistoryInfo != null;
        }

        private boolean hasCameraHistory(){
            // History counts as absent when empty or when its single entry is the current camera,
            // so that entry produces no header or footer of its own.
            return !(hasCurrentConnection() && mHistoryData.size() == 1 && TextUtils.equals(mHistoryData.get(0).getSsid(), mCurrent.HistoryInfo.getSsid())) && !mHistoryData.isEmpty();
        }
    }

    /**
     * Serves all three view types; views missing from a layout stay null, so only item rows may be
     * bound with camera data.
     */
    private static class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, SwipeToDismissTouchListener.DismissCallbacks {
        /**
         * Levels for the range indicator's level-list drawable; LEVEL_EMPTY is instead used on the
         * camera image when no model is known.
         */
        static final int LEVEL_CONNECTED = 1;
        static final int LEVEL_WIFI_IN_RANGE = 2;
        static final int LEVEL_WIFI_NOT_IN_RANGE = 3;
        static final int LEVEL_EMPTY = 5;

        static final int LEVEL_HERO_X = 4;

        //camera model levels
        static final int LEVEL_HERO = 3;
        /**
         * Camera image levels reuse numbers from the range levels; the two sets index different
         * drawables, so the values do not collide.
         */
        static final int LEVEL_HERO_2 = 6;
        static final int LEVEL_HERO_3 = 1;
        static final int LEVEL_HERO_4 = 2;

        private View mItemView;
        private CameraViewModel mCurrent;
        LevelListDrawable RangeIndicator;
        private final ImageView ImgCamera;
        public ImageView ImgRangeIndicator;
        public TextView TxtCameraName;
        private View mWrapperName;
        private final CameraSelectionListener mListener;
        private final View.OnLongClickListener mLongClickListener;


        public CameraViewHolder(View itemView, CameraSelectionListener listener, View.OnLongClickListener longClickListener) {
            super(itemView);
            mItemView = itemView;
            mWrapperName = itemView.findViewById(R.id.wrapper_name);
            TxtCameraName = (TextView) itemView.findViewById(R.id.txt_title);
            ImgCamera = (ImageView) itemView.findViewById(R.id.img_camera);
            ImgRangeIndicator = (ImageView) itemView.findViewById(R.id.img_range_indicator);
            // The null check lets holders be built for layouts that have no range indicator.
            if(ImgRangeIndicator != null){
                RangeIndicator = (LevelListDrawable) ImgRangeIndicator.getDrawable();
            }

            mListener = listener;
            mLongClickListener = longClickListener;
        }

        @Override
        public void onClick(View v) {
            // The click listener is attached only when the row has a record, so HistoryInfo is set
            // whenever mCurrent is.
            if(mCurrent != null && mListener != null){
                AnalyticsDispatcher.getInstance().dispatch("device-history-list-touched", Analytics.GTM.ConnectedDevices.CameraSelectorSelected.getUpdateMap(mCurrent.InRange, mCurrent.HistoryInfo.getModelString()));
                mListener.onCameraSelected(mCurrent.HistoryInfo, mCurrent.InRange);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Passes the whole item view rather than the touched wrapper, so the fragment can
            // resolve this holder from it.
            return mLongClickListener != null && mLongClickListener.onLongClick(mItemView);
        }

        @Override
        public boolean canDismiss(Object token) {
            // Swiping is allowed only when a long-click handler exists to receive the dismissal.
            return mLongClickListener != null;
        }

        @Override
        public void onDismiss(View view, Object token) {
            // A completed swipe opens the same forget dialog as a long-press.
            onLongClick(view);
        }

        public void bind(final CameraViewModel current, final boolean canDelete, int cameraHistoryPosition){
            // Holders are recycled, so translation and alpha left by an earlier swipe are cleared
            // before binding new data.
            mCurrent = current;
            //reset the currently animated view.
            mWrapperName.setTranslationX(0);
            mWrapperName.setAlpha(1);

            if(current != null && current.HistoryInfo != null){
                // Alternates the row background by history index parity: index 0 uses level 0,
                // index 1 uses level 1.
                mWrapperName.getBackground().setLevel(cameraHistoryPosition % 2);
                TxtCameraName.setText(current.HistoryInfo.getSsid());

                // canDelete is false only for the current camera, which shows the connected level
                // instead of a scan-based range.
                if(!canDelete){
                    ImgRangeIndicator.setImageLevel(LEVEL_CONNECTED);
                }
                else {
                    ImgRangeIndicator.setImageLevel(current.InRange ?
                            CameraViewHolder.LEVEL_WIFI_IN_RANGE :
                            CameraViewHolder.LEVEL_WIFI_NOT_IN_RANGE);
                }

                bindDrawable(current.HistoryInfo.getModelString());
                mWrapperName.setOnClickListener(this);
            }
            else{
                mWrapperName.getBackground().setLevel(0);
                TxtCameraName.setText(R.string.not_connected);
                ImgRangeIndicator.setImageLevel(LEVEL_HERO_X);
                bindDrawable(null);
                mWrapperName.setOnClickListener(null);
                mWrapperName.setOnLongClickListener(null);
            }

            // Only deletable rows get swipe and long-press; others have both cleared so a recycled
            // holder does not keep them.
            if(canDelete){
                mWrapperName.setOnTouchListener(new SwipeToDismissTouchListener(mWrapperName, null, this));
                mWrapperName.setOnLongClickListener(this);
            }
            else {
                mWrapperName.setOnTouchListener(null);
                mWrapperName.setOnLongClickListener(null);
            }
        }

        /**
         * A null model shows the empty image; any model string not listed falls back to
         * LEVEL_HERO_4.
         */
        private void bindDrawable(String modelString){
            if(modelString == null){
                ImgCamera.setImageLevel(LEVEL_EMPTY);
            }
            else{
                switch(modelString){
                    case "HX1.01":
                        ImgCamera.setImageLevel(LEVEL_HERO_X);
                        break;
                    case "HD4.01":
                    case "HD4.02":
                        ImgCamera.setImageLevel(LEVEL_HERO_4);
                        break;
                    case "HD3.01":
                    case "HD3.02":
                    case "HD3.03":
                    case "HD3.10":
                    case "HD3.11":
                        ImgCamera.setImageLevel(LEVEL_HERO_3);
                        break;
                    case "HD3.20":
                    case "HD3.21":
                        ImgCamera.setImageLevel(LEVEL_HERO);
                        break;
                    case "HD2.01":
                    case "HD2.08":
                        ImgCamera.setImageLevel(LEVEL_HERO_2);
                        break;
                    default:
                        ImgCamera.setImageLevel(LEVEL_HERO_4);
                        break;
                }
            }
        }
    }

    /**
     * Immutable pair of a history record and whether its SSID appeared in the latest scan.
     */
    private static class CameraViewModel{
        public final CameraHistoryInfo HistoryInfo;
        public final boolean InRange;

        private CameraViewModel(CameraHistoryInfo historyInfo, boolean inRange) {
            HistoryInfo = historyInfo;
            InRange = inRange;
        }
    }

    /**
     * Implemented by the host activity: selection passes the record and its range flag, and
     * onDataEmpty fires whenever the list is found empty.
     */
    public interface CameraSelectionListener {
        void onCameraSelected(CameraHistoryInfo info, boolean inWifiRange);
        void onDataEmpty();
    }
}
