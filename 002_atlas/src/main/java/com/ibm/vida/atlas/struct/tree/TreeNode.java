package com.ibm.vida.atlas.struct.tree;

import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.struct.geo.GeoLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

// TreeNode wraps the HitData for the tree search
public class TreeNode {

    // Average geo-level reported when there are no direct hits
    private static final float MIN_HIT_LEVEL = Float.MIN_VALUE;

    protected List<TreeNode> m_children;

    protected TreeNode m_parent;

    protected int m_level;

    protected float m_branchFactor;
    
    protected float m_continentFactor;

    /**
     * The constructors always replace this initial value.
     */
    protected HitData m_hitData = new HitData();
    
    protected Set<String> m_queryHits;

    public TreeNode(String _id) {
        // The root constructor; parent null, level and factors 0, no query hits.
        m_hitData = new HitData(_id);
        m_children = new ArrayList<>();
        m_parent = null;
        m_level = 0;
        m_branchFactor = 0;
        m_continentFactor = 0;
    }

    public TreeNode(HitData _source) {
        // Parent stays null and level 0 until addChild; query hits stay null until addQuery.
        m_hitData = new HitData(_source);
        m_children = new ArrayList<>();
    }

    public TreeNode addChild(TreeNode _childNode) {
        m_children.add(_childNode);
        _childNode.setParent(this);
        // setLevel recurses, so a subtree attached here has all its depths renumbered.
        _childNode.setLevel(this.getLevel() + 1);
        return _childNode;
    }

    /**
     * This node must already have a parent, or a NullPointerException is thrown before anything
     * moves. It is removed before it is re-added, so it is never listed under both parents.
     * _node's hit data is then merged into this node.
     */
    public TreeNode reparent(TreeNode _parent, TreeNode _node) {
        // Remove from old parent
        m_parent.m_children.remove(this);
        // Add to new parent
        _parent.addChild(this);

        // Merge in old node data
        m_hitData.augmentWith(_node.m_hitData);

        return this;
    }

    public boolean hasAncestor(TreeNode _node) {
        if (m_parent != null) {
            // Walks the parent chain; a node is never its own ancestor.
            return (m_parent.equals(_node) || m_parent.hasAncestor(_node));
        }
        return false;
    }

    public void addQuery(String _queryTerm) {
        if (m_queryHits == null) {
            // Created lazily: null means no direct hit, and callers test for null rather than for
            // empty.
            m_queryHits = new HashSet<>();
        }
        m_queryHits.add(_queryTerm);
    }

    public TreeNode getParent() {
        return m_parent;
    }

    protected TreeNode setParent(TreeNode _parent) {
        m_parent = _parent;
        return this;
    }

    public TreeNode getChild(int _index) {
        return m_children.get(_index);
    }

    public List<TreeNode> getChildren() {
        return m_children;
    }

    public boolean isLeaf() {
        return m_children.isEmpty();
    }

    public int getLevel() {
        return m_level;
    }

    protected TreeNode setLevel(int _level) {
        m_level = _level;
        for (TreeNode child : m_children) {
            child.setLevel(_level + 1);
        }
        return this;
    }

    // Get the union of The queries that hit this node 
    protected Set<String> getQueryHits() {
        // Rebuilt on every call by walking the whole subtree: the distinct query terms of this
        // node and all of its descendants.
        Set<String> result = new HashSet<>();

        if (m_queryHits != null) {
            result.addAll(m_queryHits);
        }
        for (TreeNode child : m_children) {
            result.addAll(child.getQueryHits());
        }

        return result;
    }

    public float getBranchFactor() {
        return m_branchFactor;
    }
    
    public float getContinentFactor() {
        return m_continentFactor;
    }

    // Recursive computation of the branch factor for the description.
    // Note: we take the maximum hit level of the parents and children
    private static float calcBranchFactor(int _hits, int _totalHits) {
        // A total of 0 gives 0; 3 hits of 4 gives 0.75.
        return _totalHits == 0 ? 0 : (float) ((double) _hits / (double) _totalHits);
    }

    protected float computeBranchFactor(int _totalHits) {
        // Integer.MIN_VALUE never wins the max, so a node's own count decides at the first level.
        return computeBranchFactor(_totalHits, Integer.MIN_VALUE);
    }

    protected float computeBranchFactor(int _totalHits, int _parentHits) {
        if (_totalHits == 0) {
            return 0;
        }
        // Each call walks this node's whole subtree, so the full pass costs more as the tree gets
        // deeper.
        int queryHits = getQueryHits().size();
        // The root always gets 0. Each node takes the larger of its subtree count and its
        // parent's, so factors never drop going down a branch; a parent at 3 and a child subtree
        // at 1 give the child 3.
        int maxHitsFactor = getParent() != null ? Math.max(_parentHits, queryHits) : 0;
        m_branchFactor = calcBranchFactor(maxHitsFactor, _totalHits);

        for (TreeNode child : m_children) {
            child.computeBranchFactor(_totalHits, maxHitsFactor);
        }

        return m_branchFactor;
    }

    public float computeDirectChildBranchFactor(int _totalHits) {
        // Distinct terms hit directly by immediate children only; grandchildren are not counted.
        int hits = m_children.stream().filter((_child) -> {
            return _child.m_queryHits != null;
        }).flatMap((_child) -> {
            return _child.m_queryHits.stream();
        }).collect(Collectors.toSet()).size();

        return calcBranchFactor(hits, _totalHits);
    }

    public RootPath getRootPath() {
        RootPath rp = new RootPath().append(m_hitData);
        TreeNode parent = getParent();
        while (parent != null) {
            // Ancestors are prepended, so the path runs from root to this node.
            rp.prepend(parent.m_hitData);
            parent = parent.getParent();
        }
        return rp;
    }
    
    // Determine the best match by counts of the query hits in the child
    // For multi query case only, find the tag (aka query term) with the most hits
    // based on the following logic:
    // 1) compare # hits, choose highest # 
    // 2) tie? (choose highest # unique direct query hits) 
    // 3) still tie? (choose lowest average direct hit geo-level)
    public RootPath getMostHitsPath() {
        TreeNode bestMatchChild = null;
        // A child with 2 distinct hits still qualifies: the null check below takes the first one,
        // and a count above 2 replaces it.
        int maxHits = 2; //requires more than 2 hits
        int maxDirectHitCounts = 0;
        // Float.MIN_VALUE is the smallest positive float, not a negative value.
        float minDirectHitGeoLevel = MIN_HIT_LEVEL;
        for (TreeNode child : m_children) {
            // Count the total hit tags for the child and its grand children
            int hits = child.getQueryHits().size();
            if (hits > maxHits) {
                maxHits = hits;
                maxDirectHitCounts = child.getDirectHitCounts();
                minDirectHitGeoLevel = child.getAvgDirectHitGeoLevel();
                bestMatchChild = child;
            } else if (hits == maxHits) {
                if (bestMatchChild == null || isBetterMatchChild(child, maxDirectHitCounts, minDirectHitGeoLevel)) {
                    maxDirectHitCounts = child.getDirectHitCounts();
                    minDirectHitGeoLevel = child.getAvgDirectHitGeoLevel();
                    bestMatchChild = child;
                }
            }
        }

        if (bestMatchChild != null) {
            // Descends the chosen child; the path ends at the first node with no qualifying child.
            return bestMatchChild.getMostHitsPath().prepend(m_hitData);
        }

        return new RootPath().append(m_hitData);
    }
    
    //break tie by: #1) choose the child with more direct hit counts from the set 
    //              #2) choose the child with lower direct hit level
    private boolean isBetterMatchChild(TreeNode _child, int _maxDirectHitCounts, float _minDirectHitGeoLevel){
        // More direct hits win; on equal counts the lower average depth wins, and full equality
        // keeps the earlier child.
        return ((_child.getDirectHitCounts() > _maxDirectHitCounts) ||
                ((_child.getDirectHitCounts() == _maxDirectHitCounts)
                && (_child.getAvgDirectHitGeoLevel() < _minDirectHitGeoLevel)));
    }
  
    // Determine the total direct query hits of this node and its children, not recursive into their children
    private int getDirectHitCounts(){
        Set<String> result = new HashSet<>();

        if (m_queryHits != null) {
            result.addAll(m_queryHits);
        }
        for (TreeNode child : m_children) {
            if (child.m_queryHits != null){
                result.addAll(child.m_queryHits);
            }
        } 
        return result.size();
    }
    
    //compute average geo-level depth of the direct hits of this node and its children
    private float getAvgDirectHitGeoLevel() {
        float sum = 0.0f;
        float cnt = 0.0f;
        if (m_queryHits != null) {
            GeoLevel lvl = getHitData().getGeoLevel();
            if (lvl != null) {
                // Only directly hit nodes with a known level count; world adds -1, so the average
                // can be negative.
                sum += lvl.depth;
                cnt++;
            }
        }

        for (TreeNode child : m_children) {
            if (child.m_queryHits != null) {
                GeoLevel lvl = child.getHitData().getGeoLevel();
                if (lvl != null) {
                    sum += lvl.depth;
                    cnt++;
                }
            }
        }

        // With no counted hits the result is just above 0, so it loses a tie to an average of 0 or
        // less.
        return cnt > 0.0f ? sum / cnt : MIN_HIT_LEVEL;
    }
    
    public TreeNode augmentWith(TreeNode _node) {
        // Only the hit data merges; children, parent and query hits are left unchanged.
        m_hitData.augmentWith(_node.m_hitData);
        return this;
    }

    @Override
    public String toString() {
        return m_hitData.toString();
    }

    public HitData getHitData() {
        return m_hitData;
    }

}
