package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

/**
 * A helper class to manage aspect ratios.
 */
public abstract class AspectRatioHandler
{
    /**
     * Integer codes for choosing how a video surface is fitted; they match the handler classes in
     * this package by name.
     */
    public static final int ASPECT_RATIO_DEFAULT            = 0;
    public static final int ASPECT_RATIO_FIT_WIDTH          = 1;
    public static final int ASPECT_RATIO_FIT_HEIGHT         = 2;
    public static final int ASPECT_RATIO_FIT_LANDSCAPE_TOGGLE = 3;

    /**
     * setDimensions picks 16:9 above this width-to-height ratio. For example, 1920x1080 gives 1.78
     * and so 16:9, while 640x480 gives 1.33 and so 4:3.
     */
    public static final float WIDE_ASPECT_THRESHOLD = 1.4f;

    public enum Mode
    {
        /**
         * Subclasses divide by these values; setDimensions only ever picks RATIO_16_9 or
         * RATIO_4_3.
         */
        RATIO_UNKNOWN(0, 0),
        RATIO_16_9(16, 9),
        RATIO_4_3(4, 3);

        private int mWidth;
        private int mHeight;
        Mode(int width, int height)
        {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {return mWidth;}
        public int getHeight() {return mHeight;}
    }

    protected View mSurfaceContainer;
    protected View mSurface;
    /**
     * Null until setMode or setDimensions runs, and subclasses read it in adjustLayout, so set a
     * mode before onVideoSizeChanged.
     */
    protected Mode mMode;

    /**
     * Constructor.
     *
     * @param surfaceContainer Container to resize for enclosing
     * @param surface Surface to resize
     */
    public AspectRatioHandler(View surfaceContainer, View surface)
    {
        mSurfaceContainer = surfaceContainer;
        mSurface = surface;
    }

    /**
     * Handle a video size changed event by scaling to maintain aspect ratio.
     */
    public void onVideoSizeChanged()
    {
        // The surface's own LayoutParams are edited in place and set back, so the view requests a
        // new layout.
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        int containerHeight = mSurfaceContainer.getHeight() -
                mSurfaceContainer.getPaddingTop() -
                mSurfaceContainer.getPaddingBottom();
        // Usable size excludes padding: a 1080 px container with 16 px padding on each side gives
        // 1048. Both sizes are 0 before the container is first laid out.
        int containerWidth = mSurfaceContainer.getWidth() -
                mSurfaceContainer.getPaddingLeft() -
                mSurfaceContainer.getPaddingRight();
        adjustLayout(lp, containerWidth, containerHeight);
        mSurface.setLayoutParams(lp);
    }

    /**
     * Gets the current mode being used for aspect ratio conformance.
     *
     * @return The Video Handler Mode
     */
    public Mode getMode() { return mMode; }

    /**
     * Sets the mode to be used for aspect ratio conformance.
     *
     * @param mode The Video Handler mode
     */
    public void setMode(Mode mode)  { mMode = mode; }

    /**
     * Set the video dimensions for calculations. For this implementation, it
     * sets the mode to 16:9 if the aspect ratio of the dimensions are > 1.4f,
     * otherwise to 4:3.
     *
     * @param width
     * @param height
     */
    public void setDimensions(int width, int height)
    {
        // The float cast keeps the fraction. A height of 0 gives Infinity, and so 16:9, for
        // positive widths, and NaN, and so 4:3, when the width is also 0.
        setMode((float)width / height > WIDE_ASPECT_THRESHOLD ? Mode.RATIO_16_9 : Mode.RATIO_4_3);
    }

    /**
     * Handle layout changes for the media player.
     *
     * @param surfaceLayoutParams Suggested and target LayoutParmas for the
     *      media player surface
     * @param containerWidth Effective width (excluding padding) of the layout
     *      container
     * @param containerHeight Effective height (excluding padding) of the layout
     *      container
     */
    abstract protected void adjustLayout(ViewGroup.LayoutParams surfaceLayoutParams, int containerWidth, int containerHeight);
}
