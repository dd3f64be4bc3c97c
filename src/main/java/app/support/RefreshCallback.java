/*
 * Callback with one no-argument refresh notification.
 */
package app.support;

public interface RefreshCallback {
  public void onRefresh();
}
