/*
 * An ordered list of pending Fragments plus an index from each node to its latest fragment, so
 * later edits merge into an existing change. An insert is skipped when the node lies under a node
 * already being inserted. Deleting a node that was only inserted cancels the insert. Setting a key
 * back to its oldest value drops that key. toSyncQueue turns the list into server items, and
 * findFragment and setSyncResult route results back by sid.
 */
package com.pelvorio.comm.datasource;

import com.pelvorio.comm.nb.Node;
import com.pelvorio.comm.utils.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragments extends ArrayList<Fragment> {

    protected Map<Node, Fragment> __node2fragment = new HashMap<Node, Fragment>();

    protected boolean addNode(Node node){
        // A node already tracked, of any type, is not added again; the call still returns true.
        if(__node2fragment.containsKey(node))
            return true;
        // Children of a node being inserted get no fragment of their own.
        if(isChildOfNewNode(node))
            return true;
        Fragment f = new Fragment(node, Fragment.DCT_INSERT);
        __node2fragment.put(node, f);
        add(f);
        return true;
    }

    protected boolean cancelInsert(Node node) {
        if(__node2fragment.containsKey(node) && __node2fragment.get(node).type == Fragment.DCT_INSERT ) {
            remove(__node2fragment.get(node));
            __node2fragment.remove(node);
            return true;
        }
        return false;
    }

    protected boolean cancelUpdate(Node node){
        if(__node2fragment.containsKey(node) && __node2fragment.get(node).type == Fragment.DCT_UPDATE){
            remove(__node2fragment.get(node));
            __node2fragment.remove(node);
            return true;
        }
        return false;
    }

    protected boolean removeNode(Node node) {
        // Deleting a node whose insert is still pending removes that insert, so neither change is
        // sent.
        if(__node2fragment.containsKey(node)
                && __node2fragment.get(node).type == Fragment.DCT_INSERT) {
            Fragment f = __node2fragment.remove(node);
            if(f == null)
                return false;
            remove(f);
            return true;
        }
        if(__node2fragment.containsKey(node)
                && __node2fragment.get(node).type == Fragment.DCT_DELETE) {
            return true;//already added
        }
        // In any other case, a pending update included, a delete fragment is appended and the
        // index now points to it.
        Fragment f = new Fragment(node, Fragment.DCT_DELETE);
        __node2fragment.put(node, f);
        add(f);
        return true;
    }

    public boolean isChildNodeOfNewNode(Node node){
        for(Fragment f : this){
            if(f.type != Fragment.DCT_INSERT)
                continue;
            // Unlike isChildOfNewNode, this also matches the inserted node itself.
            if(f.node == node)
                return true;
            if(f.node.containsChild(node))
                return true;
        }
        return false;
    }

    public List<Object[]> toSyncQueue(Param<Integer> pSid){
        List<Object[]> queue = new ArrayList<Object[]>();
        for(Fragment f : this){
            queue.add(f.toSyncItem(pSid));
        }
        return queue;
    }

    private boolean isChildOfNewNode(Node node){
        for(Fragment f : this){
            if(f.type != Fragment.DCT_INSERT)
                continue;
            if(f.node.containsChild(node))
                return true;
        }
        return false;
    }

    /**
     * The pending value takes precedence over the stored one; a null in contents falls back to
     * oldValue.
     */
    public Object get(Node node, String key, Object oldValue){
        Fragment fragment = __node2fragment.get(node);
        if(fragment == null || fragment.contents == null)
            return oldValue;
        Object ret = fragment.contents.get(key);
        if(ret != null)
            return ret;
        return oldValue;
    }

    public static boolean isSameValue(Object a, Object b){
        return a == b
                || (a != null && a.equals(b))
                || (b != null && b.equals(a));
    }

    public boolean updateNode(Node node, String key, Object value){
        if(isSameValue(value, node.getValue(key)))
            return false;
        Fragment fragment = __node2fragment.get(node);
        if(fragment == null){
            fragment = new Fragment(node, Fragment.DCT_UPDATE);
            __node2fragment.put(node, fragment);
            add(fragment);
        }
        else{
            // Example: a key stored as 5 is set to 7, giving contents {k:7}, then set back to 5.
            // getOldestValue returns 5, so k is removed, and an update fragment with no keys left
            // is dropped entirely.
            if(fragment.contents.containsKey(key) && isSameValue(node.getOldestValue(key), value)){
                fragment.contents.remove(key);
                if(fragment.contents.isEmpty()){
                    __node2fragment.remove(node);
                    remove(fragment);
                }
                return true;
            }
        }
        fragment.contents.put(key, value);
        return true;
    }

    public Fragment findFragment(int sid){
        for(Fragment f : this){
            Fragment ret = f.findFragment(sid);
            if(ret != null)
                return ret;
        }
        return null;
    }

    /**
     * Returns -1 when no fragment, nested ones included, has the sid.
     */
    public int setSyncResult(int sid, int result, Map<String, Object> contents){
        Fragment f = findFragment(sid);
        if(f == null)
            return -1;
        f.setSyncResult(result, contents);
        return 0;
    }

    public void committed(){
        for(Fragment f : this){
           // Each node is told its change type and, for updates, the new values.
           f.node.committed(f.type, f.contents);
        }
    }

}
