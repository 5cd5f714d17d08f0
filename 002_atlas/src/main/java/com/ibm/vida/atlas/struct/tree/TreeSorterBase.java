package com.ibm.vida.atlas.struct.tree;

import com.ibm.vida.atlas.coders.CoderOptions;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.resolve.Sorter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TreeSorterBase extends Sorter<TreeNode> {
  
  protected static final Logger LOGGER = LoggerFactory.getLogger(TreeSorterBase.class);

  protected Tree m_tree = new Tree();
  
  public Tree getTree() {
    return m_tree;
  }

  @Override
  protected List<HitData> postMap(Feature _feature, List<TreeNode> _hits, CoderOptions _options) {
    return _hits.stream().map(_hit -> _hit.getHitData()).collect(Collectors.toList());
  }

  @Override
  protected List<TreeNode> preMap(Feature _query, List<RootPath> _paths, CoderOptions _options) {
    List<TreeNode> hits = new ArrayList<>();
  
    if (_paths != null && !_paths.isEmpty()) {
      buildTree(_paths);
  
      for (RootPath rootpath : _paths) {
        // A path whose leaf is not in the tree is dropped. Paths sharing a leaf add the same node
        // more than once.
        TreeNode hit = m_tree.getNode(rootpath.getLeaf().getId());
  
        if (hit != null) {
          hit.addQuery(_query.getCaption());
          hits.add(hit);
        }
      }
    }
  
    return hits;
  }
  
  /**
   * Build a tree from list of rootpaths
   * @param _paths The list of rootpaths
   */
  public void buildTree(List<RootPath> _paths) {
    // ordered list of RootPaths
    // all the common nodes go to the same parents
    List<RootPath> curPass = _paths;
    List<RootPath> nextPass = new ArrayList<>();

    int lastPassSize = Integer.MAX_VALUE;
    int curPassSize = curPass.size();

    // Each pass retries only the paths whose existing nodes could not yet be placed. The loop
    // stops once a pass is empty or places nothing, so it always ends.
    while (curPassSize > 0 && curPassSize < lastPassSize) {
      for (RootPath rootpath : curPass) {
        if (!addPath(m_tree, rootpath)) {
          nextPass.add(rootpath);
        }
      }

      lastPassSize = curPass.size();
      curPass = nextPass;
      curPassSize = curPass.size();

      // When a pass placed nothing, curPass keeps the leftovers for the forced pass below instead
      // of being reset.
      if (curPassSize > 0 && curPassSize < lastPassSize) {
        nextPass = new ArrayList<>();
        LOGGER.warn("Extra pass attempted to resolve tree.");
      }
    }

    // Leftovers are attached without the ancestor check, so every path still ends up in the tree.
    if (curPassSize > 0) {
      LOGGER.warn("Paths added without ancestor check.");
      for (RootPath rootpath : curPass) {
        addPath(m_tree, rootpath, true);
      }
    }
  }

  protected boolean addPath(Tree _tree, RootPath _path) {
    return addPath(_tree, _path, false);
  }
  

  /**
   * Returns false to defer a path whose node already sits under a parent this path has not reached
   * yet. Nodes added for earlier positions stay in the tree and are found by id on retry.
   */
  protected boolean addPath(Tree _tree, RootPath _path, boolean _skipAncestorCheck) {
    // if node's parent is here, attach to it
    // else save for next round and try again later
    TreeNode curPathParent = _tree.getRoot();
    
    // for each node in the path
    for (int j = 0; j < _path.size(); ++j) {
      TreeNode rootPathNode = new TreeNode(_path.get(j));
      TreeNode node = _tree.getNode(rootPathNode.getHitData().getId());

      // is node already in tree ?
      if (node == null) {
        // node is new - add it
        // curPathParent may not be a member of tree yet
        curPathParent = _tree.addNode(rootPathNode, curPathParent);
      } else if (_skipAncestorCheck || node.hasAncestor(curPathParent)) {
        // we found a partial branch of our path
        curPathParent = node.augmentWith(rootPathNode);
      } else if (!curPathParent.hasAncestor(node.getParent())) {
        // path has node but not a correctly placed ancestor

        // the correct parent hasn't been visited yet or
        // it's somewhere else in the rootpath
        return false;
      } else {
        // the nearest ancestor has been visited
        // reattach rootPathNode where it should be
        curPathParent = node.reparent(curPathParent, rootPathNode);
      }
    }

    return true;
  }

  @Override
  protected boolean preFilter(Feature _feature, RootPath _rootpath, CoderOptions _options) {
    TreeNode leaf = new TreeNode(_rootpath.getLeaf());

    // Without options, every path is kept.
    if (_options == null) {
      return true;
    }

    return addressCondition(_options, leaf) 
        && mapboxPostcodeCondition(_options, leaf)
        && pbPostcodeCondition(_options, leaf);
  }

  /**
   * A leaf with no polygon reference is kept. Otherwise, levels named "post…" need postal results
   * enabled.
   */
  private boolean pbPostcodeCondition(CoderOptions _options, TreeNode _leaf) {
    return _options.getIncludePostal()
        || _leaf.getHitData().getPolyRef() == null
        || !_leaf.getHitData().getPolyRef().getLevelName().startsWith("post");
  }

  private boolean mapboxPostcodeCondition(CoderOptions _options, TreeNode _leaf) {
    return _options.getIncludePostal() || !_leaf.getHitData().getId().startsWith("postcode.");
  }

  private boolean addressCondition(CoderOptions _options, TreeNode _leaf) {
    return _options.getIncludeAddress() || !_leaf.getHitData().getId().startsWith("address.");
  }
  
  /**
   * Log tree to debug if logging level at debug or lower
   */
  public void logTree() {
    if (m_tree != null && LOGGER.isDebugEnabled()) {
      // Branch factor is printed with five decimals, e.g. 0.5 as 0.50000. A missing geo level
      // prints -10000.
      DecimalFormat d = new DecimalFormat("#0.00000");
      m_tree.walkDFS((_node) -> 
        LOGGER.debug(String.format("%s s%s:%d-%s:%d",
          (_node.getLevel() + 1),
          _node.toString(),
          _node.getLevel(),
          d.format(_node.getBranchFactor()),
          (_node.getHitData().getGeoLevel() != null ? 
              _node.getHitData().getGeoLevel().depth : -10000)))
      );
    }
  }

}
