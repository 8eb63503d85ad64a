/*
 * Generic callback mapping a section index and a T item to R.
 */
package com.pelvorio.comm.utils;

public interface IPicker<T,R> {
    R pick(int section, T item);
}
