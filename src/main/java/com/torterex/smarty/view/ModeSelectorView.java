/*
 * Lets the user pick a camera mode group with three checkable buttons and a submode from a list,
 * sending each choice to the camera through a C2Gateway and notifying an optional OnModeSelected
 * listener. setCamera must run before onStart, onStop or any camera callback, since it creates the
 * gateway, the adapter, the group-to-submodes map and the click listeners that the other methods
 * use. The group buttons follow the camera rather than the tap: onDataChanged posts
 * setSelectedGroup, which checks one group button and loads that group's submodes into the
 * adapter.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torterex.android.view.CheckableImageView;
import com.torterex.internal.domain.camera.CameraModeHelper;
import com.torterex.internal.domain.camera.ControlMode;
import com.torterex.internal.domain.tree.TreeNodeBase;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.adapter.ControlModeAdapter;
import com.torterex.smarty.domain.applogic.UiLogicHelper;
import com.torterex.wsdk.domain.camera.C2Gateway;
import com.torterex.wsdk.domain.camera.CameraObserver;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class ModeSelectorView extends LinearLayout implements CameraObserver {

    /**
     * Handler() binds to the looper of the thread that initialises this class, and being static
     * one instance serves every ModeSelectorView.
     */
    private static final Handler mHandler = new Handler();

    private ControlModeAdapter mModeAdapter;

    private CheckableImageView mBtnPhoto;
    private CheckableImageView mBtnMulti;
    private CheckableImageView mBtnVideo;
    private ListView mList;

    private GoProCamera mCamera;
    private C2Gateway mC2Gatway;
    private OnModeSelected mModeSelectedListener;

    /**
     * Built by buildModeMap from the camera's mode tree; each key is a group and each value holds
     * that group's child modes with icons set. It is replaced as a whole on each rebuild, not
     * edited.
     */
    private HashMap<CameraModes.ModeGroup, List<ControlMode>> mMap;

    public ModeSelectorView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.include_mode_selector, this, true);
        initChildViews();
    }

    public ModeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.include_mode_selector, this, true);
        initChildViews();
    }

    /**
     * Called from both constructors after inflation, so the ids looked up here must exist in
     * include_mode_selector or the fields stay null.
     */
    public void initChildViews() {
        setOrientation(LinearLayout.VERTICAL);
        mList = (ListView) findViewById(android.R.id.list);

        mBtnVideo = (CheckableImageView) findViewById(R.id.btn_video);
        mBtnPhoto = (CheckableImageView) findViewById(R.id.btn_photo);

        mBtnMulti = (CheckableImageView) findViewById(R.id.btn_multishot);
    }

    /**
     * Each call replaces the gateway, adapter and listeners; the new adapter starts empty and only
     * fills when setSelectedGroup runs after a Mode or CameraSettings change.
     */
    public void setCamera(GoProCamera camera) {
        mCamera = camera;
        mC2Gatway = new C2Gateway(getContext(), camera);
        mModeAdapter = new ControlModeAdapter(getContext(), new ArrayList<ControlMode>());
        mModeAdapter.setOnClickListener(new ControlModeAdapter.OnModeClickedListener() {

            @Override
            public void onModeClick(Checkable btn, int position) {

                // Ignore
                if (mCamera.isShutterOn()) {
                    return;
                }

                // Set UI Selected model before request executes
                btn.setChecked(true);

                // Update Appearance
                ControlMode mode = mModeAdapter.getItem(position);
                // The request goes to the camera while the adapter is marked with the same mode at
                // once, so the list shows the choice without waiting for the camera's Mode report.
                mC2Gatway.setMode(mode.getMode());
                mModeAdapter.setSelectedI2CValue(mode.getMode());
                mModeAdapter.notifyDataSetChanged();

                // Tracking
                SmartyApp.getTracker().trackEvent("Camera Submode - " + mCamera.getCameraVersion(),
                        mode.getModeGroup().toString(), mode.getMode().toString(), 0);

                // Notify
                if (mModeSelectedListener != null) {
                    // Fires on every tap that passes the shutter check.
                    mModeSelectedListener.onModeSelected(mode);
                }
            }
        });

        mList.setAdapter(mModeAdapter);

        // Build list of all UI models
        buildModeMap();

        mBtnVideo.setOnClickListener(createGroupClickListener(CameraModes.ModeGroup.Video));
        mBtnPhoto.setOnClickListener(createGroupClickListener(CameraModes.ModeGroup.Photo));
        mBtnMulti.setOnClickListener(createGroupClickListener(CameraModes.ModeGroup.Multishot));
    }

    /**
     * Pairs with onStop; both need setCamera to have run first.
     */
    public void onStart() {
        mCamera.registerObserver(this);
    }

    public void onStop() {
        mCamera.unregisterObserver(this);
    }

    /**
     * The two checks are separate, so a change set holding both Mode and CameraSettings posts two
     * runnables, and the second rebuilds the map before selecting again. Both are posted because
     * they touch views and the adapter.
     */
    @Override
    public void onDataChanged(EnumSet<CameraFields> modifiedFields) {

        if (modifiedFields.contains(CameraFields.Mode)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSelectedGroup(mCamera.getMode());
                }
            });
        }
        if (modifiedFields.contains(CameraFields.CameraSettings)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildModeMap();
                    setSelectedGroup(mCamera.getMode());
                }
            });
        }
    }

    /**
     * Each top-level model from CameraModeHelper adds one entry keyed by its group, holding its
     * direct children cast to ControlMode with icons filled in by UiLogicHelper. If two models
     * share a group, the later one replaces the earlier entry; a model with no children maps to an
     * empty list.
     */
    private void buildModeMap() {

        // Get all internal mode models
        CameraModeHelper helper = new CameraModeHelper(mCamera);
        ArrayList<ControlMode> modes = helper.getCameraModeModels(getContext());

        // Only take sub modes
        mMap = new HashMap<CameraModes.ModeGroup, List<ControlMode>>();

        UiLogicHelper uiLogic = new UiLogicHelper(getContext(), mCamera);
        for (ControlMode mode : modes) {
            ArrayList<ControlMode> childModes = new ArrayList<ControlMode>();

            for (TreeNodeBase treeNode : mode.getChildren()) {
                ControlMode current = (ControlMode) treeNode;
                current.setImageResource(uiLogic.getModeIconResource(current.getMode()));
                childModes.add(current);
            }

            mMap.put(mode.getModeGroup(), childModes);
        }
    }

    public OnModeSelected getModeSelectedListener() {
        return mModeSelectedListener;
    }

    public void setModeSelectedListener(OnModeSelected modeSelectedListener) {
        mModeSelectedListener = modeSelectedListener;
    }

    /**
     * A group other than Video, Photo or Multishot leaves the buttons as they are but still
     * reloads the list. If the map has no entry for the group, the adapter is given null.
     */
    private void setSelectedGroup(CameraModes mode) {
        switch (mode.getGroup()) {
        case Video:
            mBtnVideo.setChecked(true);
            mBtnPhoto.setChecked(false);
            mBtnMulti.setChecked(false);
            break;
        case Photo:
            mBtnPhoto.setChecked(true);
            mBtnVideo.setChecked(false);
            mBtnMulti.setChecked(false);
            break;
        case Multishot:
            mBtnMulti.setChecked(true);
            mBtnVideo.setChecked(false);
            mBtnPhoto.setChecked(false);
            break;
        default:
            break;
        }

        mModeAdapter.setModes(mMap.get(mode.getGroup()));
        // The selected value comes from the camera's current mode, so the list check matches the
        // camera after each report.
        mModeAdapter.setSelectedI2CValue(mode);
        mModeAdapter.notifyDataSetChanged();
    }

    /**
     * Creates an onclick listener that sets the camera to the specified mode group when clicked
     * 
     * @param group the group that will be set in the camera if the button is clicked
     * 
     * @return The onClickListener for the button associated with the specified mode group
     */
    private View.OnClickListener createGroupClickListener(final CameraModes.ModeGroup group) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check that the button wasn't already pressed
                if (v instanceof Checkable) {
                    // A group that is already checked sends nothing. This listener never checks a
                    // button itself; setSelectedGroup does that once the camera reports the new
                    // mode.
                    if (((Checkable) v).isChecked()) {
                        return;
                    }
                }

                mC2Gatway.setModeGroup(group);

                // Tracking
                SmartyApp.getTracker().trackEvent("Camera Mode - " + mCamera.getCameraVersion(),
                        group.toString(), "", 0);
            }
        };
    }

    public interface OnModeSelected {

        public void onModeSelected(ControlMode mode);
    }
}
