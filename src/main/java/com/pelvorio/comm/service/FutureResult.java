package com.pelvorio.comm.service;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Holds one result for a waiting thread. The first call to set opens the latch and releases every
 * blocked get. Later calls only overwrite the value.
 */
public class FutureResult<T> implements Future<T> {

	private volatile T mResult;

	private final CountDownLatch mLatch = new CountDownLatch(1);

	public void set(T result) {
		mResult = result;
		mLatch.countDown();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		// Only a non-null result counts as done, so after set(null) this stays false even though
		// get returns at once.
		return mResult != null;
	}

	@Override
	public T get() throws InterruptedException {
		mLatch.await();
		return mResult;
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException {
		// The timed-out flag from await is ignored, so after a timeout this returns the current
		// value, which is null if set was never called.
		mLatch.await(timeout, unit);
		return mResult;
	}

}
