/*
 * One pending change for a node, typed as insert, update or delete, which can be turned into a
 * sync item for the server and later receive that item's result. toSyncItem numbers fragments
 * depth-first through a shared counter, so findFragment can match a server result back by sid,
 * including nested child fragments.
 */
package com.pelvorio.comm.datasource;

import com.pelvorio.comm.nb.Node;
import com.pelvorio.comm.utils.Param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment {

    public static final int DCT_NONE = 0;//no need to sync to server
    public static final int DCT_INSERT = 1;
    public static final int DCT_UPDATE = 2;
    public static final int DCT_DELETE = 3;

    public String name;
    public Map<String, ?> keys;
    public Node node = null;
    public int type = DCT_NONE;
    /**
     * Allocated only for DCT_UPDATE; maps each changed key to its new value.
     */
    public Map<String, Object> contents;
    public Fragments childs;
    int sid;
    public NodeSyncResult result;

    public Fragment(Node node, int type) {
        this.node = node;
        this.type = type;
        if(type == DCT_UPDATE)
            contents = new HashMap<String, Object>();
    }

    /**
     * The node fills the fragment via fillFragment before the item is built. Example: with the
     * counter at 0, this fragment gets sid 1 and its children 2, 3 and so on. Inserts carry
     * node.toArray() plus the child items, deletes carry keys, updates carry {keys, contents}, and
     * DCT_NONE yields null.
     */
    public Object[] toSyncItem(Param<Integer> pSid){
        pSid.set(pSid.get() + 1);
        sid = pSid.get();
        if(node != null)
            node.fillFragment(this);
        List childItems = null;
        if(childs != null)
            childItems = childs.toSyncQueue(pSid);
        if(type == DCT_INSERT)
            return new Object[]{sid, name, type, node.toArray(), childItems};
        if(type == DCT_DELETE)
            return new Object[]{sid, name, type, keys, null};
        if(type == DCT_UPDATE)
            return new Object[]{sid, name, type, new Object[]{keys, contents}, null};
        return null;
    }

    public void setSyncResult(int result, Map<String, Object> contents){
        this.result = new NodeSyncResult(result, contents);
        // Contents returned by the server, when present, are passed to node.onInsert.
        if(contents != null) {
            node.onInsert(contents);
        }
    }

    public Fragment findFragment(int sid){
        if(this.sid == sid)
            return this;
        if(childs != null){
            Fragment f = childs.findFragment(sid);
            if(f != null)
                return f;
        }
        return null;
    }

    class NodeSyncResult {
        int result;
        Map<String, ?> contents;

        public NodeSyncResult(int result, Map<String, ?> contents) {
            this.result = result;
            this.contents = contents;
        }
    }
}
