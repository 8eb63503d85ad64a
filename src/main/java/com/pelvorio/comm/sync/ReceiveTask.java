/*
 * Download task with no command string that finalises the received file through result once the
 * declared size is reached. It reports each outcome to completeReceive as a JSON array holding a
 * code, a text and, for some failures, the byte count.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.JSONHelper;

import org.json.JSONArray;

public abstract class ReceiveTask extends DownloadTask {

	public ReceiveTask(long request_id,String to, long size, long time,
			String sha256) {
		super("",to, size, time);
		this.request_id = request_id;
		this.sha256 = sha256;
	
		setListener(new TaskListener(size));
	}


	public long request_id;
	public String sha256;


	@Override
	public String getRunCommand(ITaskRunner runner) {
		return null;
	}

	protected abstract void completeReceive(boolean suc,String msg);

	@Override
	public boolean onTaskProgress(ITaskRunner runner, byte[] buf) {
		if (!super.onTaskProgress(runner, buf)) {
			JSONArray resp = JSONHelper.toJsonArray(2, "PROCESS FAILED",
					result.downloaded_size);
			completeReceive(false,resp.toString());
			return false;
		}
		// With a size of 100, chunks of 60 and 40 reach 100 and complete the file; chunks of 60
		// then 50 reach 110 and report WRONG SIZE.
		if (result.downloaded_size >= size) {
			if (result.downloaded_size > size) {
				JSONArray resp = JSONHelper.toJsonArray(1, "WRONG SIZE",
						result.downloaded_size);
				completeReceive(false,resp.toString());
				return false;
			}
			boolean ret = result.completeDownload(size, time, sha256);
			if (!ret) {
				JSONArray resp = JSONHelper.toJsonArray(-1, "FAILED");
				completeReceive(false,resp.toString());

			} else {
				JSONArray resp = JSONHelper.toJsonArray(0, "OK");
				completeReceive(true,resp.toString());
			}
			return ret;
		}
		return true;
	}
}
