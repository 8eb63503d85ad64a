package com.pelvorio.comm.session;

import com.pelvorio.comm.sync.DownloadTask;
import com.pelvorio.comm.sync.DownloadingFile;

public class FileReceiver extends DownloadingFile {

	/**
	 * Hands the download task to DownloadingFile and adds no behaviour of its own.
	 */
	public FileReceiver(DownloadTask task) {
		super(task);

	}

	private long lTime;

}
