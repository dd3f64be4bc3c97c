/*
 * Holds three fixed integer constants under ordinal names, with no behavior.
 */
package app.resid;

public final class ViewIds {
    public static final int firstId = 2131427330;
    public static final int secondId = 2131427361;
    public static final int thirdId = 2131427373;
}
