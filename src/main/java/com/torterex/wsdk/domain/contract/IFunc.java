package com.torterex.wsdk.domain.contract;

/**
 * A function without arguments that returns a value.
 */
public interface IFunc<T> {
    T execute();
}
