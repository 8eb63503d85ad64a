package com.pelvorio.comm.nb;

/**
 * Replaces a node's column value while it is turned into a map.
 */
public interface IRender<T> {
	Object render(T node, String key, Object value);
}
