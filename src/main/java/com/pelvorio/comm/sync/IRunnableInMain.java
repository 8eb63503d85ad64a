/*
 * No-argument computation returning T, kept separate from IRunnable.
 */
package com.pelvorio.comm.sync;

public interface IRunnableInMain<T> {
	T run();
}
