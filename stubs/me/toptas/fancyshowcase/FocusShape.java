// Stand-in for me.toptas.fancyshowcase.FocusShape (FancyShowCaseView library, not served here).
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
