/*
 * Tracks ITimeout objects with deadlines and calls onTimeout on each one once its deadline passes,
 * using a lazily created singleton with its own background thread. addObj records each object in
 * objs (object to expire time) and inserts {object, expire time, delay} into obj_queue, kept
 * sorted by expire time, so the watcher thread only ever needs to inspect the head. The thread
 * takes due heads through removeTimeoutedObj; otherwise it waits on objs for up to a second or
 * until addObj notifies it. When a callback finishes and no objects remain, the thread clears the
 * singleton and ends, so the next static call creates a fresh instance and thread. complete
 * removes an object and delivers a result to it instead of a timeout.
 */
package com.pelvorio.comm.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimeoutWatcher {
    boolean exit_flag = false;
    Map<ITimeout, Long> objs = new HashMap<ITimeout, Long>();
    List<Object[]> obj_queue = new ArrayList<Object[]>();

    static Object sync_obj = new Object();
    static TimeoutWatcher instance;

    /**
     * Same as setTimeout but with no return value. Calling it again for an object that is already
     * watched restarts its deadline from now.
     */
    public static void resume(ITimeout timeout,int delay) {
        synchronized (sync_obj) {
            getInstance().addObj(timeout,delay);
        }
    }

    public static TimeoutWatcher getInstance() {
        TimeoutWatcher current;
        synchronized (sync_obj) {
            if (instance == null) instance = new TimeoutWatcher();
            current = instance;
        }
        return current;
    }


    /**
     * The constructor starts the watcher thread at once, so each instance created by getInstance
     * gets its own thread.
     */
    TimeoutWatcher() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                observeObjs();
            }
        }).start();
    }

    public static ITimeout setTimeout(ITimeout timeout, long delay) {
        synchronized (sync_obj) {
            getInstance().addObj(timeout, delay);
        }
        return timeout;
    }

    public static ITimeout setTimeout(IResultObj obj, long delay) {
        synchronized (sync_obj) {
            getInstance().addObj(obj, delay);
        }
        return obj;
    }

    public static void remove(ITimeout timeout) {
        getInstance().removeObj(timeout);
    }

    /**
     * Removing the object first means a result delivered before the deadline prevents onTimeout.
     * onResult runs on the caller's thread.
     */
    public static void complete(IResultObj obj, Object result) {
        getInstance().removeObj(obj);
        obj.onResult(result);
    }

    public void addObj(ITimeout timeout, long delay) {
        synchronized (obj_queue) {
            Long expire_time = new Date().getTime() + delay;

            // Re-adding an object replaces its old entry, so each object appears at most once and
            // its deadline is reset.
            if (objs.containsKey(timeout)) {
                Iterator<Object[]> iter = obj_queue.iterator();
                while (iter.hasNext()) {
                    Object[] entry = iter.next();
                    if (entry[0] == timeout) {
                        iter.remove();
                        break;
                    }
                }
            }

            //Insert it into the list, ordered by expire time
            int pos = 0;
            while (pos < obj_queue.size()) {
                Object[] entry = obj_queue.get(pos);
                // The strict less-than places a new entry after existing entries with the same
                // expire time, so equal deadlines fire in insertion order. E.g. with entries at
                // 100 and 200, a new entry at 200 goes to position 2.
                if (expire_time < (Long) entry[1]) break;
                pos++;
            }

            if (pos == obj_queue.size())
                obj_queue.add(new Object[]{timeout, expire_time, delay});
            else
                obj_queue.add(pos, new Object[]{timeout, expire_time, delay});

            synchronized (objs) {
                objs.put(timeout, expire_time);
                // Wakes the watcher thread from its one-second wait, so a new, earlier deadline is
                // noticed without delay.
                objs.notify();
            }
        }
    }

    public void removeObj(ITimeout timeout) {
        synchronized (obj_queue) {
            if (objs.containsKey(timeout)) {
                objs.remove(timeout);
                Iterator<Object[]> iter = obj_queue.iterator();
                while (iter.hasNext()) {
                    Object[] entry = iter.next();
                    if (timeout == entry[0]) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
    }

    protected ITimeout removeTimeoutedObj() {
        Object[] entry = null;

        synchronized (obj_queue) {
            Iterator<Object[]> iter = obj_queue.iterator();
            if (iter.hasNext()) {
                entry = iter.next();
                long expire_time = (Long) entry[1];
                long delay = (Long) entry[2];
                // Only the head is checked: because the list is sorted, a head that is not yet due
                // means nothing is due.
                if (expire_time > new Date().getTime()) return null;
            }

            if (entry == null) return null;
            obj_queue.remove(entry);
            if (objs.containsKey(entry[0])) objs.remove(entry[0]);
            return (ITimeout) entry[0];
        }
    }

    private void observeObjs() {
        while (exit_flag == false) {
            ITimeout timeout = removeTimeoutedObj();
            if (timeout != null) {
                timeout.onTimeout();
                synchronized (sync_obj) {
                    // This check runs under sync_obj, the same lock setTimeout and resume hold
                    // while adding. An add through them therefore either lands before this check
                    // or, once instance is null, goes to a newly created instance.
                    if (objs.size() == 0) {
                        instance = null;
                        return;//no any objs are waiting
                    }
                }
            } else {
                synchronized (objs) {
                    try {
                        objs.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public interface ITimeout {
        void onTimeout();
    }

    public interface IResultObj extends ITimeout {
        void onResult(Object obj);
    }
}
