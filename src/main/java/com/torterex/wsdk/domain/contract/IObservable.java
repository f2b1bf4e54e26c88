/*
 * Contract for adding and removing observers of type T, with no notification method.
 */
package com.torterex.wsdk.domain.contract;

public interface IObservable<T> {

    void registerObserver(T observer);

    void unregisterObserver(T observer);
}
