package com.torterex.internal.domain.camera;

import android.content.Context;

import com.torterex.internal.domain.tree.TreeNodeBase;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

/**
 * Model for the camera encoding tree which represents a hierarchy of camera encodings such as: <br>
 * Mode (Video,Photo, Mux) <br>
 * - Video Duration
 * 
 */
public class ControlMode extends TreeNodeBase {

    private int mTitleResource;

    private Context mContext;

    private int mImageResource;

    private int mImageLevel = 0;

    private CameraModes mMode = CameraModes.Unknown;

    /**
     * Create a ControlMode
     * 
     * @param context - android context
     * @param imageResource - image resource for the encoding icon
     * @param mode - the encoding type
     * @param titleResource - text resource for the encoding name
     */
    public ControlMode(Context context, int imageResource, CameraModes mode, int titleResource) {
        super();
        this.mContext = context;
        this.mImageResource = imageResource;
        this.mTitleResource = titleResource;
        this.mMode = mode;
    }

    public int getImageResource() {
        return this.mImageResource;
    }

    public void setImageResource(int imageResource) {
        this.mImageResource = imageResource;
    }

    public int getTitleResource() {
        return this.mTitleResource;
    }

    public void setTitleResource(int titleResource) {
        this.mTitleResource = titleResource;
    }

    public int getImageLevel() {
        return mImageLevel;
    }

    public void setImageLevel(int imageLevel) {
        this.mImageLevel = imageLevel;
    }

    public CameraModes getMode() {
        return mMode;
    }

    public void setMode(CameraModes mode) {
        this.mMode = mode;
    }

    /**
     * Derived from the current mode on each call, so setMode also changes the group.
     */
    public CameraModes.ModeGroup getModeGroup() {
        return mMode.getGroup();
    }

    /**
     * Resolves the title through the stored context, so the title resource must be a valid string
     * id.
     */
    @Override
    public String toString() {
        return mContext.getString(this.mTitleResource);
    }
}
