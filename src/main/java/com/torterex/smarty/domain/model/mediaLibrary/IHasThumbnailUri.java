/*
 * Lets a resource give its source URI for a thumbnail kind, and it may return null.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.net.Uri;

public interface IHasThumbnailUri {
    public Uri getSourceUri(int thumbnailKind);
}
