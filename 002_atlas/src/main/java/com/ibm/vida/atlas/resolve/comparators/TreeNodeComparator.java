/*
 * Lets comparators nest as a tree. A composite holds an ordered list of child comparators, and
 * compare walks them in order, returning the first non-zero result, or 0 when all tie or there are
 * no children. Construction keeps only non-null children, pushes the logger down the whole
 * subtree, and numbers each node's depth from 0 at the root so debug lines are indented by depth.
 * Leaf subclasses override compare and log through log, log1 and log2. Java serialization is
 * refused because writeObject and readObject both throw.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.tree.TreeNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/*************************************************************
 * Framework for atlas comparator.
 */
abstract class TreeNodeComparator implements Comparator<TreeNode>, Serializable {

	private static final long serialVersionUID = -1L;
	
	private static final String INDENTATION = "    ";
	private static final int NEXT = 1;
	
	private Logger m_logger;
	/**
	 * List order is priority order. It is filled only in the constructor.
	 */
	private final List<TreeNodeComparator> m_children;
	/**
	 * Depth in the comparator tree: the root is 0, its children 1, grandchildren 2. It drives log
	 * indentation and root-only log lines.
	 */
	private int m_level;
		
	/**
	 * Used by leaf comparators. A leaf starts with no children and the no-op logger until its
	 * parent's constructor overwrites the logger through setLogger.
	 */
	public TreeNodeComparator() {
		this(null, null);
	}
	
	public TreeNodeComparator(Logger _logger, List<TreeNodeComparator> _children) {
		m_children = new ArrayList<>();
		
		if (_children != null) {
			_children.stream()
				.filter(_child -> _child != null)
				.forEach(_child -> m_children.add(_child));
		}
		
		// Children are built before their parent, so this call replaces whatever logger they set
		// for themselves. The raw argument is passed down, so null becomes the no-op logger at
		// every level.
		setLogger(_logger);

		m_level = 0;
		// A nested composite first numbers its own children from 0. The outer constructor then
		// renumbers the whole subtree, giving child 1 and grandchild 2.
		setChildrenLevel(m_level);
	}
	
	private TreeNodeComparator setLogger(Logger _logger) {
		if (_logger == null) {
			m_logger = NOPLogger.NOP_LOGGER;
		}
		else {
			m_logger = _logger;
		}
		
		m_children.forEach(_child -> _child.setLogger(_logger));
		
		return this;
	}
	
	private void setChildrenLevel(int _parentLevel) {
		m_children.forEach(_child -> {
			_child.m_level = _parentLevel + NEXT; 
			_child.setChildrenLevel(_child.m_level);
		});
	}
	
	/**
	 * The thread id and one indentation are followed by one more indentation per level, so level 2
	 * yields the id plus three indentations. Output goes at debug level only.
	 */
	private void indentLog(final int _level, final String _format, final Object... _argArray) {
		StringBuilder sb = new StringBuilder()
			.append(Thread.currentThread().getId())
			.append(INDENTATION);
		
		for (int i = 0; i < _level; i++) {
			sb.append(INDENTATION);
		}
		sb.append(_format);
		
		final String format = sb.toString();
		m_logger.debug(format, _argArray);
	}
	
	protected void log(final String _format, final Object... _argArray) {
		indentLog(m_level, _format, _argArray);
	}
	
	protected void log1(final String _format, final Object... _argArray) {
		indentLog(m_level + NEXT, _format, _argArray);
	}
	
	protected void log2(final String _format, final Object... _argArray) {
		// 2 steps after the current level
		indentLog(m_level + NEXT + NEXT, _format, _argArray);
	}
	
	@Override
	public int compare(TreeNode _a, TreeNode _b) {
		
		// Only the root logs the header and the equal-match line, so nested composites do not
		// repeat them.
		if (m_level == 0) {
			log1("Comparing [{}] to [{}]",  _a.getHitData().getFullName(), _b.getHitData().getFullName());
		}
		
		// The 1-based i is used only in the log text; the list is read at i-1.
		for (int i = 1; i <= m_children.size(); i++) {
			final TreeNodeComparator comparator = m_children.get(i-1);
			
			log2("trying {}th comparator: {}", i, comparator.getClass().getSimpleName());
			
			final int result = comparator.compare(_a, _b);
			
			if (result < 0) {				
				log2("[{}] is better match", _a.getHitData().getFullName());
				return result;
			}
			else if (result > 0) {
				log2("[{}] is better match", _b.getHitData().getFullName());
				return result;
			}
		}

		if (m_level == 0) {
			log2("Equal match");
		}
		
		return 0;
	}
	
	private void writeObject(ObjectOutputStream _out) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	private void readObject(ObjectInputStream _in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException();
	}
}
