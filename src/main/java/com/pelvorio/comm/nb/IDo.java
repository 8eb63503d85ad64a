package com.pelvorio.comm.nb;

/**
 * Action run on each item of a walk; param is passed through unchanged.
 */
public interface IDo<T> {
	void doWhat(T item, Object param);
}
