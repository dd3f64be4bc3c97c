/*
 * Node that holds one index and a link to a parent node, forming a path read from this node back
 * toward its root. The factory returns the shared EMPTY node for the empty index with no parent,
 * and builds a new node otherwise. The constructor computes the hash once, from the parent and
 * index, or with the empty-hash routine when there is no parent.
 */
package app.tree;

public class PathNode extends Node {
    public final Node parent;
    public final int index;

    PathNode(Node parent, int index) {
        super(parent != null
            ? computeHash(parent, index)
            : computeEmptyHash());
        this.parent = parent;
        this.index = index;
    }

    // Integer.MAX_VALUE marks the empty index
    public static PathNode of(Node parent, int index) {
        // Only the pair of the empty index and a null parent maps to EMPTY; MAX_VALUE with a
        // parent builds an ordinary node.
        if (index == Integer.MAX_VALUE && parent == null) {
            return EMPTY;
        }
        return new PathNode(parent, index);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PathNode)) {
            return false;
        }
        // The cheap hash comparison comes first. Equality also requires a non-null parent, so a
        // node without a parent equals only itself.
        if (hashCode() != obj.hashCode()) {
            return false;
        }
        PathNode peer = (PathNode) obj;
        return index == peer.index && parent != null && parent.equals(peer.parent);
    }

    @Override
    public String toString() {
        String path = parent != null ? parent.toString() : "";
        if (path.length() == 0) {
            if (index == Integer.MAX_VALUE) {
                return "$";
            }
            return String.valueOf(index);
        }
        // The index comes before the parent's text: with a parent printing "2", index 7 gives "7
        // 2". A parent printing an empty string leaves just the index, or "$" for the empty index.
        return index + " " + path;
    }

    @Override
    public Node getParent(int level) {
        // A single-level node ignores level, and getLength reports 1.
        return parent;
    }

    @Override
    public int getIndex(int level) {
        return index;
    }

    @Override
    public int getLength() {
        return 1;
    }
}
