/*
 * Opens an external navigation or map app at a destination point. navigateTo validates the place
 * and reads the chosen system from app preferences. startNavigator maps that name to one launch
 * method, and each launch method builds an intent in that app's own URI or extra format. When the
 * target activity is missing, the launch methods open the app's store page instead; launchAzNav
 * sends a broadcast rather than starting an activity. Two stored preferences, a client id and a
 * key, decide whether the default branch builds a signed route or shows a plain point.
 */
package app.navigator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import app.support.AppLog;
import app.support.RsaSigner;
import app.support.StringUtils;

import java.util.Locale;
import java.util.Random;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;

public class NavigatorLauncher {
    public static void launch2Gis(Context context, double centerLat, double centerLon) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Longitude comes before latitude in this URI. Locale.ENGLISH keeps a dot as the
            // decimal separator, and %f prints six decimals, so latitude 55.75 and longitude 37.62
            // become ".../to/37.620000,55.750000".
            intent.setData(Uri.parse(String.format(Locale.ENGLISH, "dgis://2gis.ru/routeSearch/rsType/car/to/%f,%f", centerLon, centerLat)));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // The store fallback runs inside the catch, so if nothing can open it, its own
            // ActivityNotFoundException reaches the caller; navigateTo turns that into a toast.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.dublgis.dgismobile")));
        }
    }

    public static void launchGoogleMaps(Context context, double centerLat, double centerLon) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A geo URI with a 0,0 centre and a q query searches for the point and shows a fixed
            // label in parentheses; here latitude comes first.
            intent.setData(Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(Адрес)", centerLat, centerLon)));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
        }
    }

    /**
     * Builds a text command for the app whose package is passed in. startNavigator uses it for
     * three package names, which all share one intent type and one store fallback.
     */
    private static void launchCityGuide(Context context, String packageName, double centerLat, double centerLon) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
            intent.setPackage(packageName);
            // Double's string form always uses a dot, and the replace keeps commas out of the
            // command either way.
            String lat = String.valueOf(centerLat).replace(",", ".");
            String lon = String.valueOf(centerLon).replace(",", ".");
            // The destination is written twice, once after setroute and once after view. With
            // 55.75 and 37.62 the text is "cgcmd delroute setroute 1 55.75 37.62 view 55.75 37.62
            // -1 0".
            String text = String.format("cgcmd delroute setroute 1 %s %s view %s %s -1 0", lat, lon, lat, lon);
            AppLog.logDebug("NavigatorUtils", "CityGuide cmd: " + text);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // The store fallback always opens the same package, whichever packageName was
            // targeted.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cityguide.probki.net")));
        }
    }

    /**
     * Returns silently when either preference is empty, so nothing opens and no toast is shown.
     * startNavigator checks the same pair first and calls launchYandexNaviPoint instead.
     */
    public static void launchYandexNavi(Context context, double centerLat, double centerLon) {
        try {
            SharedPreferences prefs = App.getDefaultPreferences();
            String cid = prefs.getString("yandex_clientid", "");
            String key = prefs.getString("yandex_key", "");

            //Без идентификатора клиента и ключа маршрут не подписать, ничего не запускаем
            if (StringUtils.isEmpty(cid) || StringUtils.isEmpty(key)) {
                return;
            }

            Uri uri = Uri.parse("yandexnavi://build_route_on_map").buildUpon()
                .appendQueryParameter("lat_to", Double.toString(centerLat))
                .appendQueryParameter("lon_to", Double.toString(centerLon))
                .appendQueryParameter("client", cid).build();
            // The signature is computed over the full URI string, which already holds lat_to,
            // lon_to and client, and is only then appended. It therefore covers every other
            // parameter, and a parameter added after this line would fall outside the signed text.
            String signed = RsaSigner.signSha256Rsa(key, uri.toString());
            uri = uri.buildUpon().appendQueryParameter("signature", signed).build();

            AppLog.logDebug("skat", "Запуск навигатора: " + uri.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("ru.yandex.yandexnavi");
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexnavi")));
        }
    }

    public static void launchYandexNaviPoint(Context context, double centerLat, double centerLon) {
        try {
            // Point mode needs no credentials: the coordinates go as double extras and the zoom as
            // an int extra of 15.
            Intent intent = new Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
            intent.setPackage("ru.yandex.yandexnavi");
            intent.putExtra("lat",centerLat);
            intent.putExtra("lon", centerLon);
            intent.putExtra("zoom", 15);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexnavi")));
        }
    }

    /**
     * location is the device position. When it is null, only the destination is shown on the map;
     * otherwise a vehicle route from location to place is requested, with localized labels for
     * both ends. place must already have non-null coordinates, as navigateTo checks.
     */
    public static void launchOrganicMaps(Context context, Location location, Place place) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("app.organicmaps");

            String uri;
            if (location == null) {
                uri = String.format(Locale.ENGLISH, "om://map?ll=%.6f,%.6f", place.getLatitude(), place.getLongitude());
            } else {
                uri = String.format(Locale.ENGLISH, "om://route?sll=%f,%f&saddr=%s&dll=%f,%f&daddr=%s&type=vehicle",
                    location.getLatitude(), location.getLongitude(), context.getString(R.string.start_route),
                    place.getLatitude(), place.getLongitude(), context.getString(R.string.end_route));
            }
            intent.setData(Uri.parse(uri));
            // NEW_TASK lets the start work from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.organicmaps")));
        }
    }

    public static void launchWaze(Context context, double centerLat, double centerLon) {
        try {
            // No Locale is given, but %s on a Double uses Double.toString, so the separator stays
            // a dot. No package is set, so any handler of the https link may open it.
            String url = String.format("https://waze.com/ul?ll=%s,%s", centerLat, centerLon);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
        }
    }

    public static void launchNavitel(Context context, double centerLat, double centerLon) {
        try {
            // The google.navigation scheme is sent to one fixed package, so the intent resolves
            // only when that app is installed.
            Uri uri = Uri.parse(String.format(Locale.ENGLISH, "google.navigation:ll=%f,%f", centerLat, centerLon));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.navitel");
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navitel")));
        }
    }

    public static void launchAzNav(Context context, double centerLat, double centerLon) {
        try {
            String gmapsStr = String.format(Locale.ENGLISH, "{\"action\":\"bosch_navigate_to\",\"arguments\":[{\"pt\": {\"lon\": %f, \"lat\": %f}}]}", centerLon, centerLat);
            // A random int, which may be negative, serves as the request id; it is both logged and
            // sent as the gmid extra.
            Integer rand = new Random().nextInt();

            AppLog.logDebug("NavigatorUtils", String.format(Locale.US, "Start AzNav with requestId: %d, json: %s", rand, gmapsStr));

            Intent intent = new Intent("hr.mireo.arthur.api_request");
            intent.setData(Uri.parse("aznav://api?"));
            intent.putExtra("gmid",rand);
            intent.putExtra("gmaps",gmapsStr);
            intent.putExtra("bring_to_foreground",true);
            // The request goes out as a broadcast, and the flag lets receivers in packages that
            // are in the stopped state get it too.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        }
        catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mireo.aznav")));
        }
    }

    /**
     * Rejects a null place, missing data, a null coordinate, or the exact point 0,0, which counts
     * as having no coordinates. Any exception from the launch, including a failed store fallback,
     * becomes a "not available" toast.
     */
    public static void navigateTo(Activity context, Location location, Place place) {
        if (place == null || place.data == null || place.getLatitude() == null ||
            place.getLongitude() == null || (place.getLatitude() == 0.0 && place.getLongitude() == 0.0)) {
            Toast.makeText(context, R.string.point_has_no_coordinates, Toast.LENGTH_SHORT).show();
            return;
        }

        // organicmaps is used when no navigator has been chosen yet.
        String navsystem = App.getAppPreferences(context).getString("navsystem", "organicmaps");
        try {
            startNavigator(context, navsystem, location, place);
        } catch (Exception ex) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects a place with non-null coordinates, since the log line and each launch call read
     * them. It has no exception handling of its own when called directly.
     */
    public static void startNavigator(Activity context, String navsystem, Location location, Place place) {
        AppLog.logDebug("NavigatorUtils", String.format(Locale.US, "Starting navigator %s, %.5f,%.5f", navsystem, place.getLatitude(), place.getLongitude()));

        switch (navsystem) {
            case "organicmaps":
            // mapsme is accepted as a second name for the same launcher.
            case "mapsme":
                launchOrganicMaps(context, location, place);
                break;
            case "2gis":
                launch2Gis(context, place.getLatitude(), place.getLongitude());
                break;
            case "google":
                launchGoogleMaps(context, place.getLatitude(), place.getLongitude());
                break;
            case "waze":
                launchWaze(context, place.getLatitude(), place.getLongitude());
                break;
            case "aznav":
                launchAzNav(context, place.getLatitude(), place.getLongitude());
                break;
            case "navitel":
                launchNavitel(context, place.getLatitude(), place.getLongitude());
                break;
            case "geonet":
                launchCityGuide(context, "net.probki.geonet", place.getLatitude(), place.getLongitude());
                break;
            case "bgeo":
                launchCityGuide(context, "net.probki.bgeo", place.getLatitude(), place.getLongitude());
                break;
            case "cityguide":
                launchCityGuide(context, "cityguide.probki.net", place.getLatitude(), place.getLongitude());
                break;
            // Any name not listed above, including an empty one, ends up in this Yandex branch.
            default:
                //С идентификатором клиента и ключом строим подписанный маршрут, иначе показываем точку
                SharedPreferences prefs = App.getDefaultPreferences();
                String cid = prefs.getString("yandex_clientid", "");
                String key = prefs.getString("yandex_key", "");
                // Same check as the guard in launchYandexNavi; keep the two in step so the signed
                // route is chosen only when it can be built.
                if (!StringUtils.isEmpty(cid) && !StringUtils.isEmpty(key)) {
                    launchYandexNavi(context, place.getLatitude(), place.getLongitude());
                } else {
                    launchYandexNaviPoint(context, place.getLatitude(), place.getLongitude());
                }
                break;
        }
    }

}
