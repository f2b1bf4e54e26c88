/*
 * Contract for resources that have a local cached URI and a remote URI that depends on the kind
 * requested (KIND_THUMB or KIND_SCREEN).
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.net.Uri;

public interface ICachedResource {
    public static final int KIND_THUMB = 1;
    public static final int KIND_SCREEN = 2;

    public long getId();
    public int getType();
    public Uri getCachedUri();
    public void setCachedUri(Uri mediaUri);
    public Uri getRemoteUri(int thumbnailKind);
}
