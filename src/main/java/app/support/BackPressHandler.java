package app.support;

/**
 * A screen that handles the back button itself; MainActivity asks the current screen first.
 */
public interface BackPressHandler {
    // true when the press was consumed
    boolean onBackPressed();
}
