/*
 * Counts down on its own thread. start sets remain_step_count, and the thread repeatedly calls
 * onStick with the remaining count, waits one step, and decrements. Bomb is called when the count
 * reaches zero or fire is called. cancel ends the countdown without Bomb and calls onCanceled,
 * while fire cuts the current wait short so Bomb runs at once. wait_obj is the monitor that the
 * thread waits on and that cancel and fire notify.
 */
package com.pelvorio.comm.utils;

public abstract class Timer {
    boolean bCanceled = false;
    boolean bFired = false;
    boolean waiting = false;

    protected boolean isCancelled() {
        return bCanceled;
    }

    Object wait_obj = new Object();


    private int remain_step_count = 0;

    public final void cancel() {
        bCanceled = true;
        synchronized (wait_obj) {
            wait_obj.notify();
        }
        onCanceled();
    }

    public final void fire() {
        if (bCanceled) return;
        bFired = true;
        synchronized (wait_obj) {
            wait_obj.notify();
        }
        remain_step_count = 0;
    }

    public int getRemainStepCount() {
        return remain_step_count;
    }


    public static Timer start(final ITimerDelegate delegate) {
        return new Timer() {
            @Override
            protected void Bomb() {
                delegate.Bomb();
            }
        };
    }

    /**
     * time_out is in milliseconds and becomes one step of time_out/1000 seconds, e.g. 2500 gives a
     * single 2.5 s step.
     */
    public final void start(int time_out) {
        this.start(1, time_out / 1000.0f);
    }

    public final void start(final int remain_step_count, final float step_seconds) {
        bFired = false;
        bCanceled = false;
        waiting = true;
        this.remain_step_count = remain_step_count;

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // A starting count of 0 skips the loop, so Bomb runs right away unless the
                    // timer is cancelled.
                    if (bCanceled || Timer.this.remain_step_count == 0) break;

                    onStick(Timer.this.remain_step_count);
                    synchronized (wait_obj) {
                        try {
                            // step_seconds is converted to milliseconds, e.g. 0.5 gives 500. Any
                            // value below 1 ms truncates to 0, which waits until notified.
                            wait_obj.wait((int) (step_seconds * 1000));
                            if (bFired) break;
                        } catch (InterruptedException e) {
                            return;
                        }

                        if (Timer.this.remain_step_count > 0) Timer.this.remain_step_count--;
                    }
                }//end of while(true)

                Timer.this.remain_step_count = 0;
                if (bCanceled) {
                    waiting = false;
                    return;
                }

                waiting = false;
                Bomb();
            }
        }).start();

    }

    protected void onCanceled() {
    }

    protected void onStick(int remain) {
    }

    protected abstract void Bomb();

    public boolean isWaiting() {
        return waiting;
    }

    interface ITimerDelegate {
        void Bomb();

        boolean isNeedCancel(int remain);
    }
}
