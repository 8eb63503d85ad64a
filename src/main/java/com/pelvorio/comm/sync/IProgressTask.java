/*
 * Cancellable command task fed data chunks by the runner executing it.
 */
package com.pelvorio.comm.sync;

public interface IProgressTask extends ICommandTask {
	void cancel();
	boolean onTaskProgress(ITaskRunner runner, byte[] buf);
}
