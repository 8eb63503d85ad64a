/*
 * Base task that holds a name and an expected size, forwards each received chunk to an optional
 * listener, and delegates execution to a runner. Subclasses supply getRunCommand.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.Logger;

public abstract class ProgressTask implements IProgressTask {
	public String name;
	public long size;
	private ITaskListener listener;


	public ProgressTask(String name, long size) {
		this.name = name;
		this.size = size;
	}

	public static interface ITaskListener {

		void onTaskProgress(IProgressTask task, byte[] buf);

	}

	public void setListener(ITaskListener listener) {
		this.listener = listener;
	}

	@Override
	public String getTaskName() {
		return name;
	}
	/**
	 * cancel only records the request; nothing in this class reads the flag, and callers check it
	 * through isCancelled.
	 */
	private boolean user_cancelled=false;
	public void cancel() {
		user_cancelled =true;
		Logger.app_log("task cancelled %s", getTaskName());
	}
	public boolean isCancelled(){
		return user_cancelled;
	}
	@Override
	public boolean onTaskProgress(ITaskRunner runner, byte[] buf) {
		if (listener != null) {
			listener.onTaskProgress(this, buf);
		}
		// Always returns true, so on its own it never stops a runner; ReceiveTask overrides it to
		// return false on errors.
		return true;
	}

	public boolean run(ITaskRunner runner) {
		boolean rc = runner.runTask(this);
		if (!rc) {
			Logger.app_log("task failed %s", getTaskName());
		}
		return rc;
	}
	
	@Override
	public boolean onResult(String result) {
		return true;
	}

}
