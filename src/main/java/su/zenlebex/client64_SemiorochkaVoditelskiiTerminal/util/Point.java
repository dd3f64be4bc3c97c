/*
 * Mutable integer screen point with straight-line distance, for example 5.0 from (0,0) to (3,4).
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util;

/**
 * Point on the screen, in pixels.
 */
public class Point {

    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        set(x, y);
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public double distanceTo(Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}
