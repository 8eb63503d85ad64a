/*
 * Executes command tasks, can be told to cancel, and sends upload data.
 */
package com.pelvorio.comm.sync;

public interface ITaskRunner {
	boolean runTask(ICommandTask task);
	void cancelTask();
	boolean uploadData(UploadTask upload, byte[] buf, boolean cancel);
}
