package com.torterex.smarty.view.dynamics;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class NoAnimationTransformer implements ViewPager.PageTransformer
{
    @Override
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    public void transformPage( View view, float position )
    {
        int pageWidth = view.getWidth();

        // Pages beyond one width are hidden so overlapping pages aren't seen.
        if ( position < -1 )
        { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha( 0 );
        }
        else if ( position < 0 )
        { // [-1,0)
          // Cancel the slide so the page stays in place.
            view.setAlpha( 1 );
            // Translating by the opposite of the pager's offset keeps the page in place. For
            // example, width 400 at 0.5 shifts by -200, so pages switch without sliding.
            view.setTranslationX( pageWidth * -position );

        }
        else if ( position <= 1 )
        { // [0,1]
            view.setAlpha( 1 );
            view.setTranslationX( pageWidth * -position );
        }
        else
        { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha( 0 );
        }
    }
}
