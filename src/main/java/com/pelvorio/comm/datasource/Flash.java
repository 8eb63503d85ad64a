/*
 * Holds one thread's pending node changes. It inherits the insert, update and delete fragment list
 * from Fragments, and also keeps a TempBranch overlay for each branch, recording the nodes added
 * or removed there. getReadList and getReadMap merge that overlay into what a branch would
 * otherwise return. updateNode detaches a node from the branches keyed on the changed value,
 * applies the change, then re-adds the node, so branch indexing follows the new value.
 */
package com.pelvorio.comm.datasource;

import com.pelvorio.comm.nb.Branch;
import com.pelvorio.comm.nb.Document;
import com.pelvorio.comm.nb.ForeignKey;
import com.pelvorio.comm.nb.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Flash extends Fragments {
    /**
     * An entry is dropped as soon as its TempBranch becomes empty, so a null lookup means the
     * branch has no pending overlay.
     */
    Map<Branch<Node>, TempBranch> __tempBranches = new HashMap<Branch<Node>, TempBranch>();
    public Document doc;
    public Flash(Document doc) {
        this.doc = doc;
    }

    public List<Node> getReadList(Branch<Node> branch, List<Node> list){
        TempBranch tb = __tempBranches.get(branch);
        if(tb == null)
            return list;
        return tb.mergeList(list);
    }

    public Map<Object, Node> getReadMap(Branch<Node> branch, Map<Object, Node> map){
        TempBranch tb = __tempBranches.get(branch);
        if(tb == null)
            return map;
        return tb.mergeMap(map);
    }

    public boolean addNodeToBranch(Branch<Node> branch, Node node){
        super.addNode(node);
        TempBranch tb = __tempBranches.get(branch);
        if(tb == null){
            tb = new TempBranch(branch);
            __tempBranches.put(branch, tb);
        }
        tb.addNode(node);
        if(tb.isEmpty())
            __tempBranches.remove(branch);
        return true;
    }

    public boolean removeNodeFromBranch(Branch<Node> branch, Node node){
        // A node inserted within this flash was never sent, so dropping its insert fragment and
        // its overlay entry is enough; no delete is recorded.
        if(super.cancelInsert(node)){
            TempBranch tb = __tempBranches.get(branch);
            if(tb != null) {
                tb.removeNode(node);
                if(tb.isEmpty())
                    __tempBranches.remove(branch);
            }
            return true;
        }
        super.cancelUpdate(node);
        // A delete fragment is recorded only when the branch's parent is its own document
        // (parent.doc == parent); removals from other branches only change the overlay.
        if(branch.getParent().doc == branch.getParent())
            super.removeNode(node);
        TempBranch tb = __tempBranches.get(branch);
        if(tb == null) {
            tb = new TempBranch(branch);
            __tempBranches.put(branch, tb);
        }
        tb.removeNode(node);
        if(tb.isEmpty())
            __tempBranches.remove(branch);
        return true;
    }

    @Override
    public boolean updateNode(Node node, String key, Object value){
        // Before the update, the node leaves the branch under its current parent key and, for a
        // primary key, the document's branch, while the old value still places it there; after
        // super.updateNode the same lookups run with the new value and re-add it.
        ForeignKey<Node> fk = node.getParentKey(key);
        if(fk != null){
            Node parent = fk.getObj();
            if(parent != null) {
                Branch<Node> branch = parent.findBranchOf(node);
                if (branch != null) {
                    branch.removeNode(node, false);
                }
            }
        }
        if(node.isPrimaryKey(key)){
            Branch<Node> branch = node.doc.findBranchOf(node);
            if(branch != null)
                branch.removeNode(node, false);
        }
        boolean ret = super.updateNode(node, key, value);
        fk = node.getParentKey(key);
        if(fk != null){
            Node parent = fk.getObj();
            if(parent != null) {
                Branch<Node> branch = parent.findBranchOf(node);
                if (branch != null) {
                    branch.addNode(node, true, false);
                }
            }
        }
        if(node.isPrimaryKey(key)){
            Branch<Node> branch = node.doc.findBranchOf(node);
            if(branch != null)
                branch.addNode(node, true, false);
        }
        return ret;
    }
}
