/*
 * Turns a value of type T into its String form.
 */
package com.torterex.android.common;

public interface IPrintDelegate<T> {
    public String print(T obj);
}
