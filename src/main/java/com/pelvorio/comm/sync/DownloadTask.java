/*
 * A ProgressTask that collects a file's bytes in chunks into a container, then checks the server's
 * JSON reply against what arrived. The container is made on the first chunk: a memory buffer when
 * to is empty, a file otherwise. onResult expects [code, info], and for code 0 it passes size,
 * time and sha256 to the container's completeDownload. A zero-size task completes without running.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownloadTask extends ProgressTask {
	public String to;        // device path or null to get file
	public String from;
	public long time;
	public DownloadingContainer result; //downloaded result

	public DownloadTask(String from,String to,long size,long time) {
		super(to,size);
		this.from = from;
		this.to = to;
		this.time = time;
	}

	/**
	 * Kept in result so later chunks, progress and completion all use the same container.
	 */
	public DownloadingContainer createContainer()
	{
		//to=null means download to buffer, otherwise infile
		if(Api.isNullOrEmpty(to)){
			result = new DownloadingBuffer(this);
		}else{
			result = new DownloadingFile(this);
		}
		return result;
	}
	
	@Override
	public String getTaskName() {
		return Api.ifNullOrEmpty(from,to);
	}
	@Override
	public boolean onTaskProgress(ITaskRunner r, byte[] buf) {
		super.onTaskProgress(r, buf);
		// Checked after the base handler and before storing, so a cancelled task keeps no further
		// data; a false from appendData, such as an overflow, also stops the task.
		if(isCancelled())
			return false;
		if(result == null)
			createContainer();
		return result.appendData(buf);
	}
	
	public long getProgress() {
		if(result == null) return 0;
		return result.getProgress();
	}

	public double getProgressPercent(){
		if (result == null) return 0;
		// Percent of the declared size, e.g. 256 of 1024 bytes gives 25.0.
		return result.getProgress() * 100.0 / size;
	}

	@Override
	public boolean run(ITaskRunner r)
	{
		// special case for requiring self (of empty file)
		if(size == 0){
			// Completes the container directly with size 0 and no hash, so no chunk is ever
			// requested.
			createContainer().completeDownload(0, time,null);
			return true;
		}
		return super.run(r);
	}
	
	@Override
	public boolean onResult(String response) {
		try {
			super.onResult(response);
			if (Api.isNullOrEmpty(response)) {
				Logger.app_log("result is: %s", response);
				return false;
			}
			// e.g. [0,{"size":1024,"time":1.5,"sha256":...}] gives a time of 1500 ms. A non-zero
			// code logs the second element, and a missing time throws and returns false.
			JSONArray av = new JSONArray(response);
			int iCode = av.optInt(0);
			if (iCode != 0) {
				Logger.app_log("%s", av.optString(1));
				return false;
			} else {
				JSONObject obj = av.getJSONObject(1);
				long file_size = obj.optLong("size");
				long file_time = (long)(obj.getDouble("time")*1000); // seconds
				String file_sha256 = obj.optString("sha256");
				return result.completeDownload(file_size, file_time,file_sha256);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
