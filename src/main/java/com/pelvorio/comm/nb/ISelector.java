package com.pelvorio.comm.nb;

/**
 * Picks items in a walk; index is the item's place in its own list.
 */
public interface ISelector<T> {
	boolean check(int index, T item);
}
