/*
 * Represents a region as an id plus an ordered ring of points kept in a PointListRecord. It loads
 * and writes the region as JSON with a coordinates array of lat/lon objects, and tests whether a
 * position lies inside. fromJson replaces the point list each time, and containsPoint reads that
 * same list through getCoordinates, so the test uses the most recently loaded ring. Each point's x
 * holds latitude and y holds longitude, both in the JSON conversions and in the containment test.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.records.PointListRecord;

public class RegionPolygon extends ParcelableJsonObject {

    /**
     * The field is public and can be replaced, which is why toString checks it for null.
     */
    public PointListRecord regionData = new PointListRecord();

    public static final Parcelable.Creator<RegionPolygon> CREATOR
            = new ModelCreatorFactory<RegionPolygon>().create(RegionPolygon.class);

    public RegionPolygon() {
    }

    public RegionPolygon(JSONObject json) {
        this.fromJson(json);
    }

    public Integer getId() {
        return regionData.id;
    }

    public List<PointListRecord.Point2> getCoordinates() {
        return regionData.points;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        JSONArray coordinates = new JSONArray();
        try {
            obj.put("id", regionData.getId());
            for (PointListRecord.Point2 _p : regionData.points) {
                JSONObject point = new JSONObject();
                point.put("lat", _p.x);
                point.put("lon", _p.y);
                coordinates.put(point);
            }
            obj.put("coordinates", coordinates);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // id is read with getInt without a presence check. If it is missing, the exception
            // fires before the list is replaced, so the previous points stay.
            regionData.id = json.getInt("id");
            regionData.points = new ArrayList<PointListRecord.Point2>();
            if (json.has("coordinates") && !json.isNull("coordinates")) {
                JSONArray coordinates = json.getJSONArray("coordinates");
                for (int i = 0; i < coordinates.length(); i++) {
                    JSONObject point = coordinates.getJSONObject(i);
                    // A point lacking lat or lon throws mid-loop, and points added before it
                    // remain: a five-point ring whose third point is bad keeps two points.
                    regionData.points.add(new PointListRecord.Point2(point.getDouble("lat"), point.getDouble("lon")));
                }

            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    // Counts the edges that cross the point's line on the matching side; an odd count means inside.
    public boolean containsPoint(double lat, double lon) {
        List<PointListRecord.Point2> coordinates = getCoordinates();
        // Fewer than two points cannot enclose anything, so a null, empty or one-point list
        // returns false.
        if (coordinates == null || coordinates.size() <= 1)
            return false;
        int i, j;
        boolean result = false;
        // j trails i by one and starts at the last index, so the first pass checks the closing
        // edge from the last point back to the first.
        for (i = 0, j = coordinates.size() - 1; i < coordinates.size(); j = i++) {
            // An edge counts only when its ends fall on opposite sides of x = lat. A vertex with x
            // exactly equal to lat belongs to the far side, so a vertex lying on that line is
            // counted once, not twice.
            if (coordinates.get(i).x < lat) {
                int leftToPoint = coordinates.get(j).x < lat ? 1 : 0;
                PointListRecord.Point2 first = new PointListRecord.Point2(coordinates.get(j).x - lat, coordinates.get(j).y - lon);
                PointListRecord.Point2 second = new PointListRecord.Point2(coordinates.get(i).x - lat, coordinates.get(i).y - lon);

                // With the query point shifted to the origin, d equals (second.x - first.x) times
                // the y where the edge crosses x = 0. Here second.x - first.x is negative, so d >
                // 0 means the crossing lies below the point's lon.
                double d = (second.x - first.x) * first.y - first.x * (second.y - first.y);
                if (leftToPoint == 0 && d > 0) {
                    result = !result;
                }
            }
            if (coordinates.get(i).x >= lat) {
                int leftToPoint = coordinates.get(j).x < lat ? 1 : 0;
                PointListRecord.Point2 first = new PointListRecord.Point2(coordinates.get(j).x - lat, coordinates.get(j).y - lon);
                PointListRecord.Point2 second = new PointListRecord.Point2(coordinates.get(i).x - lat, coordinates.get(i).y - lon);

                double d = (second.x - first.x) * first.y - first.x * (second.y - first.y);
                // Here second.x - first.x is positive, so d < 0 again means the crossing lies
                // below lon. For the square (0,0),(2,0),(2,2),(0,2), point (1,1) toggles only on
                // the bottom edge and gives true; point (1,3) also toggles on the top edge and
                // gives false.
                if (leftToPoint == 1 && d < 0) {
                    result = !result;
                }
            }

        }
        return result;
    }

    @Override
    public String toString() {
        if (regionData == null)
            return "";
        // Shows only the id, or an empty string when the record or its id is null.
        return regionData.getId() != null ? regionData.getId().toString() : "";
    }
}
