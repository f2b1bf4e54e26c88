package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adjust the video to fit the width and constrain the height within.
 * This is appropriate when you want the width to remain constant.
 */
public class FitWidthHandler extends AspectRatioHandler
{
    /**
     * Constructor for the strategy. Register the container and surface that the
     * strategy is to handle.
     *
     * @param surfaceContainer
     * @param surface
     */
    public FitWidthHandler(View surfaceContainer, View surface)
    {
        super(surfaceContainer, surface);
    }

    /**
     * This strategy will constrain the surface size to the width of the
     * container and scale the height.
     *
     * @param layout
     * @param width
     * @param height
     */
    @Override
    protected void adjustLayout(ViewGroup.LayoutParams layout, int width, int height)
    {
        // First adjust the width, and then the height
        layout.width = width;

        // Adjust height based on the ratio of the current mode
        int mode_width = mMode.getWidth();
        int mode_height = mMode.getHeight();
        // The surface gets the container width and height = width * mode height / mode width, so
        // 1280 gives 720 in 16:9 and 960 in 4:3. The container height is not consulted, and the
        // int cast truncates.
        layout.height = (int)((float)mode_height * width / mode_width);
    }

    /**
     * Convenience method used to size a view to 16:9
     *
     * @param view The view to be sized.
     */
    public static void sizeView16x9(View view)
    {
        sizeView(view, AspectRatioHandler.Mode.RATIO_16_9);
    }

    /**
     * Convenience method used to size a view to 4:3
     *
     * @param view The view to be sized.
     */
    public static void sizeView4x3(View view)
    {
        sizeView(view, AspectRatioHandler.Mode.RATIO_4_3);
    }

    /**
     * Sizes the view to to the specified ratio.
     *
     * @param view The view to be sized.
     * @param mode The aspect ratio Mode.
     */
    public static void sizeView(View view, Mode mode)
    {
        int mode_width  = mode.getWidth();
        int mode_height = mode.getHeight();

        // Uses the view's current width minus horizontal padding; it is 0 before the first layout
        // pass.
        int eff_width  = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // In 16:9, a width of 1920 gives a height of 1080.
        int eff_height = (int)((float)(mode_height * eff_width) / mode_width);

        // The view's own LayoutParams are changed and set back so the new size is applied.
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        layout.width = eff_width;
        layout.height = eff_height;

        view.setLayoutParams(layout);
    }
}
