/*
 * Holds four fixed integer constants under ordinal names, with no behavior.
 */
package app.resid;

public final class DrawableIds {
    public static final int firstDrawable = 2130837532;
    public static final int secondDrawable = 2130837533;
    public static final int thirdDrawable = 2130837534;
    public static final int fourthDrawable = 2130837535;
}
