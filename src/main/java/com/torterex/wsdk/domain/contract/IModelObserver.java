package com.torterex.wsdk.domain.contract;

import java.util.EnumSet;

/**
 * Observer of a model that reports which of its fields changed.
 */
public interface IModelObserver<T extends Enum<T>> {
    void onDataChanged(EnumSet<T> changedFields);
}
