package com.pelvorio.comm.utils;

/**
 * Predicate used to pick matching items from a collection.
 */
public interface ISelector<I> {
    /**
     *
     * @param item item in collection
     * @return true 表示此项匹配
     */
    boolean isMatch(I item);
}
