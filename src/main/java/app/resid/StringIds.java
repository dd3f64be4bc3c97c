/*
 * Holds one fixed integer constant; the class has no behavior.
 */
package app.resid;

public final class StringIds {
    public static final int firstString = 2131755008;
}
