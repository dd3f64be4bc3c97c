// Stands in for one connection of the real Skat dispatch server: reads the app's lines ($CMD;p1;p2 and
// requests $;<id>;<CMD>;<json>), changes the Dispatch state and answers in the app's own framing
// ($NAME;p1;p2 pushes, $;<id>;<NAME>;<errorClass>;<data> replies).
package standin.server;

import static standin.server.Json.q;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.server.Dispatch.Driver;
import standin.server.Dispatch.Order;
import standin.server.Dispatch.Region;

final class Session implements Runnable {
    /** Commands whose last field is JSON or free text and may hold ';' (the app does not escape raw packets). */
    private static final Map<String, Integer> LIMITS =
            Map.of("CMPLT", 7, "SETEXTRAS", 2, "DORD", 1, "DORDSJSON", 1, "SMS", 2, "PROMISEDPAYMENT", 3);

    private final Socket socket;
    private final Dispatch d;
    private BufferedWriter out;
    private Driver me;

    Session(Socket socket, Dispatch d) {
        this.socket = socket;
        this.d = d;
    }

    @Override
    public void run() {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                log("<- " + line);
                synchronized (d) {
                    try {
                        if (!handle(line)) break;
                    } catch (RuntimeException e) {
                        log("(bad line: " + e + ")");
                    }
                }
            }
        } catch (IOException e) {
            log("connection lost: " + e.getMessage());
        } finally {
            synchronized (d) {
                if (me != null) d.online.remove(me.login, this);
            }
            log("closed");
        }
    }

    // ---- writing ----

    void send(String name, Object... fields) {
        StringBuilder b = new StringBuilder("$").append(name);
        for (Object f : fields) b.append(';').append(clean(String.valueOf(f)));
        write(b.toString());
    }

    private void reply(String id, String name, String errorClass, String data) {
        write("$;" + id + ";" + name + ";" + errorClass + ";" + clean(data));
    }

    private static String clean(String s) {
        return s.replace(';', ',').replace('\r', ' ').replace('\n', ' ');
    }

    private synchronized void write(String line) {
        try {
            out.write(line + "\n");
            out.flush();
            log("-> " + line);
        } catch (IOException e) {
            log("write failed: " + e.getMessage());
        }
    }

    private void log(String text) {
        System.out.println("[" + (me == null ? socket.getPort() : me.login) + "] " + text);
    }

    // ---- reading ----

    /** Returns false when the session ends. */
    private boolean handle(String line) {
        String s = line.startsWith("$") ? line.substring(1) : line;
        if (s.startsWith(";")) {
            String[] p = s.split(";", 4);
            if (me == null) log("(ignored: not logged in)");
            else request(p[1], p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "");
            return true;
        }
        int cut = s.indexOf(';');
        String name = cut < 0 ? s : s.substring(0, cut);
        String[] a = cut < 0 ? new String[0] : s.substring(cut + 1).split(";", LIMITS.getOrDefault(name, -1));
        if (name.equals("PING")) send("PONG");
        else if (name.equals("EXIT")) return false;
        else if (name.equals("LGN")) return login(a);
        else if (me == null) log("(ignored: not logged in)");
        else command(name, a);
        return true;
    }

    /** A refused login ends the session: the app logs in again only on a new connection. */
    private boolean login(String[] a) {
        Driver dr = a.length > 1 ? d.drivers.get(a[0]) : null;
        if (dr == null || !dr.password.equals(a[1])) {
            send("ERR", "notlogin", "Неверный логин или пароль");
            return false;
        }
        me = dr;
        d.online.put(me.login, this);
        List<String> features = new ArrayList<>();
        for (String f : d.features) features.add(q(f));
        send("SERVERINFO", "{\"version\":" + q(d.version) + ",\"features\":[" + String.join(",", features) + "]}");
        send("USR_CODE", me.code, d.city[0], d.city[2]);
        send("USR_JSON", d.userJson(me));
        send("SETTINGS", d.settings.toArray());
        if (a.length < 4 || !a[3].equals(d.ratesVersion)) sendRates();
        send("RATEREGIONS", d.rateRegions.toArray());
        send("RGNSLST", d.regionList());
        send("ORDERTIMES", d.orderTimes);
        send("EXTRAS", d.extras);
        send("POLYGONS", d.polygonsJson());
        send("SMSTMPLTS", d.templates.toArray());
        send("RESORDS", d.freePreOrders());
        send("SID", UUID.randomUUID().toString().replace("-", ""));
        if (me.ban != null) send("ERR", (Object[]) me.ban);
        for (Order o : d.orders.values())
            if (me.login.equals(o.driver) && o.status == 1) send("ORDJSON", d.orderJson(o));
        return true;
    }

    private void sendRates() {
        List<Object> f = new ArrayList<>();
        f.add(d.ratesVersion);
        f.addAll(d.rates);
        send("RTS", f.toArray());
    }

    private void command(String name, String[] a) {
        Order o = a.length > 0 ? d.order(a[0]) : null;
        boolean mine = o != null && me.login.equals(o.driver);
        switch (name) {
            // settings and reference data
            case "GETSETTINGS": send("SETTINGS", d.settings.toArray()); break;
            case "GETRTS": sendRates(); break;
            case "GETRATEREGIONS": send("RATEREGIONS", d.rateRegions.toArray()); break;
            case "GETORDERTIMES": send("ORDERTIMES", d.orderTimes); break;
            case "GETSMSTMPLTS": send("SMSTMPLTS", d.templates.toArray()); break;
            case "GETEXTRAS": send("EXTRAS", d.extras); break;
            case "GETPOLYGONS": send("POLYGONS", d.polygonsJson()); break;
            case "GETRGNS": send("RGNSLST", d.regionList()); break;

            // money and driver state
            case "BLNC": send("BLNC", money(me.balance)); break;
            case "BONUSACCOUNT": send("BONUSACCOUNT", money(me.bonus)); break;
            case "GETBUSYSTATE": send("BUSYSTATE", me.busy); break;
            case "SETBUSYSTATE": me.busy = Integer.parseInt(a[0]); send("BUSYSTATE", me.busy); break;
            case "GETPREPAIDDATE": send("PREPAIDTIME", me.sessionUntil > now() ? me.sessionUntil : 0); break;
            case "SESSION_INIT":
                me.balance -= me.sessionPrice;
                me.sessionUntil = now() + me.sessionMinutes * 60L;
                me.sessionPrice = 0;
                me.sessionMinutes = 0;
                send("BLNC", money(me.balance));
                send("PREPAIDTIME", me.sessionUntil > now() ? me.sessionUntil : 0);
                break;
            case "PROMISEDPAYMENTALLOWED":
                if (me.promisedTaken) send("PROMISEDPAYMENTALLOWED", "FAIL", "Обещанный платёж уже получен");
                // OK;<max amount>;<max days>;<fee True/False>;<fee>;<fee in % True/False>;<fee per day True/False>[;<max hours>]
                else send("PROMISEDPAYMENTALLOWED", "OK", money(me.promised), me.promisedDays, me.promisedFee.isEmpty() ? "False" : "True",
                        me.promisedFee.isEmpty() ? "0" : me.promisedFee.replace("%", ""), me.promisedFee.endsWith("%") ? "True" : "False", "False");
                break;
            case "PROMISEDPAYMENT":
                if (me.promisedTaken) {
                    send("PROMISEDPAYMENT", "FAIL", "Обещанный платёж уже получен");
                } else if (Double.parseDouble(a[0].replace(',', '.')) > me.promised || Double.parseDouble(a[1].replace(',', '.')) > me.promisedDays) {
                    send("PROMISEDPAYMENT", "FAIL", "Не более " + money(me.promised) + " на " + me.promisedDays + " дн.");
                } else {
                    double amount = Double.parseDouble(a[0].replace(',', '.'));
                    double fee = me.promisedFee.isEmpty() ? 0 : Double.parseDouble(me.promisedFee.replace("%", ""));
                    me.promisedTaken = true;
                    me.balance += amount - (me.promisedFee.endsWith("%") ? amount * fee / 100 : fee);
                    send("PROMISEDPAYMENT", "OK");
                    send("BLNC", money(me.balance));
                }
                break;
            case "GPS": me.lon = a[0]; me.lat = a[1]; break;
            case "ALERT":
                me.alert = a[0] + "," + a[1];
                System.out.println("!!! ALERT (SOS) from " + me.login + " at lon,lat " + me.alert);
                break;

            // news
            case "GETADS": send("ADS", d.unread(me)); break;
            case "ADSLIST": {
                List<String> l = new ArrayList<>();
                for (Dispatch.Article x : d.news) l.add(d.articleJson(x, false));
                send("ADSLIST", "[" + String.join(",", l) + "]");
                break;
            }
            case "ADSITEM":
                for (Dispatch.Article x : d.news) {
                    if (!String.valueOf(x.id).equals(a[0])) continue;
                    me.read.add(x.id);
                    send("ADSITEM", d.articleJson(x, true));
                    send("ADS", d.unread(me));
                }
                break;

            // districts
            case "RGNS": {
                for (Region r : d.regions.values()) send("RGN", r.id, r.queue.size(), d.freeCount(r.id));
                Region q = d.queueOf(me.login);
                if (q != null) send("POS", q.id, q.queue.indexOf(me.login) + 1);
                break;
            }
            case "REG": me.lat = a[1]; me.lon = a[2]; register(d.regions.get(Integer.parseInt(a[0]))); break;
            case "AUTOREG": me.lat = a[0]; me.lon = a[1]; register(d.regionAt(Double.parseDouble(a[0]), Double.parseDouble(a[1]))); break;
            case "UNREG": d.unregister(me.login); send("UNREG"); break;
            case "CARLS": {
                Region r = d.regions.get(Integer.parseInt(a[0]));
                List<Object> f = new ArrayList<>();
                f.add(a[0]);
                if (r != null) for (String login : r.queue) f.add(d.drivers.get(login).code + " " + d.drivers.get(login).car);
                send("CARS", f.toArray());
                break;
            }

            // free orders and the order's life
            case "NFORDS": {
                int rid = Integer.parseInt(a[0]);
                List<Object> l = new ArrayList<>();
                for (Order x : d.orders.values())
                    if (x.reservation == null && d.isFree(x) && (x.region == rid || !d.regions.containsKey(rid))) l.add(d.freeOrderItem(x));
                send("NFORDS", l.toArray());
                break;
            }
            case "FORD":
                if (o == null || o.reservation != null || !d.isFree(o)) send("ERR", "failed", "Заказ уже взят");
                else d.offer(o, me.login);
                break;
            case "RCV": if (mine) o.received = true; break;
            case "CFRM":
                if (!mine) break;
                o.status = 2;
                o.minutes = Integer.parseInt(a[1]);
                send("CFRM", o.id, o.minutes);
                break;
            case "RJCT": if (mine) d.release(o); break;
            case "ONPLACE": if (mine) o.status = 3; break;
            case "ORDST": if (mine) o.status = Integer.parseInt(a[1]); break;
            case "ORDPAY": if (mine) o.status = 100; break;
            case "CHRATE": if (mine) o.rate = a[1]; break;
            case "SETEXTRAS": if (mine) o.extras = a[1]; break;
            case "TRACK": me.lon = a[1]; me.lat = a[2]; break;
            case "CLIENTCALL": System.out.println("!!! " + me.login + " asks to call the client of order " + a[0]); break;
            case "CMPLT":
                if (mine) {
                    o.fare = a[1];
                    o.status = o.noncash ? 87 : 100;
                }
                send("CMPLTOK", a[0]);
                if (mine && o.noncash) send("ORDST", o.id, o.status);
                break;
            case "GETORDSTATUS": send("ORDSTATUS", a[0], mine ? o.status : 95); break;
            case "ORDERCHECK": {
                String fare = o != null && o.fare != null ? o.fare : "0";
                String t = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm"));
                int receipt = d.nextReceipt++;   // the fiscal document's number; its sign is made from the receipt
                String sign = Integer.toUnsignedString((t + fare + receipt).hashCode());
                send("ORDERCHECK", a[0], "OK", "t=" + t + "&s=" + fare + "&fn=1&i=" + receipt + "&fp=" + sign + "&n=" + (a[1].equals("1") ? 2 : 1));
                break;
            }
            case "BINDORD":
                if (!mine) break;
                o.status = 2;
                o.minutes = Integer.parseInt(a[1]);
                send("BINDOK", o.id);
                break;
            case "DORD": {
                Order x = d.addOrder(d.nextOrderId, new String[]{"0", "", "", ""});
                x.driver = me.login;
                x.status = 4;
                String rate = Json.text(Json.parse(a[0]), "attributes", "tariff", "id");
                if (rate != null) x.rate = rate;
                d.unregister(me.login);
                send("DORD", x.id);
                break;
            }
            case "DORDS":
                for (String item : a) directOrder(item.split("\\|")[1].replace(',', '.'));
                send("DORDSOK");
                break;
            case "DORDSJSON":
                for (Object item : (List<?>) Json.parse(a[0])) directOrder(Json.text(item, "attributes", "fare"));
                send("DORDSOK");
                break;

            // pre-orders
            case "GETRESORDS2": {
                List<Order> free = new ArrayList<>();
                for (Order x : d.orders.values()) if (x.reservation != null && d.isFree(x)) free.add(x);
                for (Order x : free)
                    send("RO", x.id, x.reservation.format(Dispatch.RESERVATION), x.price, x.rate, x.from, x.to, x.client, x.note);
                for (Order x : d.orders.values())
                    if (x.reservation != null && me.login.equals(x.driver) && x.status < 90) sendPreOrder(x);
                break;
            }
            case "RESORD":
                if (o == null || o.reservation == null || !d.isFree(o)) {
                    send("ERR", "failed", "Заказ уже взят");
                } else {
                    o.driver = me.login;
                    o.status = 53;
                    sendPreOrder(o);
                    d.toAll("RESORDS", d.freePreOrders());
                }
                break;
            case "CFRMRESORD":
                if (mine && a[1].equals("1")) o.status = 53;
                else if (mine) d.release(o);
                break;

            // operator chat
            case "SMS": {   // to the operator (0) or to the driver with that call sign
                String text = a.length > 1 ? a[1].replace("\\u003B", ";") : "";
                Driver to = null;
                for (Driver x : d.drivers.values()) if (x.code.equals(a[0])) to = x;
                if (to == null) d.addChat("0", Dispatch.member(me), text);
                else d.toDriver(to.login, "SMS", me.code, text);
                System.out.println("SMS from " + me.login + (to == null ? "" : " to " + to.login) + ": " + text);
                send("SMSOK");
                break;
            }
            case "SMSOK": break;
            case "CHATHISTORY": {
                List<String> l = new ArrayList<>();
                for (Dispatch.ChatMessage m : d.chat)
                    if (m.channel.equals(a[0])) l.add("{\"message\":" + Dispatch.messageJson(m) + ",\"sender\":" + m.senderJson + "}");
                send("CHATHISTORY", a.length > 1 ? a[1] : "order", a[0], "[" + String.join(",", l) + "]");
                break;
            }
            default: log("(not handled) " + name);
        }
    }

    private void request(String id, String name, String arg) {
        Object json = arg.isEmpty() ? null : Json.parse(arg);
        switch (name) {
            case "GETPROFILESTATUS": reply(id, name, "", d.profileJson(me)); break;
            case "SETPROFILE": {
                boolean known = false;
                for (String[] p : d.profiles) known |= p[0].equals(arg.trim());
                if (!known) {
                    reply(id, name, "ProfileException", "[" + q("Профиль не найден") + "]");
                } else {
                    me.profile = Integer.parseInt(arg.trim());
                    reply(id, name, "", "null");
                }
                break;
            }
            case "CHATINIT": {
                String channel = Json.text(json, "channel", "id");
                Order o = channel == null ? null : d.order(channel);
                reply(id, name, "", "null");
                String channelJson = "{\"id\":" + q(channel) + ",\"group\":\"order\",\"me\":" + Dispatch.member(me) + "}";
                if (o != null && me.login.equals(o.driver))
                    send("CHATSUBSCR", "{\"channel\":" + channelJson + ",\"sender\":" + Dispatch.member(me) + "}");
                else
                    send("CHATUNSUBSCR", "{\"channel\":" + channelJson + "}");
                break;
            }
            case "CHATSEND": {
                Dispatch.ChatMessage m = d.addChat(Json.text(json, "channel", "id"), Dispatch.member(me),
                        Json.text(json, "message", "text"));
                System.out.println("CHAT order " + m.channel + " from " + me.login + ": " + m.text);
                reply(id, name, "", "{\"message\":" + Dispatch.messageJson(m) + "}");
                break;
            }
            case "CHATRCV": reply(id, name, "", "null"); break;
            case "UNBINDORD": {
                Order o = d.order(String.valueOf(json));
                if (o != null && me.login.equals(o.driver)) {
                    if (o.status < 90) d.release(o);   // a finished order stays as it is
                    reply(id, name, "", "null");
                } else {
                    reply(id, name, "OrderException", "[" + q("Заказ не найден") + "]");
                }
                break;
            }
            case "RESORD": {
                Order o = d.order(arg);
                if (o == null || o.reservation == null || !d.isFree(o)) {
                    reply(id, name, "OrderException", "[" + q("Заказ уже взят") + "]");
                } else {
                    o.driver = me.login;
                    o.status = 51;
                    reply(id, name, "", "null");
                }
                break;
            }
            case "GETATTACHED":
            case "GETFREERES": {
                List<String> l = new ArrayList<>();
                for (Order o : d.orders.values())
                    if (o.reservation != null && (name.equals("GETFREERES") ? d.isFree(o) : me.login.equals(o.driver) && o.status < 90))
                        l.add(d.orderJson(o));
                reply(id, name, "", "[" + String.join(",", l) + "]");
                break;
            }
            default: reply(id, name, "UnknownCommand", "[" + q(name) + "]");
        }
    }

    private void register(Region r) {
        if (r == null) send("ERR", "regionnotfound", "Район не найден");
        else d.register(me.login, r);
    }

    /** A trip the driver ran on his own while offline, now reported: kept as a finished order of his. */
    private void directOrder(String fare) {
        Order x = d.addOrder(d.nextOrderId, new String[]{"0", "", "", ""});
        x.driver = me.login;
        x.fare = fare;
        x.status = 100;
    }

    /** RESORD;id;time;;rateId;from;client;note;fromLat;fromLon;toLat;toLon;waypoints;to */
    private void sendPreOrder(Order x) {
        send("RESORD", x.id, x.reservation.format(Dispatch.RESERVATION), "", x.rate, x.from, x.client, x.note,
                x.fLat, x.fLon, x.tLat, x.tLon, "[]", x.to);
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
