/*
 * Tracks one outstanding request: its id, a result slot and, when timeout_millis is positive, a
 * TimeoutWatcher timeout armed at construction. A caller blocks in waitResponse on a fresh monitor
 * while the session's message thread feeds onResponse. A final response, cancel, close or timeout
 * calls endWait, which stores the result and wakes the waiter. Subclasses can override onResult
 * and onFailed to react without waiting.
 */
package com.pelvorio.comm.session;

import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.TimeoutWatcher;

public class SessionRequestHandler implements  IHandler , TimeoutWatcher.ITimeout {
    private long req_id;
    private volatile Object wait_obj = null;
    private volatile boolean ended = false;
    private String waitResult = null;
    protected ISession session;
    public String error = null;
    private boolean cancelled;
    int timeout_millis;

    public SessionRequestHandler(ISession session, int timeout_millis) {
        this.session = session;
        req_id = Session.getNextRequestID();
        cancelled = false;
        this.timeout_millis = timeout_millis;
        if ( timeout_millis>0)
            TimeoutWatcher.setTimeout(this, timeout_millis);
    }
    public final long getRequestID(){
        return req_id;
    }

    public boolean isCanceled() {
        return cancelled;
    }

    public String getResponse() {
        return waitResult;
    }

    /**
     * Cancels the armed timeout, then waits. It refuses to wait on the message-reading thread,
     * because that thread delivers the wake-up. Checking ended under the lock covers an end that
     * arrived before the wait began. A null result deregisters the request, while an interrupt
     * returns null without deregistering.
     */
    public String waitResponse(int timeout_millis) {
        TimeoutWatcher.getInstance().removeObj(this);
        if ( session.isInMsgEntryThread()){
            error = "can not wait in the message read thread";
            return null;
        }
        Object w = new Object();
        wait_obj = w;
        try {
            synchronized (w) {
                if ( !ended ) {
                    if ( timeout_millis>0)
                        w.wait(timeout_millis);
                    else
                        w.wait();
                }
            }
        } catch (InterruptedException e) {
            return null;
        }
        if (waitResult == null)
            session.removeRequest(req_id, String.format("timeout %d", timeout_millis));
        return waitResult;
    }

    /**
     * Only marks the request ended if no caller is waiting. waitResult is overwritten only when a waiter is woken.
     */
    protected void endWait(String r){
        TimeoutWatcher.getInstance().removeObj(this);
        ended = true;
        Object w = wait_obj;
        if ( w == null)
            return;
        waitResult = r;
        synchronized (w) {
            w.notify();
        }
        wait_obj = null;
    }

    @Override
    public void onResult(String result) {
        waitResult = result;
    }

    @Override
    public void onFailed(String error) {
        this.error = error;
        onResult(null);
    }

    /**
     * Partial responses only update the stored result. Only a final one wakes the waiter.
     */
    public void onResponse(String response,boolean end){
        onResult(response);
        if ( end ){
            endWait(response);}
    }
    public void cancel(){
        cancelled = true;
        onFailed("请求取消！");
        endWait(null);
    }

    public void onClose(int error) {
        onFailed("请求关闭！");
        endWait(null);
    }

    @Override
    public void onTimeout() {
        // Deregisters, records the failure and wakes any waiter with null.
        session.removeRequest(req_id, String.format("TIMEOUT"));
        onFailed("请求超时!");
        endWait(null);
    }
}
