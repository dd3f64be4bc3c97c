// Stands in for the HTTP side of the real Skat server (same host as the dispatch port, the app's pref `webport`):
// the driver's cabinet (GET /cabinet/?username&password&lang, POST /mobile/ login form), the card payment page
// (POST /mobile/pay/: declines unless a test accepts payments), the photo report upload (/photos/mobile/auth/, uuid/,
// uuid/upload/, uuid/done/: a session cookie after auth; the photos are stored as files under a temporary folder, one
// folder per report, each reviewed by the operator) and the settings by code (GET /settings/<driver's code>).
// Uses the JDK's com.sun.net.httpserver; pages are built from the Dispatch state, under its lock.
package standin.server;

import static standin.server.Json.q;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.support.PasswordCipher;
import standin.server.Dispatch.Driver;

final class WebServer {
    /** A photo report: its driver, its folder, the stored photos by index, done or not. */
    private static final class Report {
        String login;
        Path folder;
        final Map<String, Path> photos = new LinkedHashMap<>();
        boolean done;
        Boolean accepted;   // null until the operator has reviewed it
        String reason;
    }

    static volatile boolean acceptPayments;

    private final Dispatch d;
    private final Map<String, String> sessions = new HashMap<>();   // cookie value -> login
    private final Map<String, Report> reports = new LinkedHashMap<>();
    private final Path photoRoot;
    private final int dispatchPort;

    private WebServer(Dispatch d, int dispatchPort) throws IOException {
        this.d = d;
        this.dispatchPort = dispatchPort;
        photoRoot = Files.createTempDirectory("standin-photos");
    }

    static WebServer start(Dispatch d, int port, int dispatchPort) throws IOException {
        WebServer web = new WebServer(d, dispatchPort);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", web::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("Web pages on http://127.0.0.1:" + port + "/ (cabinet, payment, settings, photo reports in " + web.photoRoot + ")");
        return web;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> form = type != null && type.startsWith("multipart/form-data")
                    ? multipart(body, type.substring(type.indexOf("boundary=") + 9))
                    : new HashMap<>(query(new String(body, StandardCharsets.UTF_8)));
            form.putAll(query(ex.getRequestURI().getRawQuery()));
            log(ex.getRequestMethod() + " " + path + " " + form.keySet());
            synchronized (d) {
                switch (path.startsWith("/settings/") ? "/settings/" : path) {
                    case "/settings/":
                        settings(ex, path.substring(10));
                        break;
                    case "/cabinet/":
                    case "/mobile/":
                        cabinet(ex, form);
                        break;
                    case "/mobile/pay/":
                        payment(ex, form);
                        break;
                    case "/photos/mobile/auth/":
                        photoAuth(ex, form);
                        break;
                    case "/photos/mobile/uuid/":
                    case "/photos/mobile/uuid/upload/":
                    case "/photos/mobile/uuid/done/":
                        photoReport(ex, path, form);
                        break;
                    default:
                        page(ex, 404, "Не найдено", "<p>Нет страницы " + path + "</p>");
                }
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            log("(bad request: " + e + ")");
        } finally {
            ex.close();
        }
    }

    // ---- cabinet and payment ----

    private Driver driver(Map<String, Object> form) {
        Driver dr = d.drivers.get(String.valueOf(form.get("username")));
        return dr != null && dr.password.equals(form.get("password")) ? dr : null;
    }

    private void cabinet(HttpExchange ex, Map<String, Object> form) throws IOException {
        Driver dr = driver(form);
        if (dr == null) {
            page(ex, 403, "Личный кабинет", "<p>Неверный логин или пароль</p>");
            return;
        }
        int done = 0;
        for (Dispatch.Order o : d.orders.values()) if (dr.login.equals(o.driver) && o.status == 100) done++;
        page(ex, 200, "Личный кабинет", "<p>Позывной " + html(dr.code) + ", " + html(dr.name) + "</p>"
                + "<p>Автомобиль: " + html(dr.car) + "</p>"
                + "<p>Баланс: " + money(dr.balance) + "</p><p>Бонусы: " + money(dr.bonus) + "</p>"
                + "<p>Выполнено заказов: " + done + "</p>");
    }

    /** The payment form; posted again with an amount, the card payment is declined, or taken and the balance topped up. */
    private void payment(HttpExchange ex, Map<String, Object> form) throws IOException {
        Driver dr = driver(form);
        if (dr == null) {
            page(ex, 403, "Пополнение баланса", "<p>Неверный логин или пароль</p>");
            return;
        }
        String paid = "";
        Object amount = form.get("amount");
        if (amount != null && !amount.toString().isEmpty()) {
            double sum = Double.parseDouble(amount.toString().replace(',', '.'));
            if (acceptPayments) {
                dr.balance += sum;
                d.toDriver(dr.login, "BLNC", money(dr.balance));
            }
            paid = "<p>" + (acceptPayments ? "Оплачено " : "Платёж отклонён: ") + money(sum) + "</p>";
            log("card payment " + money(sum) + " from " + dr.login + (acceptPayments ? " accepted" : " declined"));
        }
        page(ex, 200, "Пополнение баланса", paid + "<p>Баланс: " + money(dr.balance) + "</p>"
                + "<form method=\"post\" action=\"/mobile/pay/\">"
                + "<input type=\"hidden\" name=\"username\" value=\"" + html(dr.login) + "\">"
                + "<input type=\"hidden\" name=\"password\" value=\"" + html(dr.password) + "\">"
                + "<input name=\"amount\" placeholder=\"Сумма\"> <input name=\"card\" placeholder=\"Номер карты\">"
                + "<button type=\"submit\">Оплатить</button></form>");
    }

    /** A driver's settings code: his server, port, login and password as SettingsApplier.importSettings decodes them. */
    private void settings(HttpExchange ex, String code) throws IOException, GeneralSecurityException {
        for (Driver dr : d.drivers.values()) {
            if (code.isEmpty() || !dr.settingsCode.equalsIgnoreCase(code)) continue;
            String json = "{\"server\":" + q(ex.getLocalAddress().getAddress().getHostAddress()) + ",\"port\":" + q(String.valueOf(dispatchPort))
                    + ",\"login\":" + q(dr.login) + ",\"password\":" + q(dr.password) + "}";
            send(ex, 200, "text/plain; charset=utf-8", Base64.getEncoder().encodeToString(
                    PasswordCipher.getEncryptCipher().doFinal(json.getBytes(StandardCharsets.UTF_8))));
            log("settings of " + dr.login + " sent");
            return;
        }
        page(ex, 404, "Настройки", "<p>Нет настроек с кодом " + html(code) + "</p>");
    }

    // ---- photo reports ----

    /** The uuid of the report the driver finished last, null if none. */
    private String lastDone(String login) {
        String uuid = null;
        for (Map.Entry<String, Report> e : reports.entrySet()) if (e.getValue().login.equals(login) && e.getValue().done) uuid = e.getKey();
        return uuid;
    }

    /** The operator's review of the driver's last finished report, pushed to him; returns its uuid, null if none. */
    String review(String login, boolean accept, String reason) {
        String uuid = lastDone(login);
        if (uuid == null) return null;
        reports.get(uuid).accepted = accept;
        reports.get(uuid).reason = reason;
        d.toDriver(login, "PHOTOREPORT", accept ? "accept" : "reject", reason);
        return uuid;
    }

    private void photoAuth(HttpExchange ex, Map<String, Object> form) throws IOException {
        Driver dr = driver(form);
        if (dr == null) {
            json(ex, "{\"status\":\"unauthenticated\"}");
            return;
        }
        String cookie = UUID.randomUUID().toString().replace("-", "");
        sessions.put(cookie, dr.login);
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + cookie + "; Path=/photos/");
        Report last = reports.get(lastDone(dr.login));
        // the review of the report sent last (unchecked until the operator's photo line)
        json(ex, "{\"status\":\"authenticated\"" + (last == null ? "" : ",\"data\":{\"is_checked\":" + (last.accepted != null)
                + ",\"is_accepted\":" + Boolean.TRUE.equals(last.accepted) + ",\"reject_reason\":" + q(last.reason) + "}") + "}");
    }

    private void photoReport(HttpExchange ex, String path, Map<String, Object> form) throws IOException {
        String login = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";\\s*"))
                if (c.startsWith("sessionid=")) login = sessions.get(c.substring(10));
        if (login == null) {
            ex.sendResponseHeaders(403, -1);
            return;
        }
        if (path.equals("/photos/mobile/uuid/")) {
            Report r = new Report();
            r.login = login;
            String uuid = UUID.randomUUID().toString();
            r.folder = Files.createDirectories(photoRoot.resolve(uuid));
            reports.put(uuid, r);
            json(ex, "{\"status\":\"ok\",\"uuid\":" + q(uuid) + "}");
            return;
        }
        String uuid = String.valueOf(form.get("uuid"));
        Report r = reports.get(uuid);
        if (r == null || !r.login.equals(login) || r.done) {
            json(ex, "{\"status\":\"error\"}");
            return;
        }
        if (path.endsWith("/upload/")) {
            String index = String.valueOf(form.get("index"));
            Object file = form.get("file");
            if (!(file instanceof byte[])) {
                json(ex, "{\"status\":\"error\"}");
                return;
            }
            Path stored = Files.write(r.folder.resolve(index + ".jpg"), (byte[]) file);
            r.photos.put(index, stored);
            log("photo report " + uuid + " of " + login + ": photo " + index + " stored in " + stored);
            json(ex, "{\"status\":\"received\"}");
        } else {
            r.done = true;
            log("photo report " + uuid + " of " + login + " done: " + r.photos.size() + " photos in " + r.folder);
            json(ex, "{\"status\":\"done\"}");
        }
    }

    // ---- helpers ----

    private static void page(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void log(String text) {
        System.out.println("[HTTP] " + text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** multipart/form-data: text parts as String, file parts (with a filename) as byte[]. */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> m = new HashMap<>();
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));   // the part ends with CRLF
            String name = attribute(headers, "name");
            if (name != null)
                m.put(name, attribute(headers, "filename") != null ? content.toByteArray()
                        : new String(content.toByteArray(), StandardCharsets.UTF_8));
            at = next;
        }
        return m;
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
