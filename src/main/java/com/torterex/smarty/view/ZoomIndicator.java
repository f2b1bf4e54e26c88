/*
 * Shades a timeline outside a chosen time window. A left bar covers everything up to the window
 * start, and a right bar covers everything from the window end to the edge. Millisecond times are
 * mapped to pixels through the total duration. setDuration needs a nonzero total before
 * setClipBounds is called. setClipBounds stores the window and posts the bar resizing so that it
 * runs after layout has given the view a width. Window, duration and visibility survive state
 * saving, and a visible indicator reapplies its window on the next layout.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.torterex.common.Log;
import com.torterex.smarty.R;

public class ZoomIndicator extends FrameLayout
{
    public static final String TAG = ZoomIndicator.class.getSimpleName();
    
    /**
     * inflate with this view as its root returns this view, so this width is the whole track
     * width.
     */
    private View mParent;
    private View mLeftBar;
    private View mRightBar;
    private long mTotalTime;
    private long mStartTime;
    private long mEndTime;

    public ZoomIndicator( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        initView( context );
    }

    public ZoomIndicator( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initView( context );
    }

    public ZoomIndicator( Context context )
    {
        super( context );
        initView( context );
    }

    private void initView( Context context )
    {
        mParent = inflate( context, R.layout.zoom_indicator, this );
        mLeftBar = findViewById( R.id.zoom_indicator_bar_left );
        mRightBar = findViewById( R.id.zoom_indicator_bar_right );
        
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle stateBundle = new Bundle();
        // The superclass state is nested under its own key for onRestoreInstanceState to unwrap,
        // and these keys must match the ones read there.
        stateBundle.putParcelable( "ZoomIndicator", super.onSaveInstanceState() );
        stateBundle.putInt( "ZoomIndicatorVisibility", this.getVisibility() );
        stateBundle.putLong( "ZoomIndicatorTotalTime", mTotalTime);
        stateBundle.putLong( "ZoomIndicatorStartTime", mStartTime);
        stateBundle.putLong( "ZoomIndicatorEndTime", mEndTime);
        return stateBundle;
    }

    @Override
    protected void onRestoreInstanceState( Parcelable savedstate )
    {
        if( savedstate instanceof Bundle )
        {
            Bundle stateBundle = (Bundle) savedstate;
            
            mTotalTime = stateBundle.getLong( "ZoomIndicatorTotalTime" );
            mStartTime = stateBundle.getLong( "ZoomIndicatorStartTime" );
            mEndTime = stateBundle.getLong( "ZoomIndicatorEndTime" );
            
            int visibility = stateBundle.getInt( "ZoomIndicatorVisibility" );
            if ( visibility == View.VISIBLE )
            {
                //do this later when the bounds are set
                this.setVisibility( View.VISIBLE );
                // The listener fires once on the next layout, when the width is known, and then
                // removes itself.
                addOnLayoutChangeListener( new OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
                    {
                        ZoomIndicator.this.setClipBounds( mStartTime, mEndTime );
                        removeOnLayoutChangeListener( this );
                    }
                } );
            }
            
            // Only the nested superclass state is handed to super, while a non-Bundle state passes
            // through unchanged.
            savedstate = stateBundle.getParcelable( "ZoomIndicator" );
        }
        super.onRestoreInstanceState( savedstate );
    }

    public void setDuration( long duration )
    {
        mTotalTime = duration;
    }

    public void setClipBounds( final long startMillis, final long endMillis )
    {
        //Need a post because the layout may have not occur yet.
        mStartTime = startMillis;
        mEndTime = endMillis;
        
        Log.d( TAG , "start time: " + startMillis + " end time: " + endMillis );
        mParent.post( new Runnable()
        {
            @Override
            public void run()
            {
                int startPosition = calculateXPositionFromProgress( startMillis );
                int endPosition = calculateXPositionFromProgress( endMillis );
                mLeftBar.getLayoutParams().width = startPosition;
                mLeftBar.requestLayout();
                mRightBar.setX( endPosition );
                // The right bar starts at the end position and is as wide as the whole view, so it
                // always reaches the right edge.
                mRightBar.getLayoutParams().width = ZoomIndicator.this.getWidth();
                mRightBar.requestLayout();
            }
        } );
    }

    private int calculateXPositionFromProgress( long elapsedTime )
    {
        // The total time divided by the padded content width gives milliseconds per pixel, and the
        // elapsed time divided by that is the offset, truncated toward zero. For example, 10000 ms
        // over 500 px is 20 ms per pixel, so 2500 ms lands at 125 px.
        return (int) ( elapsedTime / ( mTotalTime / ( (double) mParent.getWidth() - this.getPaddingLeft() - this.getPaddingRight() ) ) );
    }
    
}
