/*
 * Writes a download into "<to>.downloading" chunk by chunk, then verifies it and swaps it into
 * place at task.to. The constructor removes any stale partial file, and appendData lazily opens
 * the output stream and writes each chunk. completeDownload closes the stream, checks size and
 * SHA-256, sets the modified time and open permissions, then replaces the target, keeping
 * "<to>.old" as a fallback during the swap. getData reads the file at task.from instead.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadingFile extends DownloadingContainer {

	public DownloadingFile(DownloadTask task) {
		super(task);
		// If no chunk ever arrives, completeDownload would otherwise find a leftover file and
		// treat it as this download's content.
		File file = new File(getDownloadingFile());
		if (file.exists()) {
			file.delete();
		}
	}

	String getDownloadingFile() {
		return String.format("%s.downloading", task.to);
	}

	private FileOutputStream fOut = null;

	@Override
	public boolean appendData(byte[] buf) {
		super.appendData(buf);

		// The stream opens on the first chunk. After a write error it is closed and cleared, so
		// the next call reopens the file and truncates what was already written.
		if (fOut == null) {
			try {
				fOut = new FileOutputStream(getDownloadingFile());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}
		try {
			fOut.write(buf);
			return true;
		} catch (IOException e) {
			try {
				fOut.close();
			} catch (IOException ignored) {
			}
			fOut = null;
			return false;
		}
	}

	@Override
	public boolean completeDownload(long size, long modified, String sha256) {
		try {
			// write the buffer to file.
			if (fOut != null) {
				fOut.close();
				fOut = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.app_log("Download failed %s because close writing failed",
					task.to);
			return false;
		}

		File file = new File(getDownloadingFile());
		// A zero-byte download never calls appendData, so the empty file is created here to have
		// something to verify and rename.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.app_log(
						"Download failed %s because create file failed!",
						task.to);
				return false;
			}
		}
		// The inherited downloaded_size and the size passed in must both equal task.size; for
		// example, 4096 against a task size of 8192 fails here.
		if (downloaded_size != task.size || size != task.size) {
			Logger.app_log("Download failed %s because task not complete %d,%d,%d",
					task.to, downloaded_size, task.size, size);
			return false;
		}

		if (!Api.isNullOrEmpty(sha256)) {
			String downfile_sha256 = Api.getFileSHA256(getDownloadingFile());
			if (!sha256.equals(downfile_sha256)) {
				Logger.app_log("Download failed %s because data not matched %d,%s,%s",
						task.to, size, sha256, downfile_sha256);
				return false;
			}
		}

		if (modified != 0 && !file.setLastModified(modified)) {
			Logger.app_log("Download failed %s because set modified time failed!",
					task.to);
			return false;
		}

		if (!(file.setReadable(true, false) && file.setWritable(true, false)
				&& file.setExecutable(true, false))) {
			Logger.app_log("Download failed %s because set mode failed!",
					task.to);
			return false;
		}

		File file_to = new File(task.to);
		File file_old = new File(String.format("%s.old", task.to));

		if (file_to.isFile()) {
			if (file_old.isFile()) {
				if (!file_old.delete()) {
					Logger.app_log("Download failed %s because delete old file failed!",
							task.to);
					return false;
				}
			}
			if (!file_to.renameTo(file_old)) {
				Logger.app_log("Download failed %s because rename to old failed!",
						task.to);
				return false;
			}
		}

		// If the final rename fails, the previous target is moved back from .old. On success .old
		// is removed, and failing to remove it does not fail the download.
		if (!file.renameTo(new File(task.to))) {
			if (file_old.isFile()) {
				file_old.renameTo(new File(task.to));
			}
			Logger.app_log("Download failed %s because rename file failed!",
					task.to);
			return false;
		} else {
			if (file_old.isFile()) {
				if (!file_old.delete()) {
					Logger.app_log("delete old file failed!",
							task.to);
				}
			}
			return true;
		}

	}

	public String getFileName() {
		return task.from;
	}

	@Override
	public byte[] getData() {
		return Api.readFile(new File(getFileName()));
	}

}
