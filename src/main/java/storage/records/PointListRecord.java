/*
 * Record keyed by an Integer id that holds a list of x/y points.
 */
package storage.records;

import java.util.List;

public class PointListRecord implements Identifiable {
    public Integer id;
    public List<Point2> points;

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Plain coordinate pair; the no-argument constructor leaves x and y at 0.0.
     */
    public static class Point2 {
        public Point2() {
        }

        public Point2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double x;
        public double y;
    }
}
