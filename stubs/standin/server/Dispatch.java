// Stands in for the state of the real Skat dispatch server (driver accounts, districts and their queues,
// orders, chat, news, rates), which cannot be had. Read from a small data file at start, then kept and
// changed in memory only. Every method is called while holding the Dispatch lock.
package standin.server;

import static standin.server.Json.q;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Dispatch {
    static final DateTimeFormatter RESERVATION = DateTimeFormatter.ofPattern("dd.MM HH:mm");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    static final class Driver {
        String login, password, id, code, name, car, lat = "0", lon = "0", alert, promisedFee, settingsCode;
        double balance, bonus, promised, promisedDays, sessionPrice;
        boolean promisedTaken;
        int busy, profile, sessionMinutes;
        long sessionUntil;
        String[] ban;
        final Set<Integer> read = new HashSet<>();
    }

    static final class Region {
        int id;
        String name;
        double[][] polygon = new double[0][];
        final List<String> queue = new ArrayList<>();
    }

    static final class Order {
        int id, region, status, minutes;
        String price, from, to, note, client, phone, fLat, fLon, tLat, tLon, rate, driver, fare, registered, fee;
        String extras = "[]";
        LocalDateTime reservation;
        boolean noncash, received;
    }

    static final class Article {
        int id;
        long date;
        String title, content;
    }

    static final class ChatMessage {
        String id, channel, text, senderJson;
        long timestamp;
    }

    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Region> regions = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final List<Article> news = new ArrayList<>();
    final List<ChatMessage> chat = new ArrayList<>();
    final List<String[]> profiles = new ArrayList<>();
    final List<String> rates = new ArrayList<>(), rateRegions = new ArrayList<>();
    List<String> settings = new ArrayList<>(), templates = new ArrayList<>(), features = new ArrayList<>();
    String version = "1.0.0", ratesVersion = "1", orderTimes = "5,10,15,20", extras = "[]";
    String[] city = {"1", "Город", "1", "Такси"};
    final Map<String, Session> online = new HashMap<>();
    int nextOrderId = 1, nextChatId = 1, nextReceipt = 1;

    static Dispatch load(Path file) throws IOException {
        Dispatch d = new Dispatch();
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            List<String> rest = Arrays.asList(f).subList(1, f.length);
            switch (f[0]) {
                case "server": d.version = f[1]; d.features = new ArrayList<>(rest.subList(1, rest.size())); break;
                case "city": d.city = rest.toArray(new String[0]); break;
                case "profile": d.profiles.add(rest.toArray(new String[0])); break;
                case "driver": {
                    Driver r = new Driver();
                    r.login = f[1]; r.password = f[2]; r.id = f[3]; r.code = f[4]; r.name = f[5]; r.car = f[6];
                    r.balance = Double.parseDouble(f[7]);
                    r.bonus = Double.parseDouble(f[8]);
                    r.promised = Double.parseDouble(f[9]);
                    r.promisedDays = Double.parseDouble(f[10]);
                    r.promisedFee = f[11];
                    r.settingsCode = f[12];
                    r.profile = Integer.parseInt(d.profiles.isEmpty() ? "1" : d.profiles.get(0)[0]);
                    d.drivers.put(r.login, r);
                    break;
                }
                case "region": {
                    Region r = new Region();
                    r.id = Integer.parseInt(f[1]);
                    r.name = f[2];
                    if (f.length > 3 && !f[3].isEmpty()) {
                        String[] points = f[3].trim().split("\\s+");
                        r.polygon = new double[points.length][];
                        for (int i = 0; i < points.length; i++)
                            r.polygon[i] = Arrays.stream(points[i].split(",")).mapToDouble(Double::parseDouble).toArray();
                    }
                    d.regions.put(r.id, r);
                    break;
                }
                case "rates": d.ratesVersion = f[1]; break;
                case "rate": d.rates.add(line.substring(5)); break;
                case "rateregion": d.rateRegions.add(line.substring(11)); break;
                case "ordertimes": d.orderTimes = f[1]; break;
                case "extras": d.extras = f[1]; break;
                case "templates": d.templates = new ArrayList<>(rest); break;
                case "settings": d.settings = new ArrayList<>(rest); break;
                case "news": d.addNews(f[1], f[2]); break;
                case "order": d.addOrder(Integer.parseInt(f[1]), rest.subList(1, rest.size()).toArray(new String[0])); break;
                default: throw new IOException("Unknown line in " + file + ": " + line);
            }
        }
        return d;
    }

    // ---- orders ----

    /** f: region|price|from|to[|note|client|phone|fromLat|fromLon|toLat|toLon|noncash 0/1|rateId|reservation dd.MM HH:mm|fee] */
    Order addOrder(int id, String[] f) {
        Order o = new Order();
        o.id = id;
        o.region = Integer.parseInt(f[0].trim());
        o.price = f[1]; o.from = f[2]; o.to = f[3];
        o.note = at(f, 4); o.client = at(f, 5); o.phone = at(f, 6);
        o.fLat = at(f, 7); o.fLon = at(f, 8); o.tLat = at(f, 9); o.tLon = at(f, 10);
        o.noncash = at(f, 11).equals("1");
        o.rate = at(f, 12).isEmpty() ? (rates.isEmpty() ? "1" : rates.get(0).split("\\|")[0]) : at(f, 12);
        if (!at(f, 13).isEmpty())
            o.reservation = java.time.MonthDay.parse(at(f, 13).substring(0, 5), DateTimeFormatter.ofPattern("dd.MM"))
                    .atYear(LocalDateTime.now().getYear())
                    .atTime(java.time.LocalTime.parse(at(f, 13).substring(6)));
        o.fee = at(f, 14).isEmpty() ? "0" : at(f, 14);
        o.status = o.reservation == null ? 0 : 50;
        o.registered = OffsetDateTime.now().format(ISO);
        orders.put(id, o);
        nextOrderId = Math.max(nextOrderId, id + 1);
        return o;
    }

    private static String at(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    Order order(String id) {
        try {
            return orders.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean isFree(Order o) {
        return o != null && o.driver == null && o.status == (o.reservation == null ? 0 : 50);
    }

    /** The pre-order counter (RESORDS), pushed when it changes: GETRESORDS2 answers with the orders only. */
    int freePreOrders() {
        int n = 0;
        for (Order o : orders.values()) if (o.reservation != null && isFree(o)) n++;
        return n;
    }

    int freeCount(int region) {
        int n = 0;
        for (Order o : orders.values()) if (o.region == region && o.reservation == null && isFree(o)) n++;
        return n;
    }

    /** The order goes to the driver: an offer (or an offer "on the run" while he is on a trip). */
    void offer(Order o, String login) {
        o.driver = login;
        o.status = 1;
        o.received = false;
        toAll("F", o.region, freeCount(o.region));
        boolean onTrip = false;
        for (Order other : orders.values()) onTrip |= login.equals(other.driver) && other.status == 4;
        if (onTrip) toDriver(login, "ORDONRUNJSON", orderJson(o), 0);
        else toDriver(login, "ORDJSON", orderJson(o));
    }

    /** The driver gave the order back: it returns to the free list. */
    void release(Order o) {
        o.driver = null;
        o.status = o.reservation == null ? 0 : 50;
        if (o.reservation == null) {
            toAll("F", o.region, freeCount(o.region));
            toAll("NO", o.region);
        }
    }

    String orderJson(Order o) {
        String time = "\"registered\":" + q(o.registered);
        if (o.reservation != null)
            time += ",\"reservationLocal\":" + q(o.reservation.atZone(ZoneId.systemDefault()).format(ISO));
        if (o.minutes > 0) time += ",\"bindMinutes\":" + o.minutes;
        return "{\"id\":" + o.id + ",\"attributes\":{\"status\":" + o.status + ",\"note\":" + q(o.note)
                + ",\"from\":" + place(o.from, o.fLat, o.fLon) + ",\"to\":" + place(o.to, o.tLat, o.tLon)
                + ",\"client\":{\"name\":" + q(o.client) + ",\"phone\":" + q(o.phone) + "}"
                + ",\"tariff\":" + tariffJson(o.rate) + ",\"noncashPayment\":" + o.noncash
                + (o.price.isEmpty() ? "" : ",\"totalFare\":" + q(o.price))
                + ",\"service\":{\"id\":" + city[2] + ",\"name\":" + q(city[3]) + "}"
                + ",\"extras\":" + o.extras + ",\"region_id\":" + o.region + ",\"has_chat\":true"
                + ",\"time\":{" + time + "}}}";
    }

    private static String place(String street, String lat, String lon) {
        return "{\"street\":" + q(street) + (lat.isEmpty() ? "" : ",\"latitude\":" + lat + ",\"longitude\":" + lon) + "}";
    }

    /** The key Rate.fromJson reads for each field of a rate line (Rate.loadFromString); null: not in the JSON. */
    private static final String[] RATE_KEYS = {"id", "name", "farePerKm", "markupRatio", "stationaryFare", "pickUp",
            "minFare", "changeoverSpeed", "trafficLightPause", null, "enableAutoStationaryFare", "roundFareRealtime",
            "showMinFare", "roundTo", "skipFirstKm", "freeStationaryTime", "freeWaitingTime", "waitingRate",
            "secondFarePerKm", "secondFareStart", "region", "switchTo", "isInRegion", "timeUnitFare", "freeTime",
            "timeUnitSize", "roundType", "modifiers", "waypointMarkup"};
    private static final Set<Integer> RATE_FLAGS = Set.of(10, 11, 12, 22);

    /** The whole rate line as the order's tariff; modifiers "start=cost:start=cost" as [{start, cost}]. */
    private String tariffJson(String rateId) {
        for (String line : rates) {
            String[] f = line.split("\\|");
            if (!f[0].equals(rateId)) continue;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < f.length && i < RATE_KEYS.length; i++) {
                if (RATE_KEYS[i] == null) continue;
                String value = RATE_FLAGS.contains(i) ? String.valueOf(f[i].equals("1")) : i != 27 ? q(f[i])
                        : "[" + f[i].replace(':', ',').replaceAll("([^,=]+)=([^,]*)", "{\"start\":\"$1\",\"cost\":\"$2\"}") + "]";
                b.append(b.length() == 0 ? "{" : ",").append(q(RATE_KEYS[i])).append(':').append(value);
            }
            return b + "}";
        }
        return "{\"id\":" + q(rateId) + "}";
    }

    /** NFORDS item: id|regionId|amount|src|dst|comment|clientName|lat|lon|regtime|service|fee */
    String freeOrderItem(Order o) {
        String[] f = {String.valueOf(o.id), String.valueOf(o.region), o.price, o.from, o.to, o.note, o.client,
                o.fLat, o.fLon, o.registered.substring(11, 16), city[3], o.fee};
        StringBuilder b = new StringBuilder();
        for (String s : f) b.append(b.length() == 0 ? "" : "|").append(s.replace("|", "\\u007C").replace(";", "\\u003B"));
        return b.toString();
    }

    // ---- district queues ----

    Region queueOf(String login) {
        for (Region r : regions.values()) if (r.queue.contains(login)) return r;
        return null;
    }

    Region regionAt(double lat, double lon) {
        for (Region r : regions.values()) {
            boolean inside = false;
            double[][] p = r.polygon;
            for (int i = 0, j = p.length - 1; i < p.length; j = i++)
                if ((p[i][1] > lon) != (p[j][1] > lon)
                        && lat < (p[j][0] - p[i][0]) * (lon - p[i][1]) / (p[j][1] - p[i][1]) + p[i][0])
                    inside = !inside;
            if (inside) return r;
        }
        return null;
    }

    void register(String login, Region r) {
        Region old = queueOf(login);
        if (old != null) old.queue.remove(login);
        r.queue.add(login);
        if (old != null && old != r) queueChanged(old);
        queueChanged(r);
    }

    /** Takes the driver out of his queue; returns the region he left or null. */
    Region unregister(String login) {
        Region old = queueOf(login);
        if (old != null) {
            old.queue.remove(login);
            queueChanged(old);
        }
        return old;
    }

    private void queueChanged(Region r) {
        for (int i = 0; i < r.queue.size(); i++) toDriver(r.queue.get(i), "POS", r.id, i + 1);
        toAll("Q", r.id, r.queue.size());
    }

    // ---- news, chat, profile, user ----

    Article addNews(String title, String content) {
        Article a = new Article();
        a.id = news.size() + 1;
        a.date = System.currentTimeMillis() / 1000;
        a.title = title;
        a.content = content;
        news.add(a);
        return a;
    }

    int unread(Driver d) {
        int n = 0;
        for (Article a : news) if (!d.read.contains(a.id)) n++;
        return n;
    }

    String articleJson(Article a, boolean withContent) {
        return "{\"id\":" + a.id + ",\"title\":" + q(a.title) + ",\"create_date\":" + q(String.valueOf(a.date))
                + ",\"priority\":0" + (withContent ? ",\"content\":" + q(a.content) : "") + "}";
    }

    static String member(Driver d) {
        return "{\"id\":" + q(d.id) + ",\"group\":\"driver\",\"name\":" + q(d.code) + "}";
    }

    static final String OPERATOR = "{\"id\":\"0\",\"group\":\"operator\",\"name\":\"Оператор\"}";

    ChatMessage addChat(String channel, String senderJson, String text) {
        ChatMessage m = new ChatMessage();
        m.id = String.valueOf(nextChatId++);
        m.channel = channel;
        m.senderJson = senderJson;
        m.text = text;
        m.timestamp = System.currentTimeMillis() / 1000;
        chat.add(m);
        return m;
    }

    static String messageJson(ChatMessage m) {
        return "{\"id\":" + q(m.id) + ",\"timestamp\":" + m.timestamp + ",\"text\":" + q(m.text) + "}";
    }

    /** No "distance": the app measures each profile's distance itself (SkatService.getNearbyProfiles). */
    String profileJson(Driver d) {
        StringBuilder b = new StringBuilder();
        for (String[] p : profiles)
            b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(p[0]).append(",\"city\":{\"name\":")
                    .append(q(p[1])).append(",\"latitude\":").append(p[2]).append(",\"longitude\":").append(p[3]).append("}}");
        return "{\"active\":" + d.profile + ",\"available\":[" + b + "]}";
    }

    String userJson(Driver d) {
        return "{\"id\":" + d.id + ",\"code\":" + q(d.code) + ",\"name\":" + q(d.name) + ",\"balance\":" + d.balance
                + ",\"bonusBalance\":" + d.bonus + ",\"cityId\":" + city[0] + ",\"cityName\":" + q(city[1])
                + ",\"serviceId\":" + city[2] + ",\"serviceName\":" + q(city[3]) + ",\"rating\":5}";
    }

    String polygonsJson() {
        StringBuilder b = new StringBuilder();
        for (Region r : regions.values()) {
            if (r.polygon.length == 0) continue;
            StringBuilder c = new StringBuilder();
            for (double[] p : r.polygon) c.append(c.length() == 0 ? "" : ",").append("{\"lat\":").append(p[0]).append(",\"lon\":").append(p[1]).append("}");
            b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(r.id).append(",\"coordinates\":[").append(c).append("]}");
        }
        return "[" + b + "]";
    }

    Object[] regionList() {
        List<String> l = new ArrayList<>();
        for (Region r : regions.values()) l.add(r.id + "," + r.name.replace(",", " "));
        return l.toArray();
    }

    // ---- delivery ----

    void toDriver(String login, String name, Object... fields) {
        Session s = online.get(login);
        if (s != null) s.send(name, fields);
    }

    void toAll(String name, Object... fields) {
        for (Session s : online.values()) s.send(name, fields);
    }
}
