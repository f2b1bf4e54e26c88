package com.torterex.wsdk.domain.contract;

/**
 * An action that takes one value.
 */
public interface IAction<T> {
    void execute(T data);
}
