/*
 * Base for download targets: counts appended bytes and derives status and speed from that count,
 * the task's declared size and the creation time. Subclasses store the data and decide whether the
 * download is complete.
 */
package com.pelvorio.comm.sync;

import java.util.Date;

public abstract class DownloadingContainer {
	public long downloaded_size = 0;
	abstract public boolean completeDownload(long size,long file_time,String sha256);
	abstract public byte[] getData();
	DownloadTask task;
	private long dtStart;
	public DownloadingContainer(DownloadTask task)
	{
		this.task = task;
		dtStart = new Date().getTime();
	}
	public boolean appendData(byte[] rawBuf){
		// Subclasses call this after storing a chunk.
		downloaded_size += rawBuf.length;
		return true;
	}
	
	public String getStatus()
	{
		return String.format("%d/%d, %.1f%%, speed:%.2f", downloaded_size,task.size, downloaded_size*100.0f/task.size,getSpeed());
	}
	
	public long getProgress() {
		return downloaded_size;
	}
	
	public double getSpeed(){
		long dtNow = new  Date().getTime();
		// Bytes per second since the container was made, e.g. 3000 bytes after 1500 ms gives
		// 2000.0.
		return (double)downloaded_size*1000/(dtNow-dtStart);
	}
}
