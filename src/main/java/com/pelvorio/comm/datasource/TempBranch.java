/*
 * Records pending additions and removals of nodes for a Branch and overlays them on snapshots
 * without changing those snapshots. addNode and removeNode keep at most one state per node, and
 * opposite calls cancel each other. mergeList and mergeMap apply the states to copies, and
 * mergeMap gets each node's key from the branch's getKeyFor. isEmpty reports whether any change is
 * pending.
 */
package com.pelvorio.comm.datasource;

import com.pelvorio.comm.nb.Branch;
import com.pelvorio.comm.nb.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempBranch {
    private Branch<Node> __branch;
    /**
     * Maps a node to its pending state, 1 for added and 2 for removed; a node absent from the map
     * has no pending change.
     */
    private Map<Node, Integer> __nodes = new HashMap<>();

    public TempBranch(Branch<Node> branch) {
        __branch = branch;
    }

    /**
     * Works on a copy, appending added nodes not already present and dropping removed ones. For
     * example, [a,b] with a removed and c added yields [b,c].
     */
    public List<Node> mergeList(List<Node> nodes) {
        ArrayList<Node> r = new ArrayList<>(nodes);

        for (Node o : __nodes.keySet()) {
            Integer state = __nodes.get(o);
            if (state == 1) //add
            {
                if (!r.contains(o)) {
                    r.add(o);
                }
            } else if (state == 2) {
                if (r.contains(o)) {
                    r.remove(o);
                }
            }
        }
        return r;
    }

    /**
     * Nodes whose branch key is null are skipped, and an added node never replaces an existing
     * entry under the same key.
     */
    public Map<Object, Node> mergeMap(Map<Object, Node> nodeset) {
        Map<Object, Node> r = new HashMap<Object, Node>(nodeset);
        for (Node o : __nodes.keySet()) {
            Integer state = __nodes.get(o);
            Object key = __branch.getKeyFor(o);
            if (state == 1) //add
            {
                if (key != null) {
                    if (!r.containsKey(key)) {
                        r.put(key, o);
                    }
                }
            } else if (state == 2) {
                if (key != null) {
                    if (r.containsKey(key)) {
                        r.remove(key);
                    }
                }
            }
        }
        return r;
    }

    /**
     * Adding a node that is pending removal cancels the removal, and adding a node twice keeps
     * state 1.
     */
    public void addNode(Node node) {
        Integer integer = __nodes.get(node);
        if (integer == null) {
            __nodes.put(node, 1);
            return;
        }
        if (integer == 2) {
            __nodes.remove(node);
        }
    }

    /**
     * Removing a node that is pending addition cancels it, so addNode(x) followed by removeNode(x)
     * leaves nothing recorded.
     */
    public void removeNode(Node node) {
        Integer integer = __nodes.get(node);
        if (integer == null) {
            __nodes.put(node, 2);
            return;
        }
        if (integer == 1) {
            __nodes.remove(node);
        }
    }

    public boolean isEmpty() {
        return __nodes.size() == 0;
    }
}
