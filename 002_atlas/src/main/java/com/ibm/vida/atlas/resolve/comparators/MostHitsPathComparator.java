package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.struct.tree.TreeNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A comparator preferring the node that shares the longest common path with the path that has the most hits.
 */
class MostHitsPathComparator extends TreeNodeComparator {
    /**  MostHitsPathComparator*/
    private static final long serialVersionUID = -1L;
    private static final int MINSIZE = 2;
    private RootPath m_mostHitsPath;

    /**
     * create this comparator with the given most hits path.
     * @param _mostHitsPath the path with the most hits; only used when longer than {@link #MINSIZE}
     */
    MostHitsPathComparator(RootPath _mostHitsPath) {
        m_mostHitsPath = _mostHitsPath;
    }

    /**
     * Java serialization of this comparator always throws UnsupportedOperationException.
     * Serializing any comparator that holds this one fails the same way.
     */
    private void writeObject(ObjectOutputStream _out) throws IOException {
        throw new UnsupportedOperationException();
    }

    private void readObject(ObjectInputStream _in) throws IOException, ClassNotFoundException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        // A most-hits path of MINSIZE elements or fewer, or a null one, makes this comparator
        // neutral. The path needs at least 3 elements to count.
        if (m_mostHitsPath != null && m_mostHitsPath.size() > MINSIZE) {
            int aMostHitsPathLength = m_mostHitsPath.getCommonLength(_a.getRootPath());
            int bMostHitsPathLength = m_mostHitsPath.getCommonLength(_b.getRootPath());

            // Log message of the current information
            log2("mostHitsPathLength {} {}", aMostHitsPathLength, bMostHitsPathLength);

            // The longer shared prefix wins. For example, with a 4-element most-hits path, a node
            // sharing 3 beats one sharing 2.
            if (aMostHitsPathLength > bMostHitsPathLength) {
                return -1;
            } else if (aMostHitsPathLength < bMostHitsPathLength) {
                return 1;
            }
        }

        return 0;
    }
}
