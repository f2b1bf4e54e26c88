package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.wsdk.R;

/**
 * A convenience class to simplify aspect ratio handling for media players that
 * will be in both portrait mode (phone) and landscape mode (tablet or
 * rotated device). When in landscape mode it will size to maximize the
 * height of the container. When in portrait mode it will size to maximize the
 * width.
 *
 */
public class LandscapeToggleHandler extends AspectRatioHandler
{
    private Context mContext;
    private FitHeightHandler mFitHeight;
    private FitWidthHandler mFitWidth;

    /**
     * Constructor. Register the specified containers.
     *
     * @param surfaceContainer
     * @param surface
     */
    public LandscapeToggleHandler(View surfaceContainer, View surface)
    {
        super(surfaceContainer, surface);
        // Both delegates share this handler's container and surface; this class only chooses which
        // of them runs.
        mFitHeight = new FitHeightHandler(surfaceContainer, surface);
        mFitWidth = new FitWidthHandler(surfaceContainer, surface);
        mContext = surface.getContext();
    }

    /**
     * Adjust the media player layout to conform to the aspect ratio.
     *
     * @param surfaceLayoutParams The MediaPlayer's layout parameters
     * @param width Width of the layout container
     * @param height Height of the layout container
     */
    @Override
    protected void adjustLayout(ViewGroup.LayoutParams surfaceLayoutParams, int width, int height)
    {
        // Orientation comes from a boolean resource resolved for the current configuration, not
        // from the view size. It is read on every call, so a rotation shows on the next
        // onVideoSizeChanged.
        boolean isLandscape = mContext.getResources().getBoolean(R.bool.is_landscape);
        if (isLandscape)
        {
            mFitHeight.adjustLayout(surfaceLayoutParams, width, height);
        }
        else
        {
            mFitWidth.adjustLayout(surfaceLayoutParams, width, height);
        }
    }

    /**
     * Each delegate keeps its own mMode, so the mode is pushed into both. setDimensions in the
     * base class calls setMode, which dispatches here and so reaches them as well.
     */
    public void setMode(Mode mode)
    {
        super.setMode(mode);
        mFitHeight.setMode(mode);
        mFitWidth.setMode(mode);
    }
}
