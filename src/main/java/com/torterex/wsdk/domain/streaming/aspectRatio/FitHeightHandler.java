package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adjust the video to fit the height and constrain the width within.
 * This is appropriate when you want the height to remain constant.
 */
public class FitHeightHandler extends AspectRatioHandler
{
    /**
     * Constructor for the strategy. Register the container and surface that the
     * strategy is to handle.
     *
     * @param surfaceContainer
     * @param surface
     */
    public FitHeightHandler(View surfaceContainer, View surface)
    {
        super(surfaceContainer, surface);
    }

    /**
     * This strategy will constrain the surface size to the height of the
     * container and scale the width.
     *
     * @param layout
     * @param width
     * @param height
     */
    @Override
    protected void adjustLayout(ViewGroup.LayoutParams layout, int width, int height)
    {
        // First adjust the height, and then the width
        layout.height = height;

        // Adjust width based on the ratio of the current mode
        int mode_width = mMode.getWidth();
        // The surface gets the container height and width = height * mode width / mode height, so
        // 720 in 16:9 gives 1280.
        int mode_height = mMode.getHeight();
        // The product is formed in int before the float cast, and the int cast truncates. The
        // container width is not consulted, so the result can be wider than the container.
        layout.width  = (int)((float)(height * mode_width) / mode_height);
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

        // Uses the view's current height minus vertical padding; it is 0 before the first layout
        // pass.
        int eff_height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // In 4:3, a height of 480 gives a width of 640.
        int eff_width  = (int)((float)(eff_height * mode_width) / mode_height);

        // The view's own LayoutParams are changed and set back so the new size is applied.
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        layout.width = eff_width;
        layout.height = eff_height;

        view.setLayoutParams(layout);
    }
}
