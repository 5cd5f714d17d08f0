package com.ibm.athena.smartermaps.model;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Node (letter) in a tree. Each node has a letter and also the set of location
 * ids, if it represents the ending character of a name.
 */
public class PrefixTreeNode {

	char letter;
	int prefixCount = -1;
	boolean eow;
	Set<Integer> locationIDs = new HashSet<Integer>();
	/**
	 * Children are searched linearly, so lookup cost grows with the number of distinct next
	 * letters.
	 */
	LinkedList<PrefixTreeNode> children = null;

	PrefixTreeNode(char letter, int prefixCount) {
		this.setLetter(letter);
		this.setPrefixCount(prefixCount);
		this.children = new LinkedList<PrefixTreeNode>();
	}

	/**
	 * If there is a child (link) with this letter, we return it. If not, a null
	 * is returned.
	 */
	PrefixTreeNode findNext(char letter) {
		if (children != null) {
			for (PrefixTreeNode p : children) {
				if (equalsIgnoreCase(p.getLetter(), letter)) {
					return p;
				}
			}
		}
		return null;
	}

	boolean equalsIgnoreCase(char a, char b) {
		if (a == b)
			return true;

		// Comparing single characters in lowercase handles one-to-one case pairs only.
		if (Character.toLowerCase(a) == Character.toLowerCase(b))
			return true;
		else
			return false;
	}

	void setLetter(char letter) {
		this.letter = letter;
	}

	void setPrefixCount(int prefixCount) {
		this.prefixCount = prefixCount;
	}

	void addChild(PrefixTreeNode child) {
		children.add(child);
	}

	void setEOW(boolean eow) {
		this.eow = eow;
	}

	void addLocationID(Integer id) {
		this.locationIDs.add(id);
	}

	public Set<Integer> getLocationIDs() {
		// The stored set is returned, so callers' changes affect the tree.
		return locationIDs;
	}

	public int getPrefixCount() {
		return prefixCount;
	}

	public boolean isEOW() {
		return eow;
	}

	public char getLetter() {
		return letter;
	}

	public LinkedList<PrefixTreeNode> getChildren() {
		return children;
	}

	public String display() {
		StringBuilder sb = new StringBuilder();
		// Format is letter(prefixCount), a line break after a word end, and "->" before each
		// child. Stored "ab" gives "a(0)->b(1)" and then the line break.
		sb.append(letter).append("(").append(this.getPrefixCount()).append(")");
		if (eow) {
			sb.append("\n ");
		}
		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				sb.append("->").append(children.get(i).display());
			}
		}
		return sb.toString();
	}
}
