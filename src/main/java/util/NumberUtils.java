/*
 * Holds boxed zero, one and minus-one constants for each numeric wrapper type. isNumeric checks
 * whether a string has the form of a Java number literal: either a 0x-prefixed hex number, or a
 * decimal with an optional leading minus, a decimal point, an exponent with a sign, and a type
 * suffix. The scan checks every character but the last in one pass, then checks the last character
 * on its own so suffixes such as L, f or d can be accepted there.
 */
package util;

import org.apache.commons.lang3.StringUtils;

public class NumberUtils {
    public static final Long LONG_ZERO = 0l;
    public static final Long LONG_ONE = 1l;
    public static final Long LONG_MINUS_ONE = -1l;

    public static final Integer INTEGER_ZERO = 0;
    public static final Integer INTEGER_ONE = 1;
    public static final Integer INTEGER_MINUS_ONE = -1;

    public static final Short SHORT_ZERO = (short) 0;
    public static final Short SHORT_ONE = (short) 1;
    public static final Short SHORT_MINUS_ONE = (short) -1;

    public static final Byte BYTE_ZERO = (byte) 0;
    public static final Byte BYTE_ONE = (byte) 1;
    public static final Byte BYTE_MINUS_ONE = (byte)-1;

    public static final Double DOUBLE_ZERO = 0.0D;
    public static final Double DOUBLE_ONE = 1.0D;
    public static final Double DOUBLE_MINUS_ONE = -1.0D;

    public static final Float FLOAT_ZERO = 0.0f;
    public static final Float FLOAT_ONE = 1.0f;
    public static final Float FLOAT_MINUS_ONE = -1.0f;

    public static boolean isNumeric(String str) {

        if (StringUtils.isEmpty(str)) {
            return false;
        }
        char[] chars = str.toCharArray();

        int sz = chars.length;
        // Only a leading minus is skipped; a leading plus fails in the loop ("+5" returns false).
        int i = chars[0] == '-' ? 1 : 0;
        int j;
        // Only a lowercase x prefix counts as hex: "0x1F" and "-0xff" pass, "0x" fails, and "0X1"
        // goes to the decimal path and fails on X.
        if (sz > i + 1 && chars[i] == '0' && chars[i+1] == 'x') {
            i += 2;
            if (i == sz) {
                return false;
            }

            for (j = i; j < chars.length; ++j) {
                if ((chars[j] < '0' || chars[j] > '9') && (chars[j] < 'a' || chars[j] > 'f') && (chars[j] < 'A' || chars[j] > 'F')) {
                    return false;
                }
            }

            return true;
        } else {
            // The loop stops before the last character, which the checks below handle separately.
            --sz;
            // j: whether a sign may follow (right after an exponent marker)
            j = 0;
            boolean foundDigit = false;
            boolean hasExp = false;
            boolean hasDecPoint = false;

            while(true) {
                while(true) {
                    if (i < sz || i < sz + 1 && j != 0 && !foundDigit) {
                        if (chars[i] >= '0' && chars[i] <= '9') {
                            j = 0;
                            foundDigit = true;
                        } else if (chars[i] == '.') {
                            // Rejects a second point or a point after the exponent, as in "1.2.3"
                            // or "1e2.5".
                            if (hasDecPoint || hasExp) {
                                return false;
                            }

                            hasDecPoint = true;
                        } else if (chars[i] != 'e' && chars[i] != 'E') {
                            if (chars[i] != '+' && chars[i] != '-') {
                                return false;
                            }

                            // A sign is allowed only right after e or E: "1e-3" passes, "1-2"
                            // fails.
                            if (j == 0) {
                                return false;
                            }

                            j = 0;
                            foundDigit = false;
                        } else {
                            if (hasExp) {
                                return false;
                            }

                            // An exponent needs a digit before it, so "e5" and ".e5" fail.
                            if (!foundDigit) {
                                return false;
                            }

                            j = 1;
                            hasExp = true;
                        }

                        ++i;
                        continue;
                    }

                    // Trace "1.5e-3": the loop accepts 1, the point, 5, e (j=1) and the minus
                    // (j=0), then the last character 3 is a digit, giving true. "1e" fails on the
                    // last e. "1." passes. "10L" passes, but "1.5L" fails because long suffixes
                    // refuse a point.
                    if (i < chars.length) {
                        return chars[i] >= '0' && chars[i] <= '9' ? true : (chars[i] == 'e' || chars[i] == 'E' ? false : (chars[i] == '.' ? (!hasDecPoint && !hasExp && foundDigit) : (j != 0 || chars[i] != 'd' && chars[i] != 'D' && chars[i] != 'f' && chars[i] != 'F' ? (chars[i] == 'l' || chars[i] == 'L' ? foundDigit && !hasExp && !hasDecPoint : false) : foundDigit)));
                    }

                    // Reached only when nothing follows the minus sign, as in "-", which gives
                    // false.
                    return j == 0 && foundDigit;
                }
            }
        }
    }
}
