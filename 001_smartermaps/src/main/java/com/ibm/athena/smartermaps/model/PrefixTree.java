package com.ibm.athena.smartermaps.model;

import java.util.Set;

/**
 * Prefix Tree ranging over the characters of location names. Branches can have
 * a variable number of children, kept in a linked list of sibling nodes and
 * searched linearly.
 */
public class PrefixTree {

	public PrefixTreeNode root;

	PrefixTree() {
		// The root is a sentinel whose letter is never compared. Its count of -1 makes each node's
		// prefixCount its 0-based position in the name.
		root = new PrefixTreeNode('!', -1);
	}

	/**
	 * Insert the address and location ID in the tree
	 */
	protected void insert(AddressIndex address) {
		if (address == null) {
			return;
		}
		// Empty names are not stored, so looking up "" returns null.
		if (address.getName().isEmpty()) {
			return;
		}

		PrefixTreeNode current, next;
		int index;
		current = root;
		String name = address.getName();
		for (index = 0; index < name.length(); index++) {
			// Matching ignores case, so "Paris" and "paris" share nodes, and each node keeps the
			// letter from the first insert.
			next = current.findNext(name.charAt(index));
			if (next != null) {
				current = next;
			} else {
				next = new PrefixTreeNode(name.charAt(index),
						current.prefixCount + 1);
				current.addChild(next);
				current = next;
			}

			// Only the last character's node marks a word end. Ids from repeated inserts
			// accumulate in its set.
			if (index == name.length() - 1) {
				current.setEOW(true);
				current.addLocationID(address.getLocationID());
			}
		}
	}

	/**
	 * Search for 'name' in the tree. If found, the method returns the set of
	 * location IDs, else null.
	 */
	public Set<Integer> getLocationIDs(String name) {
		PrefixTreeNode current, child;
		int index = 0;
		current = root;

		if (current == null) {
			return null;
		}

		for (index = 0; index < name.length(); index++) {
			child = current.findNext(name.charAt(index));
			if (child == null) {
				return null;
			}
			current = child;
		}
		// A prefix of a stored name returns null unless that prefix was inserted itself.
		if (current.isEOW()) {
			return current.getLocationIDs();
		}

		return null;
	}

	public String display() {
		StringBuilder sb = new StringBuilder();
		if (root.children != null) {
			int size = root.children.size();
			for (int i = 0; i < size; i++) {
				sb.append(root.children.get(i).display());
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * @return the root node of the prefix tree
	 */
	public PrefixTreeNode getRoot() {
		return root;
	}
}
