/*
 * Counts down with callbacks delivered through an Android Handler created in the constructor, so
 * onStick and Bomb are posted to the looper of the thread that constructed the timer. A background
 * thread waits step seconds per round, and Fire can end the wait early.
 */
package com.pelvorio.comm.utils;

import android.os.Handler;

public abstract class UITimer {
    boolean bCanceled = false;
    boolean bFired = false;

    Object wait_obj = new Object();

    public UITimer() {
        super();
        mUI = new Handler();
    }

    public void Cancel() {
        bCanceled = true;
    }

    public void Fire() {
        bFired = true;
        synchronized (wait_obj) {
            wait_obj.notify();
        }
    }

    Handler mUI = null;

    public void start(final int sec, final int step) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait_sec drops by step each round, e.g. sec 10 and step 3 tick at 10, 7, 4 and
                // 1, then post Bomb.
                int wait_sec = sec;
                while (wait_sec > 0) {
                    final int wait_sec_f = wait_sec;
                    mUI.post(new Runnable() {
                        @Override
                        public void run() {
                            onStick(wait_sec_f);
                        }
                    });

                    synchronized (wait_obj) {
                        try {
                            wait_obj.wait(step * 1000);
                            if (bFired) break;
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    // Cancel is noticed only after a full wait finishes and suppresses Bomb. Fire
                    // instead skips the remaining rounds and posts Bomb at once.
                    if (bCanceled) return;

                    wait_sec -= step;
                }


                mUI.post(new Runnable() {
                    @Override
                    public void run() {
                        Bomb();
                    }
                });
            }
        }).start();
    }

    public abstract boolean onStick(int remain_step);

    protected abstract void Bomb();
}
