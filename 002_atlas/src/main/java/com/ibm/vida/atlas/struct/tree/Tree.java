package com.ibm.vida.atlas.struct.tree;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

// Tree is the feature hierarchical linkage description for the Atlas locations
// as well as the counts of candidate feature resolutions for a given query 
public class Tree {

    protected static final String ROOT_ID = "$ROOT";
    protected static final String ROOT_NAME = "Root";

    protected Map<String, TreeNode> m_nodes = new HashMap<>();

    protected TreeNode m_root = new TreeNode(ROOT_ID);

    public Tree() {
        m_root.getHitData().setName(ROOT_NAME);
        // The root is registered under ROOT_ID, so no other node may use that id.
        m_nodes.put(ROOT_ID, m_root);
    }

    public TreeNode getRoot() {
        return m_root;
    }

    public TreeNode getNode(String _id) {
        return m_nodes.get(_id);
    }
    
    public int getSize(){
        return m_nodes.size();        
    }

    public TreeNode addNode(TreeNode _node) {
        return addNode(_node, m_root);
    }

    public TreeNode addNode(TreeNode _node, TreeNode _parent) {
        // A duplicate id throws before anything changes, leaving both the map and the parent
        // untouched.
        if (m_nodes.get(_node.getHitData().getId()) != null) {
            throw new IllegalArgumentException(
                    "Attempted to add duplicate node id to tree: " + _node.getHitData().getId());
        }
        m_nodes.put(_node.getHitData().getId(), _node);

        // The child gets the parent's level + 1; the root is level 0.
        return _parent.addChild(_node);
    }

    public void computeBranchFactor(int _totalHits) {
        m_root.computeBranchFactor(_totalHits);
        // Counts distinct query terms that hit the root's immediate children directly.
        float factor = m_root.computeDirectChildBranchFactor(_totalHits);
        // Raise every directly hit child of the root to at least the root's direct child factor
        m_root.m_children.forEach((_child) -> {
            // Only children hit directly are raised, never lowered.
            if (_child.m_queryHits != null && !_child.m_queryHits.isEmpty() && _child.m_branchFactor < factor) {
                _child.m_branchFactor = factor;
            }
        });
    }

    public void walkDFS(Consumer<TreeNode> _process) {
        walkDFS(_process, m_root);
    }

    private static void walkDFS(Consumer<TreeNode> _process, TreeNode _node) {
        // A null consumer makes the walk a no-op. The walk is recursive and pre-order.
        if (_process != null) {
            // 1st visit the current node
            _process.accept(_node);
            for (TreeNode child : _node.m_children) {
                walkDFS(_process, child);
            }
        }
    }

    /**
     * compute continent factor for features
     */
    public void computeContinentFactor(Map<String, Integer> _continentHitCnt, int _totalHits) {
        // calculate all continent factor
        walkDFS((TreeNode _node) -> {
            if (_node.getHitData() != null) {
                String continent = _node.getHitData().getContinent();
                if ((continent != null) && !continent.isEmpty() && _continentHitCnt.containsKey(continent)) {
                    // The share of query features that hit the continent; 3 of 4 gives 0.75.
                    // Callers must pass a positive total. Nodes with no known continent keep their
                    // previous factor.
                    _node.m_continentFactor = (float) _continentHitCnt.get(continent) / _totalHits;
                }
            }
        });
        
        // Raise every directly hit child of the root to at least the root's direct child factor
        float factor = m_root.computeDirectChildBranchFactor(_totalHits);
        m_root.m_children.forEach((_child) -> {
            // Uses the branch-factor floor for the continent factor as well.
            if (_child.m_queryHits != null && !_child.m_queryHits.isEmpty() && _child.m_continentFactor < factor) {
                _child.m_continentFactor = factor;
            }
        });
    }

}
