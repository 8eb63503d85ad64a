/*
 * Passes one result from a producer thread to a waiting thread. waitResult blocks on wait_obj
 * until setResult stores a value and notifies, or until the timeout passes, and then returns
 * whatever result holds. startWait runs that wait on a new thread and hands the value to a
 * listener, optionally through MainThread.run with a Context.
 */
package com.pelvorio.comm.utils;

import android.content.Context;

import com.pelvorio.comm.service.MainThread;

public class Waiter<T> {
    private T result = null;
    Object wait_obj = new Object();

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        synchronized (wait_obj) {
            this.result = result;
            wait_obj.notify();
        }
    }


    //异步等待结果
    IWaitListener listener;

    public void startWait(final int ms, IWaitListener listener) {
        this.listener = listener;
        new Thread(new Runnable() {

            @Override
            public void run() {
                T result = waitResult(ms);
                Waiter.this.listener.onResult(result);
            }
        }).start();
    }

    public void startWait(final int ms, final IWaitListener listener, final Context context) {
        this.listener = listener;
        new Thread(new Runnable() {

            @Override
            public void run() {
                final T result = waitResult(ms);
                MainThread.run(context, new Runnable() {
                    @Override
                    public void run() {
                        Waiter.this.listener.onResult(result);
                    }
                });
            }
        }).start();
    }

    public T waitResult(int timeout_ms) {
        synchronized (wait_obj) {

            try {
                // A timeout of 0 or less waits with no limit. On timeout, whatever result is held,
                // possibly null, is returned.
                if (timeout_ms > 0) wait_obj.wait(timeout_ms);
                else wait_obj.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return this.result;
    }

    public Object waitResult(int timeout_ms, Runnable runnable) {
        synchronized (wait_obj) {
            // Holding wait_obj while starting runnable means a setResult it calls cannot take the
            // lock until waitResult begins waiting, so the notify is not lost.
            this.result = null;
            new Thread(runnable).start();
            return waitResult(timeout_ms);
        }
    }

    public interface IWaitListener<T> {
        public void onResult(T result);
    }
}
