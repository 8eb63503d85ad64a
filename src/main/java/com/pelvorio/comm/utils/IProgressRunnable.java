/*
 * Named task that receives an IProgress and returns a T result.
 */
package com.pelvorio.comm.utils;

public interface IProgressRunnable<T> {
	String getName();
	T run(IProgress progress);
}
