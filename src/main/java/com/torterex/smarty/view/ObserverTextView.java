/*
 * Text view that refreshes its text when a ThumbnailMetadataTracker announces a change for the id
 * held in its Long tag. The new text comes from the TextDelegate, which must be set before a
 * matching update arrives, and is applied on the Handler's thread.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torterex.smarty.view.listeners.ThumbnailMetadataTracker;

import java.util.Observable;
import java.util.Observer;

public class ObserverTextView extends TextView implements Observer {

    private static final Handler mHandler = new Handler();

    private TextDelegate mTextDelegate;

    /**
     * Per-view monitor held while the tag is checked again and the text set.
     */
    private Object mLock;

    public ObserverTextView(Context context) {
        super(context);
        mLock = new Object();
    }

    public ObserverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLock = new Object();
    }

    public void setTextDelegate(TextDelegate delegate) {
        mTextDelegate = delegate;
    }

    public interface TextDelegate {

        public String getText(long id);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Other observables, non-Long tags and non-Long data are ignored.
        if (observable instanceof ThumbnailMetadataTracker && getTag() instanceof Long
                && data instanceof Long) {

            final Long idTag = (Long) getTag();
            final Long idUpdated = (Long) data;

            if (idTag.equals(idUpdated)) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        final String durationString = mTextDelegate.getText(idUpdated);
                        if (!TextUtils.isEmpty(durationString)) {
                            synchronized (mLock) {
                                // The tag is checked again at run time because it can change
                                // between the post and the run; an empty string leaves the old
                                // text.
                                if (getTag() instanceof Long
                                        && ((Long) getTag()).equals(idUpdated)) {
                                    setText(durationString);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
