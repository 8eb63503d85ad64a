/*
 * Fetches a DownloadTask's data over HTTP with the stored cookie and streams it in chunks of up to
 * 10 KiB into the task's onTaskProgress. Other task types and uploads report false, and cancelTask
 * does nothing.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Param;

import java.io.IOException;
import java.io.InputStream;

public class HttpTaskRunner implements ITaskRunner {
	String cookie;

	public HttpTaskRunner(String cookie) {
		this.cookie = cookie;
	}

	@Override
	public boolean runTask(ICommandTask task) {
		if (task instanceof DownloadTask) {
			DownloadTask download = (DownloadTask) task;
			Param<String> ctype = new Param<String>("");
			InputStream inputStream = HttpHelper.http_download(
					task.getRunCommand(this), cookie, ctype);
			if (inputStream == null) {
				return false;
			}
			// A response whose content type contains "text/" is refused and closed without passing
			// any data on.
			if (ctype.get().contains("text/")) {
				closeQuietly(inputStream);
				return false;
			}
			try {
				long read_size = 0;
				byte[] buf = new byte[10 * 1024];
				while (read_size < download.size) {
					int r = inputStream.read(buf);
					if (r <= 0) {
						break;
					}
					read_size += r;
					if (!download
							.onTaskProgress(this, Api.truncate(buf, r))) {
						return false;
					}
				}
				// Reads are not capped at the remaining size, so a longer stream also fails: with
				// size 5 and one read of 10 bytes, read_size is 10.
				if (read_size != download.size) {
					return false;
				} else {
					return true;
				}
			} catch (IOException e) {
				return false;
			} finally {
				closeQuietly(inputStream);
			}

		}
		return false;
	}

	@Override
	public void cancelTask() {

	}

	@Override
	public boolean uploadData(UploadTask upload, byte[] data, boolean confirm) {
		return false;
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

}
