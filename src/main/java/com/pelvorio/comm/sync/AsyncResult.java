package com.pelvorio.comm.sync;

/**
 * One-shot holder. has_result lets get() return at once when set() came first, instead of waiting
 * for a notify that already happened.
 */
public class AsyncResult<V>
{
	private V value = null;
	private boolean has_result = false;
	Object sync = new Object();

	/***
	 * when setting value, should be very quickly
	 * @param result
	 */
	public void set(V result)
	{
		synchronized (sync) {
			value = result;
			has_result = true;
			// wake up threads waiting in get()
			sync.notifyAll();
		}
	}

	/***
	 * waiting the result or timeout
	 * @param timeout in milisecond
	 * @return default(V) if timeout or other V
	 */
	public V get(int timeout)
	{
		synchronized (sync) {
			if (has_result)
				return value;
			try {
				// A timeout of 0 or less waits without limit.
				if (timeout > 0)
					sync.wait(timeout);
				else
					sync.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return value;
		}
	}
}
