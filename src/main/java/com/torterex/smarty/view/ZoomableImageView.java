/*
 * Draws a bitmap zoomed and panned by a shared ZoomState, cropping the visible part of the bitmap
 * itself in onDraw instead of relying on ImageView drawing. ZoomState and AspectQuotient are
 * Observables whose setters only mark them changed. Once notifyObservers runs on a ZoomState
 * registered through setZoomState, this view invalidates itself. The aspect quotient is recomputed
 * on each layout and each new image, and it keeps zooming from stretching the picture. An optional
 * badge is drawn at the image's top-left corner, and touch input can be switched off.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torterex.common.Log;

import java.util.Observable;
import java.util.Observer;

public class ZoomableImageView extends ImageView implements Observer
{
    public static final String TAG = ZoomableImageView.class.getSimpleName();
    
    /**
     * Pan values are fractions of the bitmap size that mark the point shown at the view centre,
     * and zoom 1 fits the whole image inside the view. Observers hear nothing until the owner
     * calls notifyObservers.
     */
    public static class ZoomState extends Observable
    {
        private float mPanX;
        private float mPanY;
        private float mZoom;

        public float getZoom()
        {
            return mZoom;
        }

        public float getPanX()
        {
            return mPanX;
        }

        public float getPanY()
        {
            return mPanY;
        }

        public void setZoom( float zoom )
        {
            if ( zoom != mZoom )
            {
                mZoom = zoom;
                this.setChanged();
            }
        }

        public void setPanX( float panX )
        {
            if ( panX != mPanX )
            {
                mPanX = panX;
                this.setChanged();
            }
        }

        public void setPanY( float panY )
        {
            if ( panY != mPanY )
            {
                mPanY = panY;
                this.setChanged();
            }
        }

        /**
         * The smaller factor goes to the axis where the content is relatively wider, so both axes
         * get the same pixel scale. For example, quotient 2 with zoom 1 gives 1 for x and 0.5 for
         * y.
         */
        public float getZoomX( float aspectQuotient )
        {
            return Math.min( this.mZoom, this.mZoom * aspectQuotient );
        }

        public float getZoomY( float aspectQuotient )
        {
            return Math.min( this.mZoom, this.mZoom / aspectQuotient );
        }
    }

    public static class AspectQuotient extends Observable
    {
        private float mAspectQuotient;

        public float get()
        {
            return mAspectQuotient;
        }

        /**
         * Computes the content aspect ratio divided by the view aspect ratio
         * and marks this observable as changed when the value differs.
         */
        public void updateAspectQuotient( float viewWidth, float viewHeight, float contentWidth, float contentHeight )
        {
            // For example, a 1000x500 bitmap in a 500x500 view gives 2 divided by 1, which is 2.
            float quotient = ( ( contentWidth / contentHeight ) / ( viewWidth / viewHeight ) );
            if ( quotient != mAspectQuotient )
            {
                mAspectQuotient = quotient;
                this.setChanged();
            }
        }
    }

    private Bitmap mImage;
    private final Paint mPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
    private AspectQuotient mAspectQuotient = new AspectQuotient();
    private ZoomState mZoomState;

    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private boolean mIsTouchEventsEnabled = true;
    private Bitmap mBadge = null;

    public ZoomableImageView( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );
    }

    public ZoomableImageView( final Context context, final AttributeSet attrs , Bitmap badge )
    {
        super( context, attrs );
        this.mBadge = badge;
    }

    @Override
    protected void onLayout( final boolean changed, final int left, final int top, final int right, final int bottom )
    {
        super.onLayout( changed, left, top, right, bottom );

        calculateAspectQuotient();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // With more than one finger down, the parent is asked not to intercept, so a pinch stays
        // with this view; every event is reported as consumed.
        if ( event.getPointerCount() > 1 )
        {
            this.getParent().requestDisallowInterceptTouchEvent( true );
        }
        return true;
    }

    // Touch events are dropped entirely while touch handling is disabled.
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
        if ( !mIsTouchEventsEnabled )
        {
            return false;
        }
        else
        {
            return super.dispatchTouchEvent( ev );
        }
    }

    @Override
    protected void onDraw( final Canvas canvas )
    {

        boolean drawn = false;
        if ( this.mImage != null && this.mZoomState != null )
        {
            drawn = true;
            final int canvasWidth = this.getWidth();
            final int canvasHeight = this.getHeight();
            final int bitmapWidth = this.mImage.getWidth();
            final int bitmapHeight = this.mImage.getHeight();
            final float panX = this.mZoomState.getPanX();
            final float panY = this.mZoomState.getPanY();
            // These lines turn the normalised zoom into view pixels per bitmap pixel. With the
            // 1000x500 bitmap, the 500x500 view, quotient 2 and zoom 1, both values come out as
            // 0.5.
            final float zoomX = this.mZoomState.getZoomX( mAspectQuotient.get() ) * this.getWidth() / bitmapWidth;
            final float zoomY = this.mZoomState.getZoomY( mAspectQuotient.get() ) * this.getHeight() / bitmapHeight;

            // Setup source and destination rectangles
            this.mRectSrc.left = (int) ( panX * bitmapWidth - canvasWidth / ( zoomX * 2 ) );
            this.mRectSrc.top = (int) ( panY * bitmapHeight - canvasHeight / ( zoomY * 2 ) );

            // The source rectangle is centred on the pan point and spans the view size divided by
            // the zoom. In the example above with pan 0.5, it runs from 0 to 1000 across and from
            // -250 to 750 down.
            this.mRectSrc.right = (int) ( this.mRectSrc.left + canvasWidth / zoomX );
            this.mRectSrc.bottom = (int) ( this.mRectSrc.top + canvasHeight / zoomY );

            this.mRectDst.left = 0;
            this.mRectDst.top = 0;
            this.mRectDst.right = canvasWidth;
            this.mRectDst.bottom = canvasHeight;

            // Adjust source rectangle so that it fits within the source image.
            if ( this.mRectSrc.left < 0 )
            {
                // Each source pixel trimmed off moves the matching destination edge inward by the
                // zoom factor, so the scale is kept and the image is letterboxed. In the example,
                // the 250 rows trimmed above and below become 125 px bands, which leaves a 500x250
                // image centred vertically.
                this.mRectDst.left += -this.mRectSrc.left * zoomX;
                this.mRectSrc.left = 0;
            }
            if ( this.mRectSrc.right > bitmapWidth )
            {
                this.mRectDst.right -= ( this.mRectSrc.right - bitmapWidth ) * zoomX;
                this.mRectSrc.right = bitmapWidth;
            }
            if ( this.mRectSrc.top < 0 )
            {
                this.mRectDst.top += -this.mRectSrc.top * zoomY;
                this.mRectSrc.top = 0;
            }
            if ( this.mRectSrc.bottom > bitmapHeight )
            {
                this.mRectDst.bottom -= ( this.mRectSrc.bottom - bitmapHeight ) * zoomY;
                this.mRectSrc.bottom = bitmapHeight;
            }
            // A recycled bitmap cannot be drawn, so the frame is skipped.
            if( !mImage.isRecycled() )
            {
                canvas.drawBitmap( this.mImage, this.mRectSrc, this.mRectDst, this.mPaint );
                // The badge is drawn unscaled at the top-left corner of the area the image
                // actually occupies.
                if ( mBadge != null )
                    canvas.drawBitmap( mBadge, mRectDst.left, mRectDst.top, mPaint );
            }
            else
            {
                drawn = false;
                Log.d( TAG, "didnt draw, image has been recycled" );
            }
        }
        if ( !drawn && ( this.mImage == null || this.mZoomState == null ) )
            Log.d( TAG , "didnt draw, image null: " + (mImage == null) + ", zoom null: " +(mZoomState == null));

    }

    @Override
    public void update( Observable observable, Object data )
    {
        // Runs when an observed state notifies after a change, and schedules a redraw with the new
        // values.
        invalidate();
    }

    public void setTouchEventsEnabled( boolean enabled )
    {
        this.mIsTouchEventsEnabled = enabled;
    }

    @Override
    public void setImageBitmap( Bitmap bm )
    {
        setImage( bm );
    }

    @Override
    public void setImageDrawable( Drawable drawable )
    {
        // Only bitmap drawables are shown; any other drawable is ignored and is never passed to
        // the superclass.
        if( BitmapDrawable.class.isInstance( drawable) )
        {
        setImage( ((BitmapDrawable) drawable).getBitmap() );
        }
    }

    public void setBadge( Bitmap badge )
    {
        mBadge = badge;
    }

    public AspectQuotient getAspectQuotient()
    {
        // Creating the object lazily covers calls that run before field initializers, such as
        // calls made from the superclass constructor.
        if ( mAspectQuotient == null )
        {
            mAspectQuotient = new AspectQuotient();
        }
        return mAspectQuotient;
    }

    public void setImage( final Bitmap bitmap )
    {
        this.mImage = bitmap;
        calculateAspectQuotient();
        invalidate();
    }

    public void setZoomState( final ZoomState state )
    {
        // The old state is unregistered so that its changes no longer redraw this view, and the
        // new state must not be null.
        if ( mZoomState != null )
        {
            mZoomState.deleteObserver( this );
        }
        this.mZoomState = state;
        this.mZoomState.addObserver( this );
        invalidate();
    }

    private void calculateAspectQuotient()
    {
        if( mImage != null )
        {
        // Nothing happens until an image is set, and notifyObservers only informs observers when
        // the quotient actually changed.
        getAspectQuotient().updateAspectQuotient( this.getWidth(), this.getHeight(), this.mImage.getWidth(), this.mImage.getHeight() );
        mAspectQuotient.notifyObservers();
    }
}

}
