/*
 * Holds a playlist's title, permalink and media list; a null list is replaced by an empty one so
 * getMedia never returns null, while a non-null list is stored and returned as the same object.
 */
package com.torterex.cloud.adapter.channels.model;

import java.util.ArrayList;
import java.util.List;

public class ChannelsPlaylist {

    private final String mTitle;
    private final String mPermalink;
    private final List<ChannelsMedia> mMedia;

    public ChannelsPlaylist(String title, String permalink, List<ChannelsMedia> media) {
        mTitle = title;
        mPermalink = permalink;
        if (media == null) {
            mMedia = new ArrayList<>();
        } else {
            mMedia = media;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public List<ChannelsMedia> getMedia() {
        return mMedia;
    }
}
