/*
 * Wraps construction of a VideoDetail builder from the activity, detail type, media data source
 * and media id, which callers configure further before calling build.
 */
package com.torterex.smarty.activity.video;

import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;

public class VideoDetailFactory {
    public static VideoDetail.Builder createVideoDetailBuilder(final SmartyActivityBase activity, final VideoDetailType type, final IMediaDataSource source, final long mediaId, final boolean isActionBarEnabled) {
        return new VideoDetail.Builder(activity, type, source, mediaId);
    }
}
