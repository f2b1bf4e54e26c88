/*
 * Contract for turning a value of type T into a duration string.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

public interface DurationStringStrategy<T> {

    String getDuration(T list);

}
