/*
 * Holds a download in a byte array sized to the task's declared size, copies each chunk at the
 * current offset, rejects any chunk that would run past the end, and on completion compares the
 * byte count, the server's size and the SHA-256.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;

public class DownloadingBuffer extends DownloadingContainer {
	byte[] buf;

	public DownloadingBuffer(DownloadTask task) {
		super(task);
		buf = new byte[(int) task.size];
	}

	@Override
	public boolean appendData(byte[] rawBuf) {
		// Example: size 100, 90 downloaded, chunk of 20 gives 110 > 100, so it is rejected and
		// nothing is copied or counted.
		if(downloaded_size + rawBuf.length>buf.length)
		{
			Logger.app_log("Download overflow %s : %d,%d,%d>%d", task.from, downloaded_size,rawBuf.length,
					downloaded_size+rawBuf.length,buf.length);
			return false;
		}
		for (int i = 0; i < rawBuf.length; i++) {
			buf[(int) (downloaded_size + i)] = rawBuf[i];
		}
		
		// The base call advances downloaded_size only after the copy, because the copy uses the
		// old offset.
		super.appendData(rawBuf);
		return true;
	}

	@Override
	public byte[] getData() {
		return buf;
	}

	@Override
	public boolean completeDownload(long file_size,long file_time, String sha256) {
		if(downloaded_size == task.size && file_size == task.size){
			String real_hash = Api.getSHA256(getData());
			// A missing or empty hash skips the comparison.
			if(Api.isNullOrEmpty(sha256) || sha256.equals(real_hash))
			{
				return true;
			}
			Logger.app_log("Download failed %s because data not matched %d,%s,%s", task.from,downloaded_size,sha256,real_hash);
		}else{
			Logger.app_log("Download failed %s because task not complete %d,%d,%d", task.from,downloaded_size,task.size,file_size);
		}
		return false;
	}

}
