/*
 * Counts the bytes received for one task and logs the percent done and the average speed at most
 * about once per second.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.Logger;

import java.util.Date;

public class TaskListener implements ProgressTask.ITaskListener{

	private long dtStart = (new Date()).getTime();

	long lProgress = 0;
	long lTaskSize = 0;
	long dtLastNotified = (new Date()).getTime();
	public TaskListener(long size){
		lTaskSize =size;
	}
	
	@Override
	public void onTaskProgress(IProgressTask task, byte[] buf) {
		lProgress += buf.length;
		long dtNow = (new Date()).getTime();
		if (dtNow - dtLastNotified > 1000) {
			dtLastNotified = dtNow;
			// The percent is bytes over task size, so 5000 of 20000 gives 25.0%. getSpeed gives
			// bytes per second since construction, which is divided by 1000 for kBytes/s.
			Logger.app_log("%s",String.format("%s %.1f%% (%.1f kBytes/s)", task.getTaskName(), lProgress * 100.0
					/ lTaskSize, getSpeed() / 1000));

		}

	}
	public long getProgress(){
		return lProgress;
	}
	public double getSpeed() {
		long dtNow = (new Date()).getTime();
		return lProgress * 1000.0 / (dtNow - dtStart);
	}
}
