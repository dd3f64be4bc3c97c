// Stands in for the real Skat dispatch server (taxi-driver terminal protocol over TCP), which cannot be had.
// Start:  java -cp <classes> standin.server.DispatchServer <port> <datafile> [<webport>]
// Listens on 127.0.0.1:<port>, one thread per connection (Session), and serves the web pages (WebServer) on
// <webport>, by default <port> + 1; the operator types lines on stdin
// (see HELP) to put work in front of the driver.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;

import standin.server.Dispatch.Driver;
import standin.server.Dispatch.Order;
import standin.server.Dispatch.Region;

public final class DispatchServer {
    static final String HELP = String.join("\n",
            "operator commands:",
            "  order <region>|<price>|<from>|<to>[|<note>|<client>|<phone>|<fromLat>|<fromLon>|<toLat>|<toLon>|<noncash 0/1>|<rateId>|<reservation dd.MM HH:mm>|<fee>]",
            "  offer <orderId> <login>          offer an order to a driver",
            "  status <orderId> <status>        push a status (10 client told, 11 car is there, 95 cancelled ...)",
            "  pay <orderId>                    non-cash payment arrived",
            "  resconfirm <orderId>             ask the driver to confirm his pre-order",
            "  msg <login> <text>               operator message to a driver",
            "  chat <orderId> <text>            operator message in the order's chat",
            "  news <title>|<html>              publish a news item",
            "  session <login> <amount> <minutes> <text>   ask the driver to start a paid shift",
            "  ban <login> <reason> <text>[|<reason's text>]   block a driver (reason: balance, order_reject, work_time, rating, prepaid, admin, ...)",
            "  unban <login>                    lift the block",
            "  setting <key>=<value>            change a setting and push SETTINGS to every driver",
            "  photo <login> accept|reject [<reason>]   review the driver's last photo report",
            "  list                             show drivers, queues and orders");
    private static WebServer web;

    /** The card payment page declines every payment unless a test, in its own process, calls this first. */
    public static void acceptCardPayments(boolean accept) {
        WebServer.acceptPayments = accept;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: java -cp <classes> standin.server.DispatchServer <port> <datafile> [<webport>]");
            System.exit(2);
        }
        Dispatch d = Dispatch.load(Paths.get(args[1]));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Stand-in dispatch server on 127.0.0.1:" + server.getLocalPort() + ", "
                + d.drivers.size() + " drivers, " + d.orders.size() + " orders. Type 'help'.");
        web = WebServer.start(d, args.length > 2 ? Integer.parseInt(args[2]) : server.getLocalPort() + 1, server.getLocalPort());

        Thread operator = new Thread(() -> operator(d), "operator");
        operator.setDaemon(true);
        operator.start();

        while (true) {
            Socket socket = server.accept();
            new Thread(new Session(socket, d), "session-" + socket.getPort()).start();
        }
    }

    private static void operator(Dispatch d) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                synchronized (d) {
                    try {
                        System.out.println(operate(d, line));
                    } catch (RuntimeException e) {
                        System.out.println("? " + e + "\n" + HELP);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("operator input closed: " + e.getMessage());
        }
    }

    private static String operate(Dispatch d, String line) {
        String[] w = line.split("\\s+", 3);
        String[] v = line.split("\\s+", 4);
        Order o = w.length > 1 ? d.order(w[1]) : null;
        switch (w[0]) {
            case "order": {
                Order x = d.addOrder(d.nextOrderId, line.substring(6).split("\\|", -1));
                if (x.reservation == null) {
                    d.toAll("F", x.region, d.freeCount(x.region));
                    d.toAll("NO", x.region);
                } else {
                    int free = 0;
                    for (Order y : d.orders.values()) if (y.reservation != null && d.isFree(y)) free++;
                    d.toAll("RESORDS", free);
                }
                return "order " + x.id + " created";
            }
            case "offer": {
                Driver dr = d.drivers.get(w[2].trim());
                if (o == null || dr == null) return "no such order or driver";
                d.offer(o, dr.login);
                return "order " + o.id + " offered to " + dr.login + (d.online.containsKey(dr.login) ? "" : " (offline: sent at login)");
            }
            case "status":
                o.status = Integer.parseInt(w[2].trim());
                if (o.driver != null) d.toDriver(o.driver, "ORDST", o.id, o.status);
                return "order " + o.id + " status " + o.status;
            case "pay":
                o.status = 100;
                if (o.driver != null) d.toDriver(o.driver, "ORDPAY", o.id);
                return "order " + o.id + " paid";
            case "resconfirm":
                o.status = 52;
                if (o.driver != null) d.toDriver(o.driver, "CFRMRESORD", o.id);
                return "order " + o.id + " confirmation asked";
            case "msg":
                d.addChat("0", Dispatch.OPERATOR, w[2]);
                d.toDriver(w[1], "SMS", "0", "(Оператор) " + w[2]);
                return "message to " + w[1];
            case "chat": {
                Driver dr = o == null || o.driver == null ? null : d.drivers.get(o.driver);
                if (dr == null) return "order has no driver";
                Dispatch.ChatMessage m = d.addChat(String.valueOf(o.id), Dispatch.OPERATOR, w[2]);
                String channel = "{\"id\":" + Json.q(m.channel) + ",\"group\":\"order\",\"me\":" + Dispatch.member(dr) + "}";
                d.toDriver(dr.login, "CHATMSG", "{\"channel\":" + channel + ",\"message\":" + Dispatch.messageJson(m)
                        + ",\"sender\":" + Dispatch.OPERATOR + ",\"recipient\":" + Dispatch.member(dr) + "}");
                return "chat message " + m.id + " in order " + o.id;
            }
            case "news": {
                String[] f = line.substring(5).split("\\|", 2);
                Dispatch.Article a = d.addNews(f[0].trim(), f.length > 1 ? f[1].trim() : "");
                d.toAll("ADSITEM", d.articleJson(a, true));   // the new item is pushed to the drivers on line
                for (Map.Entry<String, Session> e : d.online.entrySet())
                    e.getValue().send("ADS", d.unread(d.drivers.get(e.getKey())));
                return "news " + a.id + " published";
            }
            case "session": {
                Driver dr = d.drivers.get(w[1]);
                dr.sessionPrice = Double.parseDouble(v[2]);
                dr.sessionMinutes = Integer.parseInt(line.split("\\s+", 5)[3]);   // StatusPanelFragment shows the duration in minutes
                d.toDriver(dr.login, "REQUEST_SESSION_INIT", line.split("\\s+", 5)[4], v[2],
                        "{\"type\":\"prepay\",\"duration\":" + dr.sessionMinutes + "}");
                return "shift offered to " + dr.login;
            }
            case "ban": {
                Driver dr = d.drivers.get(w[1]);
                String[] t = v[3].split("\\|", 2);
                dr.ban = new String[]{"youban", t[0].trim(), "{" + Json.q(v[2]) + ":" + (t.length > 1 ? Json.q(t[1].trim()) : "null") + "}"};
                d.toDriver(dr.login, "ERR", (Object[]) dr.ban);
                return dr.login + " banned";
            }
            case "unban": {
                Driver dr = d.drivers.get(w[1]);
                dr.ban = null;
                d.toDriver(dr.login, "UNBAN");
                return dr.login + " unbanned";
            }
            case "setting": {
                d.settings.removeIf(x -> x.startsWith(w[1].split("=")[0] + "="));
                d.settings.add(w[1]);
                d.toAll("SETTINGS", d.settings.toArray());
                return "setting " + w[1] + " sent";
            }
            case "photo": {
                String uuid = web.review(w[1], v[2].equals("accept"), v.length > 3 ? v[3] : "");
                return uuid == null ? "no photo report of " + w[1] : "photo report " + uuid + " " + v[2] + "ed";
            }
            case "list": {
                StringBuilder b = new StringBuilder();
                for (Driver dr : d.drivers.values())
                    b.append(String.format("driver %s %s balance %.2f busy %d%s%s%n", dr.login, d.online.containsKey(dr.login) ? "online" : "offline",
                            dr.balance, dr.busy, dr.alert == null ? "" : " ALERT " + dr.alert, dr.ban == null ? "" : " BANNED " + dr.ban[2]));
                for (Region r : d.regions.values()) b.append("region ").append(r.id).append(' ').append(r.name).append(" queue ").append(r.queue).append('\n');
                for (Order x : d.orders.values())
                    b.append(String.format("order %d region %d status %d driver %s %s -> %s%s%n", x.id, x.region, x.status, x.driver,
                            x.from, x.to, x.reservation == null ? "" : " at " + x.reservation.format(Dispatch.RESERVATION)));
                return b.toString().trim();
            }
            default:
                return HELP;
        }
    }
}
