/*
 * Runs work off the calling thread and hands back the result, either by blocking the caller or by
 * callback. waitResult wraps an IRunnable in an AsyncRunner that runs on a new thread, or through
 * MainThread when given a context, and wakes the waiting caller through a shared monitor and done
 * flag. async runs an IProgressRunnable on a new thread and delivers its return to an
 * IReturnInMain. When a context is given, that delivery is posted through a Handler and a progress
 * dialog is dismissed first.
 */
package com.pelvorio.comm.sync;

import android.content.Context;
import android.os.Handler;

import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.utils.IProgress;
import com.pelvorio.comm.utils.IProgressRunnable;

public class Async {
	/***
	 * wait until result come back, this should be used in work thread
	 */
	public static <T> T waitResult(final IRunnable<T> runner){
		AsyncRunner<T> action = new AsyncRunner<T>() {
			@Override
			protected T run() {
				return runner.run();
			}
		};
		// A null context means the runner gets its own new thread while this thread blocks.
		return action.waitResult(null);
	}
	
	public static abstract class AsyncRunner<T>
	{
		final Object wait_obj = new Object();
        T result = null;
        private boolean done = false;
        protected abstract T run();
        
        private void fireResult(T result)
        {
            this.result = result;
            synchronized (wait_obj) {
                done = true;
                wait_obj.notify();
            }
        }
        
        private T waitNotify()
        {
            try {
                synchronized (wait_obj) {
                	// The done flag makes a result fired before the wait starts still count, and
                	// it guards against spurious wakeups.
                	while (!done) {
                		wait_obj.wait();
                	}
                }
                return result;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        
        public final T waitResult(Context context)
        {
        	Runnable r = new Runnable() {
				
				@Override
				public void run() {
	            	AsyncRunner.this.fireResult(AsyncRunner.this.run());					
				}
			};
        	
        	if (context!=null){
        		MainThread.run(context, r);
        	}else{
        		new Thread(r).start();
        	}
        	waitNotify();
            return result;
        }
	}

	public static <T> void async(final IProgressRunnable<T> runner,final IReturnInMain<T> waiter,Context context)
	{
		// new Handler() binds to the calling thread's looper, so with a context the call must come
		// from a looper thread, normally the main one.
		final Handler hdMain = context==null?null:new Handler();
		final IProgress progress = context==null?null:new UIProgressHandler(context, "",runner.getName());
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				final T ret = runner.run(progress);
				if(hdMain!=null)
				{
					hdMain.post(new Runnable() {
						
						@Override
						public void run() {
							if(progress!=null)
								progress.dismiss();
							if(waiter!=null)
								waiter.onReturn(ret);
						}
					});
				}else{
					if(waiter!=null)
						waiter.onReturn(ret);
				}
			}
		}).start();
	}
	
}
