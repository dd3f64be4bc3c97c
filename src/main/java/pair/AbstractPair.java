/*
 * Base for two-element pairs whose subclasses supply left and right. As a Map.Entry it maps the
 * key to left and the value to right, and equals and hashCode follow the entry contract, so a pair
 * equals any entry with an equal key and value. Pairs sort by left, then by right, through
 * CompareToBuilder.
 */
package pair;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;

public abstract class AbstractPair<L, R> implements Map.Entry<L, R>, Comparable<AbstractPair<L, R>>, Serializable {
    abstract public L left();

    abstract public R right();

    @Override
    final public L getKey() {
        return left();
    }

    @Override
    public R getValue() {
        return right();
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes, so a pair whose halves are equal and non-null hashes to 0.
        return (getKey() == null ? 0 : (getKey()).hashCode()) ^ (getValue() == null ? 0 : (getValue()).hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof Map.Entry) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) obj;
            return Objects.equals(getKey(), e.getKey()) && Objects.equals(getValue(), e.getValue());
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + left() + "," + right() + ")";
    }

    @Override
    public int compareTo(AbstractPair<L, R> o) {
        return new CompareToBuilder()
                .append(left(), o.left())
                .append(right(), o.right())
                .toComparison();
    }
}
