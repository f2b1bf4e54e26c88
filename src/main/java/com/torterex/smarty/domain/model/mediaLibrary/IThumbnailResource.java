/*
 * Combines id, type, created time, group flag, 3D position, duration and source URI.
 * Implementations are Comparable to each other so mixed resources can be sorted.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

public interface IThumbnailResource extends IHasThumbnailUri, IHasDuration, Comparable<IThumbnailResource> {
    
    public long getId();

    public int getType();

    public boolean isGroupType();

    public long getCreated();

    public Camera3dPosition get3dPosition();

}
