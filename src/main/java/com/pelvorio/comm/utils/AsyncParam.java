/*
 * Value holder that lets one thread block until another stores a value. set updates the value and
 * wakes one waiter under the shared lock. waitResult waits, bounded when timeout is positive, then
 * returns the current value, or null if interrupted.
 */
package com.pelvorio.comm.utils;

public class AsyncParam <V> extends Param<V>{
    Object waitor = new Object();
    public AsyncParam(V v){
        super(v);
    }

    public void set(V v){
        synchronized (waitor) {
            super.set(v);
            waitor.notify();
        }
    }

    public V waitResult(int timeout){
        try {
            synchronized (waitor) {
                if (timeout > 0)
                    waitor.wait(timeout);
                else
                    waitor.wait();
            }
            return get();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return null;
    }
}
