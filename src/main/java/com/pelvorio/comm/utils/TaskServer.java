/*
 * Runs queued tasks of type T one at a time on a single worker thread, each with an optional
 * delay. addTask puts a {task, run_time} pair into a bounded queue. start launches the thread,
 * which polls that queue, waits until run_time when it lies in the future, and then passes the
 * task to the subclass's doTask along with whether more items are still queued. stop sets the exit
 * flag, which the loop checks about once a second, and empties the queue; the thread then clears
 * the queue again and resets mThread so start can be called again. Subclasses supply doTask and
 * onLog, and may override onStop.
 */
package com.pelvorio.comm.utils;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class TaskServer<T> {

    /**
     * Holds {task, Long run_time} pairs, where run_time 0 means run as soon as dequeued. Capacity
     * is 1000, and add throws IllegalStateException when the queue is full rather than blocking.
     */
    private ArrayBlockingQueue<Object[]> task_queue = new ArrayBlockingQueue<Object[]>(1000);

    public boolean addTask(T task, int delay_ms) {
        long run_time = 0;
        // A positive delay becomes an absolute time, e.g. delay 500 at time T gives run_time
        // T+500. A delay of -1 first drops every pending task, and zero or any other value runs
        // the task as soon as it is dequeued.
        if (delay_ms > 0) run_time = new Date().getTime() + delay_ms;
        else if (delay_ms == -1) {
            clearAll();
        }

        Object[] item = {task, run_time};
        return this.task_queue.add(item);
    }

    public void addTask(T task) {
        this.addTask(task, 0);
    }

    int exit_flag = 0;

    protected boolean isExited() {
        return exit_flag == 1;
    }

    Thread mThread = null;

    protected void start() {
        if (mThread != null) {
            Logger.app_log("already running...");
            return;
        } else {
            exit_flag = 0;
            mThread = new Thread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    while (isExited() == false) {
                        try {
                            // Polling with a one-second timeout lets the loop recheck the exit
                            // flag even when no tasks arrive.
                            Object[] task = task_queue.poll(1000, TimeUnit.MILLISECONDS);
                            if (task == null) continue;

                            Long run_time = (Long) task[1];
                            if (run_time > 0) {
                                long wait_ms = run_time - new Date().getTime();
                                if (wait_ms > 0) {
                                    synchronized (this) {
                                        try {
                                            this.wait(wait_ms);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            }

                            // has_more_task is sampled after this task was removed, so it reports
                            // whether any other task is still waiting.
                            if (!doTask((T) task[0], task_queue.size() > 0)) {
                                onLog("任务失败！");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }//end of try catch
                    }//end of while

                    task_queue.clear();
                    // exit_flag is still 0 only when the loop was left through the interrupt break
                    // above, so stop() never leads to onStop.
                    if (exit_flag == 0) onStop("服务已关闭");
                    mThread = null;
                }
            });
            mThread.start();
        }
    }

    protected abstract boolean doTask(T task, boolean has_more_task);

    protected abstract void onLog(String s);

    protected void onStop(String s) {
    }

    public void clearAll() {
        task_queue.clear();
    }

    public void stop() {
        exit_flag = 1;
        task_queue.clear();
    }

    protected boolean hasMore() {
        return !task_queue.isEmpty();
    }
}
