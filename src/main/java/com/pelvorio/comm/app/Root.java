/*
 * Runs shell commands and returns their exit codes, going through su when an executable su binary
 * is found. run_in starts a shell program, writes the command and an exit line to its stdin, reads
 * stdout on a worker thread and stderr on the calling thread, then waits for the exit code. shell
 * uses it when output is wanted, and sudo always does. createFolder builds mkdir, and on older
 * APIs chmod, with a single-quoted path and runs them through sudo.
 */
package com.pelvorio.comm.app;

import android.annotation.SuppressLint;
import android.os.Build;

import com.pelvorio.comm.sync.AsyncResult;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Param;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Root {
	/**
	 * With output, cmd is sent to sh's stdin via run_in; without it, cmd is executed directly and
	 * both streams are discarded on background threads so the child cannot block on a full pipe.
	 * Any exception gives -1.
	 */
	public static int shell(String cmd, Param<String> error, Param<String> output) {
		try {
			Runtime runtime = Runtime.getRuntime();
			if (output != null) {
				return run_in("sh", cmd, error, output);
			} else {
				Process process = runtime.exec(cmd);
				drain(process.getInputStream());
				drain(process.getErrorStream());
				process.waitFor();
				return process.exitValue();
			}
		} catch (Exception e) {
		}
		return -1;
	}
	/**
	 * Reads and discards input until end of stream on a new thread; a read error just ends the
	 * thread.
	 */
	private static void drain(final InputStream in) {
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					while (in.read(buffer) != -1) {
					}
				} catch (IOException e) {
				}
			}
		}).start();
	}
	/** Bytes are kept whole until the end, so characters split across reads decode intact. */
	private static void readAll(InputStream in, ByteArrayOutputStream out) throws IOException {
		while (true) {
			byte[] buffer = new byte[1024];
			int len = in.read(buffer);
			// read returns -1 at end of stream, which ends the loop.
			if (len <= 0) {
				break;
			}
			out.write(buffer, 0, len);
		}
	}
	@SuppressLint("SdCardPath")
    public static boolean is_rooted(Param<String> path) {
		Api.getSdkVersion();

		File f = new File("/system/bin/su");

		if (f.exists() && f.canExecute()) {
			if (path != null)
				path.set(f.getAbsolutePath());
			return true;
		}

		f = new File("/system/xbin/su");

		if (f.exists() && f.canExecute()) {
			Param<Integer> release_number = new Param<>();
			Param<Integer> min_version = new Param<>();
			if (path != null)
				path.set(f.getAbsolutePath());
			return true;
		}
		return false;
	}
	public static int sudo(String cmd, Param<String> output) {
		return sudo(cmd, null, output);
	}
	/**
	 * Returns -1 without running anything when no su binary is found.
	 */
	public static int sudo(String cmd, Param<String> error, Param<String> output) {
		Param<String> su_path = new Param<>();
		if (is_rooted(su_path)) {
			return run_in(su_path.get(), cmd, error, output);
		}
		Logger.app_log("Not root yet!");
		return -1;
	}
	/**
	 * path is the program to start, such as sh or su; cmd goes to its stdin, not its arguments.
	 */
	private static int run_in(String path, String cmd, Param<String> error, Param<String> output) {
		try {
			Process process = Runtime.getRuntime().exec(path);
			// Process.isAlive exists from API 26; there, a shell that has already exited with a
			// non-zero code gives "permission denied" and result 1 before any I/O.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (!process.isAlive() && process.exitValue() != 0) {
					if (output != null)
						output.set("permission denied");
					return 0x1;
				}
			}
			final InputStream is = process.getInputStream();
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			final InputStream errorStream = process.getErrorStream();
			final AsyncResult<String> stdoutText = new AsyncResult<>();
			// Stdout is read on its own thread while this thread reads stderr, so neither pipe can
			// fill and stall the shell.
			new Thread(new Runnable() {
				public void run() {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						readAll(is, out);
					} catch (IOException e) {

						e.printStackTrace();
					}
					stdoutText.set(out.toString());
				}
			}).start();
			if (cmd.length() > 0) {
				// A missing newline is added, and exit $? makes the shell exit with the command's
				// status: a command failing with 1 gives result 1.
				os.writeBytes(cmd.endsWith("\n") ? cmd : cmd + "\n");
				os.writeBytes("exit $?\n");
				os.flush();
			}
			// Closing stdin ends the shell's input, so it also exits when cmd is empty.
			os.close();
			// Stderr is drained before waiting so the shell cannot stall on a full pipe; it is
			// reported only after a non-zero exit.
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			readAll(errorStream, sb);
			int result = process.waitFor();
			if (result != 0) {
				String line = sb.toString();
				Logger.app_log("%s", line);
				if (error != null)
					error.set(line);
			}
			if (output != null)
				output.set(stdoutText.get(1000));
			is.close();
			process.destroy();
			return result;
		} catch (Exception e) {
			// Any exception is shown as a short toast and gives -1.
			BaseActivity.showToastShort(e.toString());
			return -1;
		}
	}

	/**
	 * An existing path returns true at once; otherwise the folder is made through sudo, and the
	 * result is true only if each command returns 0 and the folder then exists.
	 */
	public static boolean createFolder(final String path, int perm) {
		File folder = new File(path);
		if (folder.exists())
			return true;
		// quote the path for the shell so spaces and special characters stay part of it
		String quoted = "'" + path.replace("'", "'\\''") + "'";
		Param<String> error = new Param<>("");
		// Above API 19 one mkdir -m sets the mode; perm is printed in decimal after a 0, so 755
		// gives "mkdir -m 0755 '/data/x'". At 19 and below, mkdir and chmod run as two sudo calls.
		if (Api.getAPIVersion() > 19) {
			if (sudo(String.format("mkdir -m 0%d %s", perm, quoted), error) != 0) {
				return false;
			}
		} else {
			if (sudo(String.format("mkdir %s", quoted), error) != 0) {
				return false;
			}
			if (sudo(String.format("chmod %d %s", perm, quoted), error) != 0) {
				return false;
			}
		}
		if (!folder.exists()) {
			return false;
		}
		return true;
	}


}
