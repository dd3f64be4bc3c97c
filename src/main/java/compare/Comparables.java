/*
 * Returns the lesser of two Comparable values through commons-lang ObjectUtils.min.
 */
package compare;

import org.apache.commons.lang3.ObjectUtils;

public final class Comparables extends ObjectUtils {
    public static Comparable min(Comparable c1, Comparable c2) {
        return ObjectUtils.min(c1, c2);
    }
}
