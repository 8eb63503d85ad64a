/*
 * Resettable one-shot timer: each hit moves the deadline, and a worker thread waits on wait_obj
 * until the deadline passes, then calls the subclass's Bomb unless it was cancelled.
 */
package com.pelvorio.comm.utils;

import java.util.Date;

public abstract class HitTimer {

	boolean bCanceled = false;
	protected boolean isCancelled(){ return bCanceled;};
	/**
	 * The notify wakes a waiting worker, which then sees the flag and ends without calling Bomb.
	 */
	public final void cancel(){
		bCanceled = true;
		synchronized(wait_obj){
			wait_obj.notify();
		}
		onCanceled();
	};
	protected void onCanceled(){};
	long fireDate;
	Thread thread = null;

	Object locker = new Object();
	Runnable run = new Runnable() {
		
		@Override
		public void run() {
			long millsecond;
			while(true){
				synchronized (locker) {
					// fireDate 0 means fire immediately; fire() sets it. The worker clears thread
					// under the lock as it leaves, so a hit after that starts a new worker.
					if(fireDate == 0) {
						thread = null;
						break;
					}
					millsecond = fireDate-new Date().getTime();
					if(millsecond<=0) {
						thread = null;
						break;
					}
				}
				try {
					new Date().getTime();
					synchronized (wait_obj) {
						wait_obj.wait((int) millsecond);
					}
				} catch (InterruptedException e) {
					return;
				}

				synchronized (locker) {
					if(fireDate == 0)
						millsecond = new Date().getTime();
					else if(isCancelled()) {
						thread = null;
						break;
					}
				}
			}
			if(!isCancelled())
				Bomb();
		}
	};
	Object wait_obj = new Object();
	/**
	 * With no worker, Bomb runs on the caller's thread; otherwise fireDate is zeroed and the
	 * worker is woken to call it.
	 */
	void fire(){
		if(thread==null){
			Logger.app_log("bomb");
			Bomb();
		}
		else {
			synchronized(wait_obj){
				Logger.app_log("start notify %d, %d", fireDate, new Date().getTime());
				fireDate = 0;
				wait_obj.notify();
			}
		}
	}
	/**
	 * hit(500), then hit(500) 300 ms later, fires about 800 ms after the first call; a delay of 0
	 * or less with no worker calls Bomb here.
	 */
	public void hit(int millsecond){
		synchronized (locker) {
			fireDate = new Date().getTime() + millsecond;
			if(thread==null){
				if(millsecond>0) {
					thread = new Thread(run);
					thread.start();
				}
				else
					Bomb();
			} else {
				synchronized (wait_obj) {
					wait_obj.notify();
				}
			}
		}
	}
	protected abstract void Bomb();
}
