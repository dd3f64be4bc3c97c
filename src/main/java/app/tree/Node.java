/*
 * Base of immutable path nodes whose hash is computed once and passed to the constructor. The
 * static helpers build that hash with ANTLR's MurmurHash, from the parent and index or from
 * nothing for an empty path. hashCode is final and returns the stored value, so everything that
 * feeds the hash must stay unchanged after construction.
 */
package app.tree;

import com.github.jknack.handlebars.internal.antlr.misc.MurmurHash;

/**
 * Узел пути (как PredictionContext в ANTLR): хеш считается один раз при создании
 */
public abstract class Node {
    private static final int INITIAL_HASH = 1;

    // пустой путь: без родителя, индекс Integer.MAX_VALUE
    public static final PathNode EMPTY = new PathNode(null, Integer.MAX_VALUE);

    private final int cachedHashCode;

    Node(int cachedHashCode) {
        this.cachedHashCode = cachedHashCode;
    }

    static int computeEmptyHash() {
        return MurmurHash.finish(MurmurHash.initialize(INITIAL_HASH), 0);
    }

    /**
     * Mixes two values, the parent's hash and the index, so finish is given the count 2.
     */
    static int computeHash(Node parent, int index) {
        int hash = MurmurHash.initialize(INITIAL_HASH);
        hash = MurmurHash.update(hash, parent);
        hash = MurmurHash.update(hash, index);
        return MurmurHash.finish(hash, 2);
    }

    public abstract Node getParent(int level);

    public abstract int getIndex(int level);

    public abstract int getLength();

    @Override
    public final int hashCode() {
        return cachedHashCode;
    }
}
