package com.pelvorio.comm.service;

import android.content.Context;
import android.os.Handler;

import com.pelvorio.comm.utils.Api;

import java.util.concurrent.Callable;

public class MainThread {

	private MainThread() {
	}

	/**
	 * Runs the callable on the main looper and blocks the calling thread until the result arrives.
	 * On the main thread it calls the callable directly and returns null if it throws.
	 */
	public static <T> T run(final Context ctx, final Callable<T> ca) {
		final FutureResult<T> result = new FutureResult<T>();
		if (Api.isMainThread()) {
			try {
				return ca.call();
			} catch (Exception e) {
				e.printStackTrace();
				// Waiting on the main looper from the main thread would never return
				return null;
			}
		}
		// The posted work sets the result in both the success and the exception path, so the get
		// below always gets released.
		new Handler(ctx.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					result.set(ca.call());
				} catch (Exception e) {
					Log.e(e);
					result.set(null);
				}
			}
		});
		try {
			return result.get();
		} catch (InterruptedException e) {
			Log.e(e);
		}
		// Reached only when the waiting thread is interrupted before the posted work finishes.
		return null;
	}

	public static void run(final Context ctx, final Runnable ca,
			boolean force_post) {
		// With force_post true, the runnable is queued even on the main thread, so it runs after
		// the current message instead of inline.
		if (!force_post && Api.isMainThread())
			ca.run();
		else {
			new Handler(ctx.getMainLooper()).post(new Runnable() {
				public void run() {
					ca.run();
				}
			});
		}
	}

	public static void run(final Context ctx, final Runnable ca) {
		run(ctx, ca, false);
	}

	public static void runDelay(final Context ctx, final Runnable ca,
			int delayMillis) {
		// Always queued on the main looper, even from the main thread; it runs no sooner than
		// delayMillis from now.
		new Handler(ctx.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				ca.run();
			}
		}, delayMillis);
	}

}
