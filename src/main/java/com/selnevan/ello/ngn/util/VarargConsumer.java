/*
 * Callback that takes one item plus any number of Object arrays as extra arguments.
 */
package com.selnevan.ello.ngn.util;

public interface VarargConsumer<T> {
    void accept(T item, Object[]... params);
}
