/*
 * Drives a media header view made of a thumbnail, an overlay, a title, a separator, a description
 * and a background wrapper. The constructor finds these child views, shows the default image,
 * hides the separator and clears the description. loadBitmap gets a bitmap from the supplied
 * strategy and builds a color palette from it on a pool thread. Back on the UI thread it sets the
 * description from the description strategy, shows the bitmap, and tints the background and text
 * from the palette's dark muted swatch. If the strategy returns null, the header is left as it
 * was.
 */
package com.torterex.smarty.domain.applogic.mod;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.wsdk.domain.contract.IFunc;

public class HomeScreenMediaWrapper {

    /**
     * Pairs a loaded bitmap with the palette computed from it, so both cross from doInBackground
     * to onPostExecute as one result.
     */
    private static class ImageData
    {
        final Bitmap Image;
        final Palette Colors;

        public ImageData(Bitmap image, Palette colors)
        {
            this.Image = image;
            this.Colors = colors;
        }
    }

    /**
     * Called on a pool thread inside loadBitmap, so it can do slow work; returning null leaves the
     * header unchanged.
     */
    public interface BitmapStrategy {
        Bitmap getBitmap();
    }

    private ImageView mThumbnail;
    private ImageView mOverlay;

    private TextView mTitle;
    private TextView mSeperator;
    private TextView mDescription;
    
    private IFunc<String> mDescriptionStrategy;
    private final BitmapStrategy mBitmapStrategy;
    
    private int mDefaultImageRes;

    private View mHeaderWrapper;
    
    /**
     * The constructor dereferences the thumbnail, separator and description views at once, so
     * mediaHeader must contain img_thumbnail, txt_seperator and txt_description.
     */
    public HomeScreenMediaWrapper(View mediaHeader, int defaultImage, BitmapStrategy bitmapStrategy, IFunc<String> descriptionStrategy)
    {
        this.mBitmapStrategy = bitmapStrategy;

        this.mDefaultImageRes = defaultImage;
        mThumbnail = (ImageView)mediaHeader.findViewById(R.id.img_thumbnail);
        mThumbnail.setImageResource(defaultImage);
        mOverlay = (ImageView)mediaHeader.findViewById(R.id.img_overlay);

        mTitle = (TextView)mediaHeader.findViewById(R.id.txt_header);
        mSeperator = (TextView)mediaHeader.findViewById(R.id.txt_seperator);
        mSeperator.setVisibility(View.INVISIBLE);
        mDescription = (TextView)mediaHeader.findViewById(R.id.txt_description);
        mDescription.setText("");

        this.mDescriptionStrategy = descriptionStrategy;

        this.mHeaderWrapper = mediaHeader.findViewById(R.id.wrapper_header);
    }
    
    public void setTitle(int res)
    {
        mTitle.setText(res);
    }
    
    /**
     * The separator is shown only when there is description text; null and "" both hide it and
     * clear the text.
     */
    public void setDescription(String description) {
        if (TextUtils.isEmpty(description))
        {
            mSeperator.setVisibility(View.INVISIBLE);
            mDescription.setText("");
        }
        else
        {
            mSeperator.setVisibility(View.VISIBLE);
            mDescription.setText(description);
        }
    }

    public void setOverlayRes(int res)
    {
        mOverlay.setImageResource(res);
    }

    /**
     * Each call starts a new task on the shared thread pool, so overlapping calls can finish in
     * any order and the last one to finish sets the header.
     */
    public void loadBitmap()
    {
        new AsyncTask<Void, Void, ImageData>()
        {
            @Override
            protected ImageData doInBackground(Void... params)
            {
                Bitmap img = mBitmapStrategy.getBitmap();
                if(img == null)
                    return null;

                // Palette.generate reads every pixel synchronously, which is why it runs here
                // rather than in onPostExecute.
                Palette colors = Palette.generate(img);

                return new ImageData(img, colors);
            }

            @Override
            protected void onPostExecute(ImageData imgData)
            {
                if(imgData != null && imgData.Image != null)
                {
                    // The description is fetched only after a bitmap loads, so the text and the
                    // image appear together.
                    String description = mDescriptionStrategy.execute();
                    setDescription(description);

                    mThumbnail.setImageBitmap(imgData.Image);

                    // A palette may have no dark muted swatch, in which case the view keeps its
                    // current colors.
                    Palette.Swatch swatch = imgData.Colors.getDarkMutedSwatch();
                    if(swatch != null)
                    {
                        // All three colors are read before any view changes, so an
                        // IllegalArgumentException while reading them leaves every color
                        // untouched.
                        try {
                            ColorDrawable color = createColor(swatch.getRgb());
                            int textColor = swatch.getTitleTextColor();
                            int bodyTextColor = swatch.getBodyTextColor();

                            mHeaderWrapper.setBackground(color);
                            mTitle.setTextColor(textColor);
                            mSeperator.setTextColor(bodyTextColor);
                            mDescription.setTextColor(bodyTextColor);
                        } catch (IllegalArgumentException e) {}
                    }
                }
            }

            private ColorDrawable createColor(int rgb)
            {
                ColorDrawable d = new ColorDrawable(rgb);
                // 200 of 255 is about 78% opacity, so whatever lies behind the header shows
                // through slightly.
                d.setAlpha(200);    // 0 is transparent, 255 is opaque

                return d;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
