package compare;

public final class Comparables extends ComparatorBase {
    public static Comparable min(Comparable c1, Comparable c2) {
        return Comparison.min(c1, c2);
    }
}
