/*
 * An ordered list of hits forming a path, whose last element is the leaf. append and prepend
 * return the path for chaining; PathLengthComparator orders paths shortest first, and
 * getCommonLength measures a shared prefix.
 */
package com.ibm.vida.atlas.persist.hit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class RootPath extends ArrayList<HitData> {

	private static final long serialVersionUID = -1L;

	public static class PathLengthComparator implements Comparator<RootPath>, Serializable {
		private static final long serialVersionUID = -1295798486830552157L;
		public int compare(RootPath _o1, RootPath _o2) {
			return _o1.size() - _o2.size();
		}
    }

	public RootPath append(HitData _node) {
		this.add(_node);
		return this;
	}

	public RootPath prepend(HitData _node) {
		this.add(0, _node);
		return this;
	}

	public HitData getLeaf() {
		if (this.isEmpty()) {
			return null;
		} else {
			return this.get(this.size() - 1);
		}
	}

	public int getCommonLength(RootPath _path) {		
		if (_path == null) {
			return 0;
		}
		int i;
		for (i = 0; i < this.size() && i < _path.size(); i++) {
			// Compared by identity, not equals; e.g. [A,B,C] against [A,B,D] gives 2, and [A,B]
			// against [A,B,C] also gives 2.
			if (this.get(i) != _path.get(i)) {
				return i;
			}
		}
		return i;
	}

}
