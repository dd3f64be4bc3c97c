/*
 * Turns a JSON object into nested Java maps and lists for use as a template context. fromJson
 * copies each key into a HashMap, and convert recurses through nested objects and arrays, so the
 * result holds no org.json types. Key order is not kept. For example, {"a":[1,{"b":null}]} becomes
 * a map with "a" holding the list [1, {b=null}].
 */
package app.support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Контекст шаблона (Handlebars) из json: объекты становятся Map, массивы - List
 */
public class UserData {

    public static Map<String, Object> fromJson(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, convert(json.get(key)));
        }
        return map;
    }

    /**
     * Scalar values such as strings, numbers and booleans pass through unchanged. Only
     * JSONObject.NULL is swapped, and it becomes a plain null, which HashMap and ArrayList both
     * accept.
     */
    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
