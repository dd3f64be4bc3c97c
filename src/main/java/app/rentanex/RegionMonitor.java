/*
 * Keeps one polygon per tariff key, read from a text file in the app's private storage, and tests
 * whether a device location lies inside the polygon of the selected tariff. loadRegions fills the
 * map, enableMonitor picks the key, and isInRegion looks it up on each call. A location counts as
 * inside whenever the selected key has no polygon, including before any tariff is selected.
 */
package app.rentanex;

import android.content.Context;
import android.location.Location;

import app.support.AppLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.GeoPoint;

public class RegionMonitor {
    String regionsFileName = "rateregions";
    /**
     * Tariff key to vertices; x holds the first number of each file pair and is compared with
     * longitude, y the second and is compared with latitude. Reloading adds or replaces keys
     * without clearing old ones.
     */
    private HashMap<String, ArrayList<GeoPoint>> regionsByTariff;
    /**
     * Null until enableMonitor runs; HashMap.get(null) then finds nothing, so isInRegion answers
     * true.
     */
    private String activeTariff;
    private Context context;

    public RegionMonitor(Context context) {
        this.context = context;
        this.regionsByTariff = new HashMap<String, ArrayList<GeoPoint>>();
        this.activeTariff = null;
    }

    /**
     * Проверяет находится ли позиция в пределах активного региона
     * @param newLocation позиция для проверки нахождения в регионе
     * @return true если позиция в пределах пределах региона
     */
    public boolean isInRegion(Location newLocation) {
        ArrayList<GeoPoint> activeRegion = regionsByTariff.get(activeTariff);
        if(activeRegion == null) {
            AppLog.logDebug("skat","Нет полигона для расчета");
            return true;
        }

        if( activeRegion.size() <= 1) return false; // точки не образуют полигон, поэтому всегда снаружи
        GeoPoint position = new GeoPoint((float)newLocation.getLongitude(), (float)newLocation.getLatitude());
        int polySides = activeRegion.size();
        int j = polySides-1;

        boolean oddNodes = false;
        GeoPoint A,B;
        float Z;
        // Each flag records whether a vertex lies below the point's latitude; an edge crosses the
        // horizontal line through the point when its two flags differ. The walk starts with the
        // closing edge from the last vertex to the first.
        boolean linePosition1 = activeRegion.get(j).y < position.y;
        boolean linePosition2;

        // считаем пересечения ребер полигона с лучом из точки: нечетное число - точка внутри
        for (int i = 0; i < polySides; i++) {
            linePosition2 = activeRegion.get(i).y < position.y;
            A = new GeoPoint(activeRegion.get(j).x - position.x, activeRegion.get(j).y - position.y);
            B = new GeoPoint(activeRegion.get(i).x - position.x, activeRegion.get(i).y - position.y);
            // Z is the cross product of the two point-relative vertices; with the crossing
            // direction, its sign shows whether the edge meets that line west of the point.
            // Example: square (0,0),(0,2),(2,2),(2,0) with point (1,1): only edge (0,0)→(0,2)
            // toggles, an upward crossing with Z = -2, so the result is true.
            Z = A.x *(B.y - A.y ) - A.y *(B.x - A.x);
            if( linePosition2 && !linePosition1 && Z > 0)
            {
                oddNodes = !oddNodes;
            }
            // Both tests reduce to the crossing lying at smaller x than the point: downward
            // crossings need Z > 0, upward ones Z < 0.
            if( !linePosition2 && linePosition1 && Z < 0)
            {
                oddNodes = !oddNodes;
            }
            linePosition1 = linePosition2;
            j = i;
        }

        return oddNodes;
    }

    /**
     * Each line is a tariff key and a vertex list separated by '|', vertices by '-' and
     * coordinates by ','. Returns false if the file is missing, a line is malformed (no '|',
     * non-numeric coordinate) or closing fails; regions parsed before a failure stay in the map.
     */
    public boolean loadRegions(){
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(regionsFileName),"UTF-8"));

            // do reading, usually loop until end of file reading
            String line;
            while ((line = reader.readLine()) != null) {
                //process line
                AppLog.logDebug("skat","Region monitor read line: " + line);

                // A literal "none" line ends reading; lines after it are ignored.
                if( line.equals("none")) {
                    AppLog.logError("skat","Регионы не используются");
                    break;
                }

                String[] tariffRegion = line.split("\\|");

                ArrayList<GeoPoint> parsedRegion = new ArrayList<GeoPoint>();
                // A "None" list stores nothing for that key, so isInRegion treats that tariff as
                // unrestricted.
                if(!tariffRegion[1].equals("None")) {
                    String points[] = tariffRegion[1].split("-");
                    for(int i = 0; i< points.length; i++) {
                        String point[] = points[i].split(",");
                        parsedRegion.add(new GeoPoint(Float.parseFloat(point[0]), Float.parseFloat(point[1])));
                    }
                    regionsByTariff.put(tariffRegion[0], parsedRegion);
                }
            }

        } catch (FileNotFoundException e) {
            AppLog.logError("skat","Нет сохраненных районов для тарифов");
            if (reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    AppLog.logError("skat","Ошбика при закрытии файла районов для таксометра");
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError("skat","Ошбика при загрузке районов для тарифов");
            return false;
        } finally {
            if (reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLog.logError("skat","Ошбика при закрытии файла районов для таксометра");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Включает проверку нахождения мета позиции во вновь загруженном полигоне
     * @param tariffNumber номер тарифа, полигон которого будет использоваться проверкой
     */
    public void enableMonitor(String tariffNumber) {
        AppLog.logDebug("skat","Включаем монитор области действия. регион № " + tariffNumber);
        activeTariff = tariffNumber;
    }

    public boolean isEnabled() {
        // True once any key has been set, even one with no loaded polygon.
        return activeTariff == null ? false : true;
    }
}
