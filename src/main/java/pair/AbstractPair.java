package pair;

import java.io.Serializable;
import java.util.Map;

import builders.CompareBuilder;
import equality.Equality;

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
        return (getKey() == null ? 0 : (getKey()).hashCode()) ^ (getValue() == null ? 0 : (getValue()).hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof Map.Entry) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) obj;
            return Equality.areEqual(getKey(), e.getKey()) && Equality.areEqual(getValue(), e.getValue());
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + left() + "," + right() + ")";
    }

    @Override
    public int compareTo(AbstractPair<L, R> o) {
        return new CompareBuilder()
                .append(left(), o.left())
                .append(right(), o.right())
                .toComparison();
    }
}
