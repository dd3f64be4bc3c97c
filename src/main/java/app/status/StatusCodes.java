/*
 * Null-tolerant checks on integer status codes: each returns false for null and otherwise compares
 * the value with fixed numbers or ranges.
 */
package app.status;

public class StatusCodes {
    public static boolean isNotOneOrFive(Integer status) {
        if (status == null) return false;
        // 1 and 5 give false; any other non-null value gives true.
        return status != 1 && status != 5;
    }

    public static boolean isSpecialStatus(Integer status) {
        if (status == null) return false;
        // && binds tighter than ||, so the range applies only to the last term: 10, 2 and 51–55
        // except 52 give true, e.g. 53 true, 50 or 52 false.
        return status == 10
                || status == 2
                || status > 50 && status <= 55 && status != 52;
    }

    public static boolean isHighExceptHundred(Integer status) {
        if (status == null) return false;
        return status >= 90 && status != 100;
    }

    // final: cancelled or gone (>= 90), but not completed (100)
    public static boolean isFinalStatus(Integer status) { return isHighExceptHundred(status); }

    public static boolean isAtLeast90(Integer status) {
        if (status == null) return false;
        return status >= 90;
    }

    public static boolean isThreeElevenOrSeven(Integer status) {
        if (status == null) return false;
        return status == 3
                || status == 11
                || status == 7;
    }
}
