/*
 * Names a task, builds its runner command, and handles its result.
 */
package com.pelvorio.comm.sync;

public interface ICommandTask {
	String getTaskName();
	String getRunCommand(ITaskRunner runner);
	boolean onResult(String result);
}
