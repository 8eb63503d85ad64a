/*
 * Keeps one Flash per thread id, so each thread stages its own changes against a shared Document.
 * The read calls (getReadList, getReadMap, get) pass values through unchanged when the current
 * thread has no flash. The write calls create a flash on demand and detach it once it is empty.
 * commit detaches the thread's flash, sends it through an ISQLServerDataSource and, on success,
 * marks its fragments committed.
 */
package com.pelvorio.comm.datasource;

import android.content.Context;
import android.util.Log;

import com.pelvorio.comm.nb.Branch;
import com.pelvorio.comm.nb.Document;
import com.pelvorio.comm.nb.Node;
import com.pelvorio.comm.session.IResponseContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Flashs {

    /**
     * Keyed by Thread.getId(); every access to this map happens inside synchronized(flashs).
     */
    Map<Long, Flash> flashs = new HashMap<Long, Flash>();
    /**
     * When true, a failed commit discards the flash instead of re-attaching it to its thread.
     */
    private boolean __giveupWhenFailed = false;
    private Document doc;

    public Flashs(Document doc, boolean giveupWhenFailed) {
        this.doc = doc;
        __giveupWhenFailed = giveupWhenFailed;
    }

    public Flash removeCurrentFlash(){
        return removeFlashByID(Thread.currentThread().getId());
    }

    private Flash removeFlashByID(long tid){
        synchronized (flashs) {
            if (flashs.containsKey(tid))
                return flashs.remove(tid);
            return null;
        }
    }

    public long removeFlash(Flash flash){
        synchronized (flashs) {
            // Searches by identity and returns 0 when the flash is not attached.
            for (long tid : flashs.keySet()) {
                if (flashs.get(tid) == flash) {
                    flashs.remove(tid);
                    return tid;
                }
            }
            return 0;
        }
    }

    public void attachFlash(long tid, Flash flash){
        // A tid of 0 means the calling thread.
        if(tid == 0)
            tid = Thread.currentThread().getId();
        synchronized (flashs) {
            flashs.put(tid, flash);
        }
    }

    /**
     * Lookup and creation happen in two separate synchronized blocks. With autoCreate false, a
     * thread without staged changes gets null, which the read methods treat as having no overlay.
     */
    public Flash getCurrentFlash(boolean autoCreate){
        long tid = Thread.currentThread().getId();
        synchronized (flashs) {
            Flash flash = flashs.get(tid);
            if (flash != null)
                return flash;
        }
        if(!autoCreate)
            return null;
        Flash flash = new Flash(doc);
        synchronized (flashs) {
            flashs.put(tid, flash);
        }
        return flash;
    }

    public List<Node> getReadList(Branch<Node> branch, List<Node> list){
        Flash flash = getCurrentFlash(false);
        if(flash == null)
            return list;
        return flash.getReadList(branch, list);
    }

    public Map<Object, Node> getReadMap(Branch<Node> branch, Map<Object, Node> map){
        Flash flash = getCurrentFlash(false);
        if(flash == null)
            return map;
        return flash.getReadMap(branch, map);
    }

    public Object get(Node node, String key, Object oldValue){
        Flash flash = getCurrentFlash(false);
        if(flash == null)
            return oldValue;
        return flash.get(node, key, oldValue);
    }

    public boolean addNodeToBranch(Branch<Node> branch, Node node){
        return getCurrentFlash(true).addNodeToBranch(branch, node);
    }

    public boolean removeNodeFromBranch(Branch<Node> branch, Node node){
        Flash flash = getCurrentFlash(true);
        boolean ret = flash.removeNodeFromBranch(branch, node);
        // Removing a node can cancel its only pending insert and leave the flash empty; the empty
        // flash is then detached, so the next change starts a new one.
        if(flash.isEmpty())
            removeFlash(flash);
        return ret;
    }

    public boolean addNode(Node node) {
        return getCurrentFlash(true).addNode(node);
    }

    public boolean removeNode(Node node) {
        Flash flash = getCurrentFlash(true);
        boolean ret = flash.removeNode(node);
        if(flash.isEmpty())
            removeFlash(flash);
        return ret;
    }

    public boolean updateNode(Node node, String key, Object value){
        // Unchanged values are rejected before any flash is created, so a no-op update leaves no
        // flash behind.
        if(Flash.isSameValue(value, node.getValue(key)))
            return false;
        Flash flash = getCurrentFlash(true);
        if(flash == null)
            return false;
        boolean ret = flash.updateNode(node, key, value);
        if(flash.isEmpty())
            removeFlash(flash);
        return ret;
    }

    public boolean isChildNodeOfNewNode(Node node){
        // autoCreate is true here, so a flash is attached even when the answer is false.
        Flash flash = getCurrentFlash(true);
        if(flash == null)
            return false;
        return flash.isChildNodeOfNewNode(node);
    }

    /**
     * The flash is detached before writing, so later changes on this thread start a fresh flash.
     * On failure it is re-attached under the same thread id for a retry, unless giveupWhenFailed
     * or the thread has started a new flash since, in which case its changes are dropped.
     */
    public void commit(final ISQLServerDataSource ds, final IResponseContext waitor){
        if(ds == null){
            Log.e("commit", "no datasource to commit");
            if(waitor != null)
                waitor.onResponse(false, null);
            return;
        }
        final long tid = Thread.currentThread().getId();
        final Flash flash = removeFlashByID(tid);
        // A missing or empty flash counts as a successful commit with code 0 and a message, and
        // nothing is sent.
        if(flash == null || flash.size() == 0){
            if(waitor != null)
                waitor.onResponse(true, new Object[]{0, "no data for commit"});
            return;
        }
        ds.write(flash, new IResponseContext() {
            @Override
            public void onResponse(boolean successed, Object[] responses) {
                // Success needs both a transport success and a non-negative first response code.
                // committed() then tells each fragment's node its change; the per-fragment server
                // results were already applied inside the data source's write.
                if(successed && ((Integer)responses[0]) >= 0){
                    flash.committed();
                }
                else{
                    if(!__giveupWhenFailed) {
                        synchronized (flashs) {
                            if (!flashs.containsKey(tid))
                                flashs.put(tid, flash);
                        }
                    }
                }
                if(waitor != null)
                    waitor.onResponse(successed, responses);
            }

            @Override
            public Context getContext() {
                return waitor.getContext();
            }
        });
    }
}
