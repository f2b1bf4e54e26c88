/*
 * Lets a resource report its duration as an int.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

public interface IHasDuration {
    public int getDuration();
}
