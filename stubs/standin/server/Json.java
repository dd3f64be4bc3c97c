// Stands in for a JSON library on the stand-in dispatch server (plain Java, no org.json at run time):
// quotes strings for the JSON the server writes and reads the few JSON values the app sends.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** JSON string literal; ';' is written as \u003B so a field never carries the line separator. */
    static String q(String v) {
        if (v == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == ';') b.append(String.format("\\u%04X", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Map, List, String, Boolean or null; numbers are kept as their text. */
    static Object parse(String text) {
        Json p = new Json(text);
        return p.value();
    }

    /** The value at the given object keys, as text (null when absent). */
    static String text(Object node, String... path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node == null ? null : node.toString();
    }

    static Object get(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    private Object value() {
        skip();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            while (skip() != '}') {
                String key = string();
                skip();
                i++; // ':'
                m.put(key, value());
                if (skip() == ',') i++;
            }
            i++;
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            while (skip() != ']') {
                l.add(value());
                if (skip() == ',') i++;
            }
            i++;
            return l;
        }
        if (c == '"') return string();
        int start = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String word = s.substring(start, i);
        if (word.equals("null")) return null;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        return word;
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++; // opening quote
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                default: b.append(e);
            }
        }
        return b.toString();
    }

    private char skip() {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return s.charAt(i);
    }
}
