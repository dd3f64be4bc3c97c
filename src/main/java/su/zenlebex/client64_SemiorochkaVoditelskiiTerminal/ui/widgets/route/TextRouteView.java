/*
 * Shows one order as a vertical text list: its origin, then its named or addressed waypoints, then
 * its destination. A line with a marker per place runs down the left edge, and a dot can
 * optionally show the current position between the two relevant places. A single method,
 * layoutRoute, does both jobs: with a null canvas it only measures for onMeasure, and with a real
 * canvas it draws for onDraw. It caches the measured bounds in contentBounds and the last measure
 * specs, and invalidateLayout drops that cache whenever the position, waypoints or order change.
 * The marker coordinates kept from the last draw, together with touchPoint, let findPlaceAt map a
 * tap back to a Place. setOrder must run before the view is measured or drawn, because onMeasure
 * and onDraw read order without a null check.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.support.AppLog;
import app.support.StringUtils;
import app.support.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.GeoPoint;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.Point;

public class TextRouteView extends View implements RouteViewContract {
    private Context context;
    Paint baseLargePaint;
    Paint noteLargePaint;
    Paint baseSmallPaint;
    Paint noteSmallPaint;
    /**
     * Starts non-null, so a position dot can be drawn before any updatePosition call.
     */
    private GeoPoint position = new GeoPoint(53.273735, 56.8681171);
    private Order order = null;
    /**
     * Marker centres from the last drawing pass. Index 0 is the origin, and later entries follow
     * the listed places in route order. findPlaceAt depends on this order.
     */
    private List<Point> points = new ArrayList<>();

    /**
     * Union of every text area from the last layout plus the left marker column. Null means
     * onMeasure must run layoutRoute again.
     */
    Rect contentBounds = null;
    /**
     * Measure specs from the last layout. If any of them changes, onMeasure runs layoutRoute
     * again.
     */
    Integer lastWidthMode = null;
    Integer lastWidthSize = null;
    Integer lastHeightMode = null;
    Integer lastHeightSize = null;

    public TextRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * Both coordinates are needed: a null lat or lon clears position, which suppresses the
     * location dot. An existing GeoPoint is updated in place rather than replaced.
     */
    @Override
    public void updatePosition(Double lon, Double lat, Double dir) {
        if (null != lat && null != lon) {
            if (null == position)
                position = new GeoPoint(lon, lat, dir);
            else
                position.set(lon, lat, dir);
        } else {
            position = null;
        }
        // Clears the measure cache as well as redrawing, the same path used by order and waypoint
        // changes.
        invalidateLayout();
    }

    /**
     * The layout editor preview cannot resolve the runtime theme, so edit mode falls back to a
     * fixed style.
     */
    protected int getThemeId() {
        return isInEditMode() ? R.style.SkatTheme_Default : ThemeUtils.getThemeStyle(getContext());
    }

    @Override
    public void updateWaypoints() {
        invalidateLayout();
    }

    public void invalidateLayout() {
        // Without this reset, onMeasure would reuse stale bounds whenever the measure specs stayed
        // the same, even though the text had changed.
        contentBounds = null;
        invalidate();
        // A new order can change the text height, so the view is re-measured as well as redrawn.
        requestLayout();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initPaints() {
        // Four paints cover two sizes (large for the origin, small for the other places) in two
        // colours (base for addresses, note for names and the location dot).
        baseLargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        baseLargePaint.setColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        baseLargePaint.setTextSize(1f * ThemeUtils.getThemeDimensionPixels(getContext(), R.attr.largeFontSize));

        noteLargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteLargePaint.setColor(ThemeUtils.getThemeColorOrDefault(getContext(), R.attr.noteFontColor, true));
        noteLargePaint.setTextSize(1f * ThemeUtils.getThemeDimensionPixels(getContext(), R.attr.largeFontSize));

        baseSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        baseSmallPaint.setColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        baseSmallPaint.setTextSize(1f * ThemeUtils.getThemeDimensionPixels(getContext(), R.attr.baseFontSize));

        noteSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteSmallPaint.setColor(ThemeUtils.getThemeColorOrDefault(getContext(), R.attr.noteFontColor, true));
        noteSmallPaint.setTextSize(1f * ThemeUtils.getThemeDimensionPixels(getContext(), R.attr.baseFontSize));

        // Only records where a press went down, for callers of findPlaceAt. Returning false lets
        // normal click handling continue.
        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPoint.set((int) event.getX(), (int) event.getY());
                }
                return false;
            }
        });

        // Gives the layout editor something to render, since no order would be set otherwise.
        if (isInEditMode()) {
            loadDemoOrder();
        }
    }

    /**
     * Builds a sample order with an origin, a destination and three waypoints, two of them without
     * a name, so both the name line and the address line paths appear in the preview.
     */
    public void loadDemoOrder() {
        Order order = new Order();
        Place place = new Place(52.39555, 55.748767);
        place.setName("Музей экологии и охраны природы");
        place.setStreet("Шамиля Усманова");
        place.setHouse("31/13");
        order.setFromPlace(place);

        place = new Place(52.429633, 55.740521);
        place.setName("Электротехника в быту");
        place.setStreet("Холмогорова");
        place.setHouse("70");
        order.setToPlace(place);

        List<Place> waypoints = new ArrayList<>();
        place = new Place(53.213089, 56.872344);
        place.setStreet("Майская");
        place.setHouse("15");
        waypoints.add(place);
        place = new Place(52.416501, 55.731484);
        place.setName("Велик");
        place.setStreet("Орджоникидзе");
        place.setHouse("22");
        waypoints.add(place);
        place = new Place(53.200055, 56.851623);
        place.setStreet("Оружейника Драгунова");
        place.setHouse("68");
        waypoints.add(place);
        order.setWaypoints(waypoints);

        setOrder(order);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no origin there is nothing to list or connect, and layoutRoute would return at once
        // anyway.
        if (!order.hasFromPlace()) {
            return;
        }

        drawRoute(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The boxed last* values unbox in these comparisons, so the specs are compared by value.
        if (contentBounds == null
                || lastWidthMode == null
                || lastWidthSize == null
                || lastHeightMode == null
                || lastHeightSize == null
                || lastWidthMode != widthMode
                || lastWidthSize != widthSize
                || lastHeightMode != heightMode
                || lastHeightSize != heightSize) {
            // UNSPECIFIED passes null, so layoutRoute falls back to the current getWidth() or
            // getHeight(). If that is 0 the text is laid out unbounded.
            layoutRoute(null,
                    widthMode == MeasureSpec.EXACTLY
                            || widthMode == MeasureSpec.AT_MOST
                            ? widthSize
                            : null,
                    heightMode == MeasureSpec.EXACTLY
                            || heightMode == MeasureSpec.AT_MOST
                            ? heightSize
                            : null);
            lastWidthMode = widthMode;
            lastWidthSize = widthSize;
            lastHeightMode = heightMode;
            lastHeightSize = heightSize;
        }
        // contentBounds.left stays 0 because it began at x 0, so the width is effectively the
        // right edge. With no origin contentBounds stays null and the content size is 0.
        int viewWidth = contentBounds != null ? contentBounds.left + contentBounds.right : 0;
        int viewHeight = contentBounds != null ? contentBounds.top + contentBounds.bottom : 0;
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                viewWidth = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                // For example, an AT_MOST limit of 400 with content reaching 320 gives 320, while
                // EXACTLY always takes the spec size.
                viewWidth = Math.min(widthSize, viewWidth);
                break;
        }
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                viewHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                viewHeight = Math.min(heightSize, viewHeight);
                break;
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public void setOrder(Order order) {
        // The order is not copied, so later edits to it show only after updateWaypoints or another
        // invalidation.
        this.order = order;
        invalidateLayout();
    }

    private void layoutRoute(Canvas canvas, Integer forceWidth, Integer forceHeight) {
        if (!order.hasFromPlace()) {
            return;
        }

        // A null canvas means measure only: the painters compute areas without drawing, and points
        // is not published.
        boolean measure = canvas == null;
        int width = forceWidth == null ? getWidth() : forceWidth;
        int height = forceHeight == null ? getHeight() : forceHeight;

        TextBlockPainter textLargePainter = new TextBlockPainter(canvas, noteLargePaint);
        TextBlockPainter baseLargePainter = new TextBlockPainter(canvas, baseLargePaint);
        TextBlockPainter textSmallPainter = new TextBlockPainter(canvas, noteSmallPaint);
        TextBlockPainter baseSmallPainter = new TextBlockPainter(canvas, baseSmallPaint);

        // All marker geometry scales from the large line height. For a height of 40 this gives
        // radius 10, dot radius 6, text x-offset round(10 + 20) = 30, marker x 10 and a gap of 14
        // between places.
        float radius = textLargePainter.getLineHeight() * 0.25f;
        float radiusDot = textLargePainter.getLineHeight() * 0.15f;
        int xOffset = Math.round(radius + textLargePainter.getLineHeight() * .5f);
        int wpXOffset = Math.round(radius);
        int ySpace = Math.round(textLargePainter.getLineHeight() * 0.35f);
        // A width or height of 0 counts as unbounded. Otherwise the text stops xOffset short of
        // the right edge, mirroring the left column.
        int endX = width == 0 ? Integer.MAX_VALUE : (width - xOffset);
        int endY = height == 0 ? Integer.MAX_VALUE : (height + 0);
        Rect bounds = new Rect(xOffset, 0, endX, endY);

        List<Point> points = new ArrayList<>();

        // Starting at x 0 with width xOffset makes the marker column part of the measured content.
        contentBounds = new Rect(0, 0, xOffset, 0);

        Place place = order.getFromPlace();

        // The origin always gets a marker at its first line's centre, even when only the
        // placeholder text follows.
        points.add(new Point(wpXOffset, bounds.top + Math.round(textLargePainter.getLineHeight() * .5f))); // origin

        if (!StringUtils.isEmpty(place.getName())) {
            contentBounds.union(textLargePainter.drawText(place.getName(), bounds, true, measure));
            // Each block starts below the lowest text so far, because contentBounds.bottom is the
            // bottom of the union of all earlier blocks.
            bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
        }
        // Emptiness is tested with toString(), while formatAddress supplies the text that is
        // shown.
        if (!StringUtils.isEmpty(place.toString())) {
            contentBounds.union(baseLargePainter.drawText(place.formatAddress(getContext()), bounds, true, measure));
            bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
        } else if (StringUtils.isEmpty(place.getName())) {
            String s = getContext().getString(R.string.point_has_coordinates_only);
            contentBounds.union(baseLargePainter.drawText(s, bounds, true, measure));
            bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
        }
        bounds.set(bounds.left, bounds.top + ySpace, bounds.right, bounds.bottom);

        List<Place> waypoints = order.getWaypoints();
        if (null != waypoints && waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                place = waypoints.get(i);
                // A waypoint with neither a name nor an address gets no marker, no text and no
                // gap. As a result, marker indices count only non-empty places.
                if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString())) {
                    points.add(new Point(wpXOffset, bounds.top + Math.round(textSmallPainter.getLineHeight() * .5f))); // may be wp
                }
                if (!StringUtils.isEmpty(place.getName())) {
                    contentBounds.union(textSmallPainter.drawText(place.getName(), bounds, true, measure));
                    bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
                }
                if (!StringUtils.isEmpty(place.toString())) {
                    contentBounds.union(baseSmallPainter.drawText(place.formatAddress(getContext()), bounds, true, measure));
                    bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
                }
                if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString())) { // if not empty
                    bounds.set(bounds.left, bounds.top + ySpace, bounds.right, bounds.bottom);
                }
            }
        }

        if (order.hasToPlace()) {
            place = order.getToPlace();
            if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString())) {
                // The destination uses the small paints like the waypoints, and it gets a marker
                // under the same emptiness rule.
                points.add(new Point(wpXOffset, bounds.top + Math.round(textSmallPainter.getLineHeight() * .5f))); // may be an extra wp
            }
            if (!StringUtils.isEmpty(place.getName())) {
                contentBounds.union(textSmallPainter.drawText(place.getName(), bounds, true, measure));
                bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
            }
            if (!StringUtils.isEmpty(place.toString())) {
                contentBounds.union(baseSmallPainter.drawText(place.formatAddress(getContext()), bounds, true, measure));
                bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
            }
        }
        if (!measure) {
            // draw route brush and points
            if (points.size() > 1) {
                Point wpFirst = points.get(0); // origin
                Point wpLast = points.get(points.size() - 1); // destination
                // Three parallel lines one pixel apart draw a route bar three pixels wide from the
                // origin marker to the last marker.
                canvas.drawLine(wpFirst.x, wpFirst.y, wpLast.x, wpLast.y, baseLargePaint);
                canvas.drawLine(wpFirst.x - 1, wpFirst.y, wpLast.x - 1, wpLast.y, baseLargePaint);
                canvas.drawLine(wpFirst.x + 1, wpFirst.y, wpLast.x + 1, wpLast.y, baseLargePaint);
                canvas.drawCircle(wpFirst.x, wpFirst.y, radius, baseLargePaint);

                // draw waypoints
                points.remove(0);
                for (Point point : points) {
                    canvas.drawCircle(point.x, point.y, radiusDot, baseLargePaint);
                }
                points.add(0, wpFirst);

                if (null != position) {
                    // Rebuilds the listed places in route order with the same name-or-address test
                    // used for the markers, so a sequence index can pick the matching marker in
                    // points.
                    List<Place> sequence = new ArrayList<>();
                    if (null != order.getFromPlace() && (!StringUtils.isEmpty(order.getFromPlace().toString()) || !StringUtils.isEmpty(order.getFromPlace().getName())))
                        sequence.add(order.getFromPlace());
                    if (null != waypoints && waypoints.size() > 0)
                        for (Place wp : waypoints)
                            if (null != wp && (!StringUtils.isEmpty(wp.toString()) || !StringUtils.isEmpty(wp.getName())))
                                sequence.add(wp);
                    if (null != order.getToPlace() && (!StringUtils.isEmpty(order.getToPlace().toString()) || !StringUtils.isEmpty(order.getToPlace().getName())))
                        sequence.add(order.getToPlace());

                    // draw current location dot
                    if (sequence.size() > 1 && null != position) {
                        List<Place> sequenceS = new ArrayList<>(sequence);
                        // A copy sorted by squared distance to position. Its first entry is the
                        // nearest place.
                        Collections.sort(sequenceS, new Comparator<Place>() {
                            @Override
                            public int compare(Place lhs, Place rhs) {
                                double distanceA = lhs.distanceSquared(position);
                                double distanceB = rhs.distanceSquared(position);
                                return distanceA == distanceB ? 0 : (distanceA < distanceB ? -1 : +1);
                            }
                        });

                        Place closestPlace = sequenceS.get(0);
                        // The ranks in distance order of the nearest place's route neighbours; -1
                        // means that neighbour does not exist.
                        int index = sequence.indexOf(closestPlace);
                        int indexPrev = -1;
                        int indexNext = -1;
                        if (index > 0)
                            indexPrev = sequenceS.indexOf(sequence.get(index - 1));
                        if (index < sequence.size() - 1)
                            indexNext = sequenceS.indexOf(sequence.get(index + 1));
                        // The reference place is the closer of the two route neighbours. If only
                        // the next neighbour exists, it is that one. If only the previous
                        // neighbour exists, the second nearest place overall is used.
                        Place farthestPlace = sequenceS.get(1);
                        if (indexPrev != -1 && indexNext != -1)
                            farthestPlace = sequenceS.get(Math.min(indexPrev, indexNext));
                        else if (indexPrev == -1 && indexNext != -1)
                            farthestPlace = sequenceS.get(indexNext);
                        Point a = -1 < (index = sequence.indexOf(closestPlace)) ? points.get(index) : null;
                        // Nothing is drawn unless setShowPosition(true) was called.
                        if (showPosition && null != a) {
                            double distanceA = closestPlace.distanceSquared(position);

                            AppLog.logDebug("TextRouteView", "Distance to closest place " + distanceA);

                            if (null != farthestPlace) {
                                double distanceB = farthestPlace.distanceSquared(position);

                                AppLog.logDebug("TextRouteView", "Distance to second closest place " + distanceB);
                                AppLog.logDebug("TextRouteView", "Closest place is " + sequence.get(index).toString());
                                if (-1 != (index = sequence.indexOf(farthestPlace))) {
                                    AppLog.logDebug("TextRouteView", "Second closest place is " + sequence.get(index).toString());
                                    Point b = points.get(index);
                                    // The dot moves from the nearest marker toward the other in
                                    // proportion to the squared distances. For dA = 1 and dB = 3
                                    // the factor is 25%, so with a.y 100 and b.y 180 the dot sits
                                    // at y 120.
                                    double factor = 100 * distanceA / (distanceB + distanceA);
                                    AppLog.logDebug("TextRouteView", "Distance in percent from closest place " + factor + "%");
                                    int offset = (int) Math.round(factor * (b.y - a.y) / 100.0);
                                    canvas.drawCircle(a.x, a.y + offset, radiusDot, noteLargePaint);
                                } else
                                    AppLog.logDebug("TextRouteView", "Second closest place does not exists");
                            } else {
                                canvas.drawCircle(a.x, a.y, radiusDot, noteLargePaint);
                            }
                        }
                    }
                }
            } else if (points.size() > 0) {
                // A lone origin marker gets only its circle, with no bar.
                Point wpFirst = points.get(0);
                canvas.drawCircle(wpFirst.x, wpFirst.y, radius, baseLargePaint);
            }

            // Published only after drawing, so findPlaceAt sees on-screen coordinates.
            this.points = points;
        }
    }

    private boolean showPosition = false;

    /**
     * Takes effect on the next draw, because nothing is invalidated here.
     */
    public void setShowPosition(boolean showPosition) {
        this.showPosition = showPosition;
    }

    private void drawRoute(Canvas canvas) {
        layoutRoute(canvas, null, null);
    }

    /**
     * Written by the touch listener on each ACTION_DOWN, so callers can pass it to findPlaceAt.
     */
    public Point touchPoint = new Point();

    /**
     * Returns the listed place whose marker is nearest to p, or null when no marker is drawn or
     * the nearest one is 1000 or more away.
     */
    public Place findPlaceAt(final Point p) {
        if (null == points || points.size() == 0) {
            return null;
        }

        List<Point> sortedPoints = new ArrayList<>(points);

        // Sorts a copy, so points keeps its route order for the index lookup below.
        Collections.sort(sortedPoints, new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                return lhs.distanceTo(p) < rhs.distanceTo(p) ? -1 : 1;
            }
        });

        Point approachPoint = sortedPoints.get(0);

        if (p.distanceTo(approachPoint) < 1000) {
            int index = points.indexOf(approachPoint);
            if (index == 0) {
                return order.getFromPlace();
            } else if (order.hasWaypoints()) {
                // Markers after the origin count only waypoints with a name or address. Marker n
                // therefore maps to the nth such waypoint: with waypoints [empty, A, B], marker 1
                // gives A, marker 2 gives B and marker 3 gives the destination.
                int n = 0;
                for (Place wp : order.getWaypoints()) {
                    if ((!StringUtils.isEmpty(wp.getName()) || !StringUtils.isEmpty(wp.toString())) && ++n == index) {
                        return wp;
                    }
                }
            }
            // A marker index beyond the counted waypoints belongs to the destination.
            return order.getToPlace();
        }

        return null;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public GeoPoint getPosition() {
        return position;
    }

    /**
     * Wraps and places text blocks top-down for one paint. When the canvas is null it only
     * measures and returns the areas the text would cover.
     */
    private class TextBlockPainter {
        private Paint paint;
        private Canvas canvas;

        public TextBlockPainter(Canvas canvas, Paint p) {
            this.canvas = canvas;
            paint = p;
        }

        /**
         * Greedy wrap: each word is appended while the joined line fits. Tracing "a b c" where
         * only "a b" fits gives ["a b", "c"]. Text with fewer than two words comes back as one
         * line, however wide it is.
         */
        private List<String> wrapText(String text, int width) {
            List<String> lines = new ArrayList<>();
            // Empty or null text yields a single empty entry, which drawText treats as no content.
            if (StringUtils.isEmpty(text)) {
                lines.add(text);
                return lines;
            }
            String[] words = text.split("\\s+");
            if (words.length < 2) {
                lines.add(text);
                return lines;
            }
            String carrier = words[0], carrierOnce = "";
            boolean cutOnce = false;
            for (int i = 1; i < words.length; i++) {
                carrierOnce = carrier + " " + words[i];
                if (measureWidth(carrierOnce) > width) {
                    lines.add(carrier);
                    carrier = words[i];
                    cutOnce = true;
                } else {
                    carrier = carrierOnce;
                    cutOnce = false;
                }
            }
            // If the last word fitted, carrierOnce equals carrier. Otherwise carrier holds the
            // word that was moved to a new line.
            if (!cutOnce)
                lines.add(carrierOnce);
            else
                lines.add(carrier);
            return lines;
        }

        private int measureWidth(String s) {
            return Math.round(paint.measureText(s));
        }

        public int getLineHeight() {
            // The font's recommended line spacing plus 5 pixels of padding.
            return Math.round(paint.getFontMetricsInt(null) * 1f + 5);
        }

        private Rect drawTextLine(String line, int x, int y, boolean measure) {
            int h = getLineHeight();
            // Places the baseline three quarters down the line box, so the returned rect's top is
            // the text block's top.
            int baseline = y + Math.round(h * 0.75f);
            if (!measure) {
                canvas.drawText(line, x, baseline, paint);
            }
            // The area is returned even when only measuring, so measure and draw passes produce
            // identical layouts.
            return new Rect(x, y, x + measureWidth(line), y + h);
        }

        public Rect drawText(String text, Rect rect, boolean wrapBreakLines, boolean measure) {
            int w = rect.width();
            int x = rect.left;
            int y = rect.top;
            int height = 0;
            List<String> lines = wrapText(text, w);
            // Empty text returns a zero-size rect at the top-left corner, so a union with
            // contentBounds adds no height.
            if (StringUtils.isEmpty(lines.get(0)))
                return new Rect(x, y, x, y);
            else {
                Rect area = drawTextLine(lines.get(0), x, y, measure);
                height = getLineHeight();
                // Without wrapBreakLines only the first wrapped line is drawn. Otherwise the lines
                // are stacked one line height apart, and the result is that many lines tall.
                if (wrapBreakLines) {
                    for (int i = 1; i < lines.size(); i++) {
                        if (StringUtils.isEmpty(lines.get(i)))
                            break;
                        area.union(drawTextLine(lines.get(i), x, y + height, measure));
                        height += getLineHeight();
                        if (lines.size() <= i + 1)
                            break;
                    }
                }
                return area;
            }
        }
    }
}
