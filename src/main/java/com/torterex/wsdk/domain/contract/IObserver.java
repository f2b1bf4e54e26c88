/*
 * Callback contract through which an observer is handed changed data of type T.
 */
package com.torterex.wsdk.domain.contract;

public interface IObserver<T> {
    void notifyChange(T data);
}
